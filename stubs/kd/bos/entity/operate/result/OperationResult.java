// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult: success flag, message, custom data
// and the saved pks.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success = true;
    private String message;
    private Map<String, String> customData = new HashMap<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    /** The pks (Long) of the saved objects, in input order (live list). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
