// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: "save" upserts and "delete"
// removes the objects in the in-memory store; other operations only report success.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(opKey)) {
            // a new bill without a number gets one, as the platform's coding rule gives on save
            Arrays.stream(objs).filter(o -> o.containsProperty("billno") && (o.get("billno") == null || "".equals(o.get("billno"))))
                    .forEach(o -> o.set("billno", "NO" + kd.bos.db.DB.genGlobalLongId()));
            result.getSuccessPkIds().addAll(Arrays.asList(MemoryStore.save(objs)));
        } else if ("delete".equals(opKey)) {
            MemoryStore.delete(entity, Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toList()));
            Arrays.stream(objs).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        } else {
            Arrays.stream(objs).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        }
        return result;
    }
}
