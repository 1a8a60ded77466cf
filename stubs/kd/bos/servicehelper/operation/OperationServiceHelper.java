// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: the "save" operation (the
// only one its callers run) numbers new bills and upserts the objects in the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        if (!"save".equals(opKey)) {
            throw new UnsupportedOperationException("operation " + opKey);
        }
        // a new bill without a number gets one, as the platform's coding rule gives on save
        Arrays.stream(objs).filter(o -> o.containsProperty("billno") && (o.get("billno") == null || "".equals(o.get("billno"))))
                .forEach(o -> o.set("billno", CodeRuleHelper.generateNumber(o.getDataEntityType().getName(), o, null, null)));
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().addAll(Arrays.asList(MemoryStore.save(objs)));
        return result;
    }
}
