// Stand-in for the platform class kd.bos.dataentity.OperateOption: an operation's string variables.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /** The value, or null when absent. */
    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
