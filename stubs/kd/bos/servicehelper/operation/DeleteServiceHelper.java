// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: removes stored objects.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.delete(entity, MemoryStore.select(entity, filters, null).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return MemoryStore.delete(type.getName(), Arrays.asList(pks));
    }
}
