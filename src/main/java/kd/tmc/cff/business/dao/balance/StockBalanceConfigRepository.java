/*
 * Reads stock balance configuration records and maps each one onto a StockBalanceMapConfig.
 * loadStockBalanceConfigs fetches enabled records whose status is "C". convertMapConfig turns each
 * entry row into either a fixed property or a dimension property, and it attaches the bill filter
 * decoded from its JSON tag. It returns null for any data type other than bill or custom.
 */
package kd.tmc.cff.business.dao.balance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.service.balance.api.StockBalanceMapConfig;
import kd.tmc.fbp.common.util.EmptyUtil;

public class StockBalanceConfigRepository {

    /**
     * A null or empty id collection adds no id condition, so every enabled record with status "C"
     * is loaded. The result copies the values of the cached map.
     */
    public static List<DynamicObject> loadStockBalanceConfigs(Collection<Long> configIds) {
        QFilter qFilter = new QFilter("status", "=", "C").and("enable", "=", Boolean.TRUE);
        if (EmptyUtil.isNoEmpty(configIds)) {
            qFilter.and("id", "in", configIds);
        }
        Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("cff_stockbal_config",
                qFilter.toArray());
        return new ArrayList<>(configMap.values());
    }

    public static StockBalanceMapConfig convertMapConfig(DynamicObject configObj) {
        StockBalanceMapConfig config = new StockBalanceMapConfig();
        String billEntity = configObj.getString("billentity.number");
        config.setBillEntity(billEntity);
        config.setId(configObj.getLong("id"));
        DynamicObjectCollection entrys = configObj.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            String balProp = entry.getString("balprop");
            String balSelProp = entry.getString("balselprop");
            // A switch on a String throws NullPointerException when balprop is null.
            switch (balProp) {
                case "org":
                    config.setOrgProp(balSelProp);
                    break;
                case "currency":
                    config.setCurrencyProp(balSelProp);
                    break;
                case "bizdate":
                    config.setBizDateProp(balSelProp);
                    break;
                case "balance":
                    config.setBalanceProp(balSelProp);
                    break;
                default:
                    // The argument order is reversed here: the selected property goes first, then
                    // the balance property name.
                    config.addDimenProp(balSelProp, balProp);
                    break;
            }
        }
        // An empty filter tag gives a null bill filter, which means no filter condition.
        config.setBillFilter(getFilterGridFilter(configObj.getString("billfilter_tag"), billEntity));
        String dataType = configObj.getString("datatype");
        switch (dataType) {
            case "bill":
                config.setBillBalEntity(configObj.getString("billbalentity.number"));
                break;
            case "custom":
                config.setDataPlugin(configObj.getString("customplugin"));
                break;
            // Any other data type discards the config built so far, so callers must handle null.
            default:
                return null;
        }
        return config;
    }

    /**
     * The JSON tag is deserialized into a FilterCondition and built against the metadata of the
     * named entity, which turns it into a QFilter.
     */
    private static QFilter getFilterGridFilter(String filterTag, String entityName) {
        if (EmptyUtil.isEmpty(filterTag)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag,
                FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }
}
