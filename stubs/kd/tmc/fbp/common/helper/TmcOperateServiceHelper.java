// Stand-in for the platform class kd.tmc.fbp.common.helper.TmcOperateServiceHelper: runs an operation
// ("save" ...) through the in-memory OperationServiceHelper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /** Throws KDBizException with the result's message when the operation fails. */
    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, objs, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }

    /** Reports a failure (also a thrown one) as a result with isSuccess() false. */
    public static OperationResult execOperateWithoutThrow(String opKey, String entity, DynamicObject[] objs,
                                                          OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(opKey, entity, objs, option);
        } catch (RuntimeException e) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }
}
