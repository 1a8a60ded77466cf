/*
 * Read-only lookup of base data records by entity type and id, one record or many.
 */
package kd.tmc.cff.business.provider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataProvider {

    List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList);

    DynamicObject getBaseData(String entityType, Object id);
}
