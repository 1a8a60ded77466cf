/*
 * Fills the source-object references of imported history income and expense details from their
 * dimension members. process first calls loadSourceIds, which gathers every organization and
 * currency member id in the batch and maps each to its sourceid with one cff_member query. Only
 * when the importtag_of_datasource variable is "true" does it write the organization's source id
 * into relateorg and each row's currency source id into currency_id. getPkValue normalizes a field
 * that may hold either a loaded object or a bare Long id.
 */
package kd.tmc.cff.business.opservice.historyinout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class HistoryInOutDetailSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // These are the fields that process and loadSourceIds read or write.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("relateorg");
        selector.add("entry");
        selector.add("currencymember");
        selector.add("currency");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 查询出维度匹配 Id
        Map<Object,Object> sourceIdMap = loadSourceIds(dataEntities);

        // 数据来源的导入标识
        String importTag = (String)this.getOperationVariable().get("importtag_of_datasource");

        // 如果数据来源标识为导入，说明是铺底数据
        if (EmptyUtil.isEmpty(importTag) || !EmptyUtil.equals(importTag,"true")) {
            // Any value other than exactly "true" leaves every entity unchanged.
            return;
        }

        // 遍历每个历史收支明细的单据体
        for (DynamicObject historyDetail : dataEntities) {
            // 获取主营业务组织的维度成员 id
            Object orgDimPkValue = getPkValue(historyDetail.get("org"));
            if (EmptyUtil.isNoEmpty(orgDimPkValue)) {
                // A member id missing from cff_member gives null here, so relateorg and
                // relateorg_id are then set to null.
                Object sourceId = sourceIdMap.get(orgDimPkValue);
                historyDetail.set("relateorg", sourceId);
                historyDetail.set("relateorg_id", sourceId);
            }

            DynamicObjectCollection entry = historyDetail.getDynamicObjectCollection("entry");
            // 遍历每个单据体的数据
            for (DynamicObject row : entry) {

                Object currencyDimPkValue = getPkValue(row.get("currencymember"));
                // Rows whose currencymember is empty keep their existing currency_id.
                if (EmptyUtil.isNoEmpty(currencyDimPkValue)) {
                    row.set("currency_id", sourceIdMap.get(currencyDimPkValue));
                }
            }
        }
    }

    // 获取主键的值
    private Object getPkValue(Object dimension) {
        // Returns null for empty input and for any type other than DynamicObject or Long; callers
        // skip null keys.
        if (EmptyUtil.isEmpty(dimension)) {
            return null;
        }
        // 组织维度是基础资料类型
        if (dimension instanceof DynamicObject) {
            return ((DynamicObject)dimension).getPkValue();
        }
        // 币别维度不是基础资料类型，其实也是id
        if (dimension instanceof Long) {
            return dimension;
        }
        return null;
    }


    public Map<Object,Object> loadSourceIds(DynamicObject[] dataEntities) {
        Map<Object, Object> sourceIdMap = new HashMap<>();

        // Ids may repeat across entities and rows; the in filter and the map keyed by id make
        // repeats harmless.
        List<Object> dimIdList = new ArrayList<>();

        for (DynamicObject historyDetail : dataEntities) {
            // 获取主营业务组织的维度成员 id
            Object orgDimPkValue = getPkValue(historyDetail.get("org"));
            if (EmptyUtil.isNoEmpty(orgDimPkValue)) {
                dimIdList.add(orgDimPkValue);
            }

            DynamicObjectCollection entry = historyDetail.getDynamicObjectCollection("entry");
            // 遍历每个单据体的数据
            for (DynamicObject row : entry) {

                Object currencyDimPkValue = getPkValue(row.get("currencymember"));
                if (EmptyUtil.isNoEmpty(currencyDimPkValue)) {
                    dimIdList.add(currencyDimPkValue);
                }
            }
        }

        // 查询出 Id 和 sourceId 的关系
        if (EmptyUtil.isNoEmpty(dimIdList)) {
            // One query covers the whole batch; ids not found in cff_member simply get no map
            // entry.
            DynamicObjectCollection members = QueryServiceHelper.query("cff_member", "id, sourceid", new QFilter[]{
                    new QFilter("id", "in", dimIdList)
            });
            for (DynamicObject member : members){
                sourceIdMap.put(member.get("id"), member.get("sourceid"));
            }
        }

        // An empty map comes back when no ids were collected, and every lookup in process then
        // yields null.
        return sourceIdMap;
    }
}
