/*
 * Builds a dataset of daily restricted-fund balances for each organization, currency and set of
 * account dimensions, using audited restricted-fund records. getAccountRestricMap narrows the
 * configured bank-account filter to accounts that have audited records and reads their dimension
 * values. It then loads every audited restriction and release up to the end date and groups them
 * by account and currency, sorted by date. queryBalanceData turns each group into a running
 * balance and replaces the balance of fully restricted entries with the bank balance valid on that
 * day. convert2DataSet then keeps one row per group and day, and RestrFundBlanceInfo carries each
 * record and its balance through these steps.
 */
package kd.tmc.cff.business.service.balance.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.service.balance.api.IStockBalanceDataPlugin;
import kd.tmc.cff.business.service.balance.api.StockBalanceDataParam;
import kd.tmc.cff.business.service.balance.api.StockBalanceMapConfig;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 受限资金查询结余方案
 *
 * */
public class AccountRestrFundBlanceDataPlugin implements IStockBalanceDataPlugin {

    private static final String ENTITY_NUMBER = "am_restrictedfundsmanager";
    private static final String ORG_ID = "org";
    private static final String ACCOUNT_ID = "accountid";
    private static final String CURRENCY_ID = "currency";
    private static final String AMOUNT = "amount";
    private static final String BIZDATE = "bizdate";
    private static final String RESTRICT_DATE = "restricteddate";
    private static final String LIFT_DATE = "liftdate";
    private static final String BIZ_TYPE = "businesstype";
    private static final String IS_ALL_RESTRICTED = "isallrestricted";

    /**
     * Select list worked out per record. Only a restriction (type '1') that is flagged as fully
     * restricted is marked '1', and fully restricted rows take the account's default currency
     * instead of the record currency. Amount is the restricted amount for type '1', the negated
     * unblock amount for type '2' and zero otherwise. The date column is the restriction or lift
     * date to match, so summing amounts in date order gives the restricted balance.
     */
    private static final String SELECT_FIELDS = ORG_ID + " as " + ORG_ID + ","
            + "bankacct.id as " + ACCOUNT_ID + ","
            + "case when " + IS_ALL_RESTRICTED + " = '1' and " + BIZ_TYPE + " = '1' then '1' else '0' end as " + IS_ALL_RESTRICTED + ","
            + "case when " + IS_ALL_RESTRICTED + " = '1' then bankacct.defaultcurrency.id else " + CURRENCY_ID + ".id end as " + CURRENCY_ID + ","
            + "case when " + BIZ_TYPE + " = '1' then restrictedamt when " + BIZ_TYPE + " = '2' then -1 * thistimeunblockamt else 0 end as " + AMOUNT + ","
            + "case when " + BIZ_TYPE + " = '1' then " + RESTRICT_DATE + " when " + BIZ_TYPE + " = '2' then " + LIFT_DATE + " else null end as " + BIZDATE;

    @Override
    public DataSet queryBalanceData(StockBalanceDataParam param) {
        // Each list comes back date-ascending within its account and currency, which the running
        // sum below depends on.
        Map<Long, Map<Long, List<RestrFundBlanceInfo>>> accountRestricMap = this.getAccountRestricMap(param);
        Date beginDate = param.getBeginDate();
        List<RestrFundBlanceInfo> needQueryBalances = new ArrayList<>(10);
        List<RestrFundBlanceInfo> allAccountFunds = new ArrayList<>(10);
        //统计余额
        for (Entry<Long, Map<Long, List<RestrFundBlanceInfo>>> accountEntry : accountRestricMap.entrySet()) {
            Map<Long, List<RestrFundBlanceInfo>> currencyEntry = accountEntry.getValue();
            for (Entry<Long, List<RestrFundBlanceInfo>> listEntry : currencyEntry.entrySet()) {
                List<RestrFundBlanceInfo> blanceInfos = listEntry.getValue();
                // The balance restarts at zero for each account and currency pair and sums all
                // history up to the end date, including records before beginDate, so the first
                // output row already includes earlier restrictions. Example: restrict 100, then
                // release 30, gives balances 100 then 70.
                BigDecimal balance = BigDecimal.ZERO;
                for (RestrFundBlanceInfo balanceInfo : blanceInfos) {
                    // A null begin date keeps every record.
                    boolean afterBeginDate = beginDate == null || balanceInfo.getBizDate().compareTo(beginDate) >= 0;
                    if (afterBeginDate && balanceInfo.getAllRestricted()) {
                        // The same objects go into both lists, so the bank balance written later
                        // by queryBankBalance is the value that ends up in the output.
                        needQueryBalances.add(balanceInfo);
                    }
                    balance = balance.add(balanceInfo.getAmount());
                    balanceInfo.setBalance(balance);
                    if (afterBeginDate) {
                        allAccountFunds.add(balanceInfo);
                    }
                }
            }
        }
        //查询全部受限的余额
        if (!needQueryBalances.isEmpty()) {
            queryBankBalance(needQueryBalances);
        }
        return convert2DataSet(allAccountFunds, param.getConfig());
    }

