/*
 * Builds a stock-balance DataSet from the bill balance entity named by the config. Rows are
 * limited by business date, organization, currency and, when the config has a bill filter, by the
 * ids of the bills it matches. The result is grouped by organization, currency, dimension aliases
 * and business date, with the configured balance property summed. isBalanceData always answers
 * false.
 */
package kd.tmc.cff.business.service.balance.plugin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.service.balance.api.IStockBalanceDataPlugin;
import kd.tmc.cff.business.service.balance.api.StockBalanceDataParam;
import kd.tmc.cff.business.service.balance.api.StockBalanceMapConfig;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillStockBalanceDataPlugin implements IStockBalanceDataPlugin {

    @Override
    public DataSet queryBalanceData(StockBalanceDataParam param) {
        StockBalanceMapConfig config = param.getConfig();
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();

        // The end date bound is always applied; the begin date is optional, so a null begin date
        // takes every row up to the end date.
        QFilter qFilter = new QFilter(config.getBizDateProp(), "<=", endDate);
        if (beginDate != null) {
            qFilter.and(config.getBizDateProp(), ">=", beginDate);
        }
        // Only a null org list skips the organization condition; a non-null list is always
        // applied.
        if (param.getOrgIds() != null) {
            qFilter.and(config.getOrgProp(), "in", param.getOrgIds());
        }
        if (EmptyUtil.isNoEmpty(param.getCurrencyIds())) {
            qFilter.and(config.getCurrencyProp(), "in", param.getCurrencyIds());
        }
        QFilter billFilter = config.getBillFilter();
        if (billFilter != null) {
            // Bill ids matched by the config's bill filter restrict the balance rows through the
            // property from getBillProp.
            List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(config.getBillEntity(), billFilter.toArray(), null, -1);
            qFilter.and(getBillProp(), "in", billIds);
        }
        String billBalEntity = config.getBillBalEntity();
        // The query data set feeds the returned aggregate lazily, so it stays open and is closed
        // with the aggregate by the caller.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBillBalance_" + billBalEntity, billBalEntity, String.join(",", getQueryProps(config)), qFilter.toArray(), null);
        return dataSet.groupBy(getGroupByProps(config)).sum(config.getBalanceProp()).finish();
    }

    /**
     * 按单据过滤条件查到的单据ID进行过滤时所用的属性
     */
    protected String getBillProp() {
        // Property on the balance entity compared with the matched bill ids; subclasses can
        // override it.
        return "accountbank";
    }

    @Override
    public boolean isBalanceData(StockBalanceDataParam param) {
        return false;
    }

    /**
     * A set keeps each select item once, even if several config props name the same property.
     */
    private Set<String> getQueryProps(StockBalanceMapConfig config) {
        Set<String> props = new HashSet<>(8);
        props.add(config.getOrgProp());
        props.add(config.getCurrencyProp());
        props.add(config.getBizDateProp());
        props.add(config.getQueryBalanceProp());
        //维度属性以别名方式查询，已存在的别名不重复添加
        for (Map.Entry<String, String> dimProp : config.getDimenProps().entrySet()) {
            // A dimension entry with key "a.id" and value "x" is selected as "a.id as x", unless
            // "x" is already one of the plain props added above.
            if (!props.contains(dimProp.getValue())) {
                props.add(dimProp.getKey() + " as " + dimProp.getValue());
            }
        }
        return props;
    }

    /**
     * Dimension values (aliases) are used here because they are the column names of the query; the
     * business date in the key gives one summed balance per group per day.
     */
    private String[] getGroupByProps(StockBalanceMapConfig config) {
        Set<String> groupProps = new HashSet<>(8);
        groupProps.add(config.getOrgProp());
        groupProps.add(config.getCurrencyProp());
        groupProps.addAll(config.getDimenProps().values());
        groupProps.add(config.getBizDateProp());

        return groupProps.toArray(new String[0]);
    }
}
