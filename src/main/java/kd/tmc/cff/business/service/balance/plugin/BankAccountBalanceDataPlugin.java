/*
 * Builds a dataset of daily bank balances for each organization, currency and set of dimensions
 * from bank balance snapshots. queryBalanceData selects snapshots up to the end date that are
 * still valid at the begin date, optionally limited by org, currency and the bill ids matched by
 * the configured bill filter; rows are ordered by business date.
 * getBalanceMaps turns each account's snapshot into its change since that account's previous
 * snapshot in the same currency and adds it to the running total of its org, currency and dimension group, keeping one
 * entry per group and day. convert2DataSet writes those entries into fixed columns.
 */
package kd.tmc.cff.business.service.balance.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.service.balance.api.IStockBalanceDataPlugin;
import kd.tmc.cff.business.service.balance.api.StockBalanceDataParam;
import kd.tmc.cff.business.service.balance.api.StockBalanceMapConfig;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行账户余额数据查询
 *
 * */
public class BankAccountBalanceDataPlugin implements IStockBalanceDataPlugin {
    @Override
    public DataSet queryBalanceData(StockBalanceDataParam param) {
        StockBalanceMapConfig config = param.getConfig();
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();
        //业务日期<=截止日期
        QFilter qFilter = new QFilter(config.getBizDateProp(), "<=", endDate);
        //余额有效截止日期>=开始日期
        if (beginDate != null) {
            // Keeping snapshots still valid at the start lets the total before beginDate be built
            // from them.
            qFilter.and("enddate", ">=", beginDate);
        }
        if (param.getOrgIds() != null) {
            qFilter.and(config.getOrgProp(), "in", param.getOrgIds());
        }
        if (EmptyUtil.isNoEmpty(param.getCurrencyIds())) {
            qFilter.and(config.getCurrencyProp(), "in", param.getCurrencyIds());
        }
        String billProp = getBillProp();
        if (config.getBillFilter() != null) {
            // The bill filter is resolved to primary keys of the configured bill entity and
            // matched against the column named by getBillProp.
            List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(config.getBillEntity(), config.getBillFilter().toArray(), null, -1);
            qFilter.and(billProp, "in", billIds);
        }
        Map<String, String> queryProps = getQueryProps(config);
        List<String> groupProps = getGroupProps(config);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryBillBalance_bei_bankbalance", "bei_bankbalance",
                String.join(",", queryProps.keySet()), qFilter.toArray(), null)) {
            // getBalanceMaps takes differences between consecutive snapshots of an account, so
            // rows must arrive in date order.
            DataSet dsBillBalance = dataSet.orderBy(new String[] {config.getBizDateProp()});
            List<Map<String, Object>> balanceValueMaps = getBalanceMaps(config, beginDate, queryProps, groupProps, dsBillBalance);
            return convert2DataSet(balanceValueMaps, config);
        }
    }

    private List<Map<String, Object>> getBalanceMaps(StockBalanceMapConfig config, Date beginDate,
                                                     Map<String, String> queryProps, List<String> groupProps, DataSet dsBillBalance) {
        List<Map<String, Object>> balanceValueMaps = new ArrayList<>(16);
        Map<String, BigDecimal> billBalanceMap = new HashMap<>(10);
        Map<String, Map<String, Object>> lastBalanceMap = new HashMap<>(10);
        String billProp = getBillProp();
        // Removed so the output maps do not carry the account column; this changes the map built
        // in queryBalanceData.
        queryProps.remove(billProp);
        for (Row row : dsBillBalance) {
            //截止同一天,可能会有多个单据,key=field.name,value=field.value
            Long billId = row.getLong(billProp);
            BigDecimal balance = row.getBigDecimal(config.getBalanceProp());
            String billKey = billId + "_" + row.get(config.getCurrencyProp());
            BigDecimal lastBillBalance = billBalanceMap.get(billKey);
            // An account whose balance has not changed since its previous snapshot adds nothing,
            // so the row is skipped.
            if (lastBillBalance != null && lastBillBalance.compareTo(balance) == 0) {
                continue;
            }
            Date bizDate = row.getDate(config.getBizDateProp());
            BigDecimal curBalance = balance;
            // An account's first snapshot counts in full and later ones count only the difference.
            // Example: an account at 100, then 120, contributes 100, then 20.
            if (lastBillBalance != null) {
                //取单据余额变动量
                curBalance = balance.subtract(lastBillBalance);
            }
            String groupKey = getGroupKey(row, groupProps);
            BigDecimal lastGroupBalance = BigDecimal.ZERO;
            Date lastBizDate = null;
            Map<String, Object> lastBalance = lastBalanceMap.get(groupKey);
            if (lastBalance != null) {
                lastGroupBalance = (BigDecimal) lastBalance.get(config.getBalanceProp());
                lastBizDate = (Date) lastBalance.get(config.getBizDateProp());
            }
            // The group total keeps growing across days, and entries before beginDate are still
            // kept in lastBalanceMap, so the first output row carries the opening total. Example:
            // accounts A at 100 and B at 50 on day 1 give one entry of 150; A at 120 on day 2
            // gives a new entry of 170.
            lastGroupBalance = lastGroupBalance.add(curBalance);
            //同一天只保留一条数据
            if (lastBizDate != null && bizDate.compareTo(lastBizDate) == 0) {
                // Same day as the group's last entry: that map is updated in place, and because it
                // is the same object already added to the output, the output sees the new total.
                lastBalance.put(config.getBalanceProp(), lastGroupBalance);
            } else {
                Map<String, Object> balanceValueMap = new HashMap<>(10);
                for (Entry<String, String> entry : queryProps.entrySet()) {
                    // Values are copied by alias from the row that opens the day, which supplies
                    // org, currency, date and dimension values.
                    balanceValueMap.put(entry.getValue(), row.get(entry.getValue()));
                }
                balanceValueMap.put(config.getBalanceProp(), lastGroupBalance);
                lastBalanceMap.put(groupKey, balanceValueMap);
                if (beginDate == null || bizDate.compareTo(beginDate) >= 0) {
                    balanceValueMaps.add(balanceValueMap);
                }
            }
            // The account's balance is remembered even when the row was merged, so its next
            // snapshot is diffed against this one.
            billBalanceMap.put(billKey, balance);
        }
        return balanceValueMaps;
    }

    /**
     * Overriding changes both the field that bill ids are matched against and the per-account key
     * used for differences.
     */
    protected String getBillProp() {
        return "accountbank";
    }

    /**
     * Keys are select expressions and values are the aliases read back from rows; dimensions are
     * selected as "source as alias".
     */
    private Map<String, String> getQueryProps(StockBalanceMapConfig config) {
        Map<String, String> props = new HashMap<>(8);
        props.put(config.getOrgProp(), config.getOrgProp());
        props.put(config.getCurrencyProp(), config.getCurrencyProp());
        props.put(getBillProp(), getBillProp());
        props.put(config.getBizDateProp(), config.getBizDateProp());
        props.put(config.getBalanceProp(), config.getBalanceProp());
        props.put(config.getOrgProp(), config.getOrgProp());
        for (Entry<String, String> dimProp : config.getDimenProps().entrySet()) {
            props.put(dimProp.getKey() + " as " + dimProp.getValue(), dimProp.getValue());
        }
        return props;
    }

    private List<String> getGroupProps(StockBalanceMapConfig config) {
        List<String> groupProps = new LinkedList<>();
        groupProps.add(config.getOrgProp());
        groupProps.add(config.getCurrencyProp());
        groupProps.addAll(config.getDimenProps().values());
        return groupProps;
    }

    private String getGroupKey(Row row, List<String> groupProps) {
        StringBuilder keyBuilder = new StringBuilder();
        // Values are joined with "_" and nulls appear as "null". Example: org 10 and currency 1
        // with no dimensions give "10_1".
        int size = groupProps.size() - 1;
        for (int i = 0; i <= size; i++) {
            Object value = row.get(groupProps.get(i));
            keyBuilder.append(value != null ? value.toString() : "null");
            if (i < size) {
                keyBuilder.append("_");
            }
        }
        return keyBuilder.toString();
    }

    private DataSet convert2DataSet(List<Map<String, Object>> balances, StockBalanceMapConfig config) {
        List<List<Object>> datas = new ArrayList<>(10);
        List<Field> fields = new ArrayList<>(10);
        // Columns are fixed as org, currency, date, balance, then dimensions, and values are
        // looked up by name, so the order of the balance maps does not matter.
        fields.add(new Field(config.getOrgProp(), DataType.LongType));
        fields.add(new Field(config.getCurrencyProp(), DataType.LongType));
        fields.add(new Field(config.getBizDateProp(), DataType.DateType));
        fields.add(new Field(config.getBalanceProp(), DataType.BigDecimalType));
        Set<Entry<String, String>> dimenProps = config.getDimenProps().entrySet();
        for (Entry<String, String> dimProp : dimenProps) {
            fields.add(new Field(dimProp.getValue(), DataType.LongType));
        }
        for (Map<String, Object> balance : balances) {
            List<Object> values = new ArrayList<>(fields.size());
            values.add(balance.get(config.getOrgProp()));
            values.add(balance.get(config.getCurrencyProp()));
            values.add(balance.get(config.getBizDateProp()));
            values.add(balance.get(config.getBalanceProp()));
            for (Entry<String, String> dimProp : dimenProps) {
                values.add(balance.get(dimProp.getValue()));
            }
            datas.add(values);
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create("mapToDataSet" + System.currentTimeMillis());
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (List<Object> data : datas) {
            dsBuilder.append(data.toArray());

        }
        return dsBuilder.build();
    }
}