    private Map<Long, Map<Long, List<RestrFundBlanceInfo>>> getAccountRestricMap(StockBalanceDataParam param) {
        //key=银行账户，key2=币种，value=受限资金记录
        Map<Long, Map<Long, List<RestrFundBlanceInfo>>> accountBalanceMap = new HashMap<>(16);
        //过滤银行账户
        QFilter accountFilter = param.getConfig().getBillFilter();
        //过滤已审核的单据关联的账户
        List<Long> bankAccountIds = new ArrayList<>(8);
        // Only audited records count, with no date or org limit here; an empty result returns the
        // empty map before any account query runs.
        try (DataSet dsAccountIds = QueryServiceHelper.queryDataSet("queryAccountIds", ENTITY_NUMBER,
                "bankacct.id", new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray(), null, -1)) {
            if (dsAccountIds.isEmpty()) {
                return accountBalanceMap;
            }
            for (Row dsAccountId : dsAccountIds.distinct()) {
                bankAccountIds.add(dsAccountId.getLong("bankacct.id"));
            }
        }
        // Combines the configured bank-account filter with the ids found above; the list is not
        // empty here because the dataset had rows.
        accountFilter.and("id", "in", bankAccountIds);
        StringBuilder fieldBuilder = new StringBuilder();
        Map<String, String> dimenProps = param.getConfig().getDimenProps();
        for (Entry<String, String> dimEntry : dimenProps.entrySet()) {
            // Each dimension is selected as "source as alias", so rows are read by alias; with no
            // dimensions the select is just id.
            fieldBuilder.append(String.format(",%s as %s", dimEntry.getKey(), dimEntry.getValue()));
        }
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks",
                String.format("id %s", fieldBuilder), accountFilter.toArray(), null);
        if (accounts.isEmpty()) {
            return accountBalanceMap;
        }
        // Accounts are keyed by id so each restricted-fund row can look up its dimension values.
        Map<Long, DynamicObject> accountInfoMap = accounts.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        try (DataSet dataSet = queryRestrictedfund(param, accountInfoMap.keySet());
             DataSet dsAmount = dataSet.orderBy(new String[] {ORG_ID, ACCOUNT_ID, CURRENCY_ID, BIZDATE})) {
            for (Row row : dsAmount) {
                Long orgId = row.getLong(ORG_ID);
                Long bankacctId = row.getLong(ACCOUNT_ID);
                Long currencyId = row.getLong(CURRENCY_ID);
                // The time of day is dropped so records group by calendar day in the output key.
                Date bizdate = DateUtils.truncateDate(row.getDate(BIZDATE));
                BigDecimal amount = row.getBigDecimal(AMOUNT);
                Boolean isAllRestricted = row.getBoolean(IS_ALL_RESTRICTED);
                DynamicObject account = accountInfoMap.get(bankacctId);
                // LinkedHashMap keeps the order of getDimenProps values, which convert2DataSet
                // relies on to line dimension values up with its dimension columns.
                Map<String, Long> dimenValue = new LinkedHashMap<>(dimenProps.size());
                for (String dimenProp : dimenProps.values()) {
                    dimenValue.put(dimenProp, account.getLong(dimenProp));
                }
                Map<Long, List<RestrFundBlanceInfo>> currencyMap = accountBalanceMap.computeIfAbsent(bankacctId, d -> new HashMap<>(8));
                List<RestrFundBlanceInfo> blanceList = currencyMap.computeIfAbsent(currencyId, d -> new ArrayList<>(10));
                RestrFundBlanceInfo blanceInfo = new RestrFundBlanceInfo(orgId, currencyId, bankacctId, bizdate, amount, isAllRestricted, dimenValue);
                blanceList.add(blanceInfo);
            }
            return accountBalanceMap;
        }
    }

    private DataSet queryRestrictedfund(StockBalanceDataParam param, Set<Long> accountIds) {
        Date endDate = param.getEndDate();
        // Restrictions are filtered on the restriction date and releases on the lift date, both up
        // to the end date; there is no lower bound, so earlier history still feeds the running
        // balance.
        QFilter restrictEndDateFilter = new QFilter(RESTRICT_DATE, "<=", endDate).and(BIZ_TYPE, "=", "1");
        QFilter liftEndDateFilter = new QFilter(LIFT_DATE, "<=", endDate).and(BIZ_TYPE, "=", "2");
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("bankacct.id", "in", accountIds);
        qFilter.and(restrictEndDateFilter.or(liftEndDateFilter));//受限日期<=截止日期  or  解限日期<=截止日期
        // A null org list applies no org restriction.
        if (param.getOrgIds() != null) {
            qFilter.and(ORG_ID, "in", param.getOrgIds());
        }
        return QueryServiceHelper.queryDataSet("queryRestrictedfund", ENTITY_NUMBER, SELECT_FIELDS, qFilter.toArray(), null);
    }

    private void queryBankBalance(List<RestrFundBlanceInfo> balanceParams) {
        //查询业务日期当天有效的银行余额
        for (RestrFundBlanceInfo balanceParam : balanceParams) {
            // One query per fully restricted record finds the bank balance of the same account and
            // currency whose interval from bizdate up to, but not including, enddate contains the
            // record date; no match sets zero. Example: a balance row from day 1 with end date day
            // 5 matches records on days 1 to 4 but not day 5.
            QFilter qFilter = new QFilter("accountbank", "=", balanceParam.getAccountId());
            qFilter.and("currency", "=", balanceParam.getCurrencyId());
            qFilter.and("bizdate", "<=", balanceParam.getBizDate());
            qFilter.and("enddate", ">", balanceParam.getBizDate());
            DynamicObject balance = QueryServiceHelper.queryOne("bei_bankbalance", "amount", qFilter.toArray());
            balanceParam.setBalance(balance != null ? balance.getBigDecimal("amount") : BigDecimal.ZERO);
        }
    }

    private DataSet convert2DataSet(List<RestrFundBlanceInfo> balances, StockBalanceMapConfig config) {
        List<List<Object>> datas = new ArrayList<>(10);
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field(config.getOrgProp(), DataType.LongType));
        fields.add(new Field(config.getCurrencyProp(), DataType.LongType));
        fields.add(new Field(config.getBizDateProp(), DataType.DateType));
        fields.add(new Field(config.getBalanceProp(), DataType.BigDecimalType));
        for (String dimProp : config.getDimenProps().values()) {
            fields.add(new Field(dimProp, DataType.LongType));
        }
        //每日一条
        Map<String, Integer> balanceMap = new HashMap<>(10);
        // Walking backwards means the first record met for a key is the last one appended. Each
        // org, currency, dimension and day therefore keeps the balance of its latest record in
        // list order, and earlier same-day ones are dropped. Example: restricting 100 and
        // releasing 30 on one day outputs only the 70 row.
        for (int i = balances.size() - 1; i >= 0; i--) {
            RestrFundBlanceInfo balance = balances.get(i);
            String groupKey = balance.getGroupDateKey();
            if (!balanceMap.containsKey(groupKey)) {
                List<Object> values = new ArrayList<>(fields.size());
                values.add(balance.getOrgId());
                values.add(balance.getCurrencyId());
                values.add(balance.getBizDate());
                values.add(balance.getBalance());
                // Dimension values are appended in the same order as the dimension fields declared
                // above.
                values.addAll(balance.getDimenValue().values());
                datas.add(values);
                balanceMap.put(groupKey, 1);
            }
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create("mapToDataSet" + System.currentTimeMillis());
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (List<Object> data : datas) {
            dsBuilder.append(data.toArray());

        }
        return dsBuilder.build();
    }

    static class RestrFundBlanceInfo {
        private Long orgId;
        private Long currencyId;
        private Long accountId;
        private Date bizDate;
        private BigDecimal amount;
        /**
         * Starts at zero, is set to the running sum in queryBalanceData and may later be replaced
         * by the bank balance.
         */
        private BigDecimal balance = BigDecimal.ZERO;
        private Boolean isAllRestricted;
        private Map<String, Long> dimenValue;

        public RestrFundBlanceInfo(Long orgId, Long currencyId, Long accountId, Date bizDate, BigDecimal amount, Boolean isAllRestricted, Map<String, Long> dimenValue) {
            this.orgId = orgId;
            this.currencyId = currencyId;
            this.accountId = accountId;
            this.bizDate = bizDate;
            this.amount = amount;
            this.isAllRestricted = isAllRestricted;
            this.dimenValue = dimenValue;
        }

        /**
         * The key leaves out the account id, so records from different accounts with the same org,
         * currency, dimensions and day share one output row. Example: org 10, currency 1 and
         * dimension values 5 and 7 give "10_1_5_7_" followed by the day as yyyyMMdd.
         */
        public String getGroupDateKey() {
            String dimens = dimenValue.values().stream().map(Object::toString).collect(Collectors.joining("_"));
            return String.format("%d_%d_%s_%s", orgId, currencyId, dimens, DateUtils.formatString(bizDate, "yyyyMMdd"));
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public Long getAccountId() {
            return accountId;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public Boolean getAllRestricted() {
            return isAllRestricted;
        }

        public BigDecimal getBalance() {
            return balance;
        }

        public void setBalance(BigDecimal balance) {
            this.balance = balance;
        }

        public Map<String, Long> getDimenValue() {
            return dimenValue;
        }

    }
}
