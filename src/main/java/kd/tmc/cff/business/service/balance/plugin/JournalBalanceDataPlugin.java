/*
 * Computes daily running bank balances. Each organization's period type comes from
 * cas_cashmgtinit. Per period type, the month-start balance of each organization's largest period
 * (up to the end date) is read from cas_journalbalance, and the debit and credit amounts of
 * cas_bankjournal from that period's begin date are added. The rows are summed per group and day,
 * ordered, and turned into a running total per organization, currency and dimension set. The
 * totals are returned as an in-memory DataSet named with the config's props.
 */
package kd.tmc.cff.business.service.balance.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.service.balance.api.IStockBalanceDataPlugin;
import kd.tmc.cff.business.service.balance.api.StockBalanceDataParam;
import kd.tmc.cff.business.service.balance.api.StockBalanceMapConfig;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *根据银行日记账月期初余额和当期收支合计计算期末余额
 *
 */
public class JournalBalanceDataPlugin implements IStockBalanceDataPlugin {

    /**
     * Column aliases of the intermediate data sets; convert2DataSet renames them to the config's
     * props in the result.
     */
    private static final String ORG_ID = "org";
    private static final String PERIOD_ID = "periodid";
    private static final String CURRENCY_ID = "currency";
    private static final String BIZDATE = "bizdate";
    private static final String START_BALANCE = "startbalance";
    private static final String END_BALANCE = "balance";

    /**
     * Journal balance type matched through getType; subclasses can override getType to read
     * another type.
     */
    private static final String TYPE_BANK_JOURNAL = "2";

    /**
     * The %s receives the dimension select items from getQueryCustomDimenFields, each starting
     * with a comma, e.g. ",a.id as x".
     */
    static final String JOURNAL_BALANCE_FIELDS = "org.id as org,currency.id as currency%s,period.id as periodid,monthstart as startbalance";
    /**
     * Journal rows carry a zero startbalance so they can be unioned with opening-balance rows and
     * evaluated by the same startbalance + debit - credit formula.
     */
    static final String JOURNAL_FIELDS = "org.id as org,currency.id as currency%s,debitamount,creditamount,0 as startbalance,bookdate as bizdate";


    @Override
    public DataSet queryBalanceData(StockBalanceDataParam param) {
        // Stays null when there is no bill filter; later queries are then not narrowed by account.
        // A bill filter that matches no accounts yields no balances.
        List<Long> bankAccountIds = null;
        QFilter billFilter = param.getConfig().getBillFilter();
        if (billFilter != null) {
            List<Object> accountIds = QueryServiceHelper.queryPrimaryKeys("bd_accountbanks", billFilter.toArray(), null, -1);
            if (EmptyUtil.isNoEmpty(accountIds)) {
                bankAccountIds = accountIds.stream().map(d -> (Long) d).collect(Collectors.toList());
            } else {
                return convert2DataSet(new ArrayList<>(), param.getConfig());
            }
        }

        return queryBankJournalBalance(param, bankAccountIds);
    }

    protected String getType() {
        return TYPE_BANK_JOURNAL;
    }

    /**
     * 根据组织期间类型区分，按组织使用最大的一条月初余额往后推算期末
     */
    private DataSet queryBankJournalBalance(StockBalanceDataParam param, List<Long> accountIds) {
        //按期间类型对组织分组
        Map<Long, Set<Long>> orgPeriodTypeMap = getOrgPeriodTypeMap(param);
        //获取当期条件下，各个期间类型的期间信息
        Map<Long, List<DynamicObject>> periodTypeMap = getPeriodTypeMap(param, orgPeriodTypeMap);

        StockBalanceMapConfig balanceMapConfig = param.getConfig();
        // Group key without the date; BIZDATE is appended before aggregation.
        List<String> groupProps = new ArrayList<>(8);
        groupProps.add(ORG_ID);
        groupProps.add(CURRENCY_ID);
        groupProps.addAll(balanceMapConfig.getDimenProps().values());

        DataSet dsBalance = null;
        // Each period type is processed on its own, because the organizations under a type share
        // that type's period ids.
        for (Map.Entry<Long, Set<Long>> entry : orgPeriodTypeMap.entrySet()) {
            Long periodTypeId = entry.getKey();
            Set<Long> orgIds = entry.getValue();

            List<DynamicObject> periodList = periodTypeMap.get(periodTypeId);
            // Null when no periods of this type begin by the end date; getJournalBalance then
            // applies no period condition.
            Set<Long> periodIds = periodList != null ? periodList.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()) : null;

            DataSet dsJournalBalance = getJournalBalance(param, orgIds, periodIds, accountIds);
            DataSet dsMaxPeriod = getJournalBallanceMaxPeriod(dsJournalBalance);
            // Organizations with no balance row get no opening row, and their journal amounts are
            // not cut by a period begin date.
            if (dsMaxPeriod != null && !dsMaxPeriod.isEmpty()){
                List<String> selectFields = new ArrayList<>(groupProps);
                // Opening rows get zero debit and credit, so the later formula yields just the
                // month-start amount, dated at the begin date of that period.
                selectFields.add("0 debitamount");
                selectFields.add("0 creditamount");
                selectFields.add("startbalance");
                // 以组织和期间关联，只取各组织最大期间的月期初余额
                dsJournalBalance = dsJournalBalance.join(dsMaxPeriod.copy(), JoinType.INNER)
                        .on(ORG_ID, ORG_ID).on(PERIOD_ID, PERIOD_ID)
                        .select(selectFields.toArray(new String[0]), new String[]{"beginDate as bizdate"}).finish();
                dsBalance = unionDataSet(dsBalance, dsJournalBalance);
            } else {
                IOUtils.closeQuietly(dsJournalBalance);
            }
            DataSet dsJournalAmount = getJournalAmount(param, orgIds, accountIds, dsMaxPeriod);
            IOUtils.closeQuietly(dsMaxPeriod);
            dsBalance = unionDataSet(dsBalance, dsJournalAmount);
        }

        // Null when no period type yielded balance or journal rows, for instance when none of the
        // organizations has a cas_cashmgtinit row.
        if (dsBalance == null) {
            return null;
        }
        List<String> groupKeys = new ArrayList<>(groupProps);
        groupKeys.add(BIZDATE);
        String[] groupBy = groupKeys.toArray(new String[0]);
        // Example: an opening row with startbalance 100 and a journal row with debit 30 and credit
        // 10 on the same day sum to a balance of 120 for that day.
        dsBalance = dsBalance.addField("startbalance + debitamount - creditamount", END_BALANCE)
                .groupBy(groupBy).sum(START_BALANCE).sum(END_BALANCE).finish();
        // Ordering by group props then date puts each group's days in date order, which the
        // running total in buildJournalBalanceInfos needs.
        dsBalance = dsBalance.orderBy(groupBy);

        List<JournalBalanceInfo> balanceInfos = buildJournalBalanceInfos(dsBalance, balanceMapConfig);
        // Keeps only days between the begin and end dates, inclusive, after the running total.
        balanceInfos.removeIf(b -> b.getBizDate().before(param.getBeginDate()) || b.getBizDate().after(param.getEndDate()));
        // The rows are already copied into balanceInfos, so the aggregate can be closed here.
        IOUtils.closeQuietly(dsBalance);
        return convert2DataSet(balanceInfos, balanceMapConfig);
    }

    /**
     * 依据校验规则 期末余额=期初余额 + 借方 - 贷方
     * 公式规则： balance[n] = balance[n-1] + debit[n] - credit[n]
     */
    private List<JournalBalanceInfo> buildJournalBalanceInfos(DataSet dsBalance, StockBalanceMapConfig balanceMapConfig) {
        // Keyed by getGroupKey, this holds each group's running total. Example: day 1 net 120 then
        // day 2 net -20 gives balances 120 and 100.
        Map<String,BigDecimal> balanceMap = new HashMap<>(10);
        List<JournalBalanceInfo> balanceInfos = new ArrayList<>(10);
        Collection<String> dimenProps = balanceMapConfig.getDimenProps().values();
        for (Row row : dsBalance) {
            // LinkedHashMap keeps the config's dimension order, so getGroupKey and convert2DataSet
            // read the values in the same order as the dimension fields.
            Map<String,Long> dimenValue = new LinkedHashMap<>(dimenProps.size());
            for (String dimenProp : dimenProps) {
                dimenValue.put(dimenProp, row.getLong(dimenProp));
            }

            JournalBalanceInfo balanceInfo = new JournalBalanceInfo(row.getLong(ORG_ID), row.getLong(CURRENCY_ID),
                    dimenValue, row.getDate(BIZDATE), row.getBigDecimal(END_BALANCE));
            String groupKey = balanceInfo.getGroupKey();
            BigDecimal balance = balanceMap.get(groupKey);
            if (balance != null) {
                balance = balance.add(balanceInfo.getBalance());
                balanceInfo.setBalance(balance);
            }
            // The first row of a group keeps its own amount; later rows store the accumulated one.
            balanceMap.put(groupKey, balanceInfo.getBalance());

            balanceInfos.add(balanceInfo);
        }
        return balanceInfos;
    }

    /**
     * Null-tolerant union: either side may be null, and null is returned only when both are.
     */
    private DataSet unionDataSet(DataSet dsBalance, DataSet dataSet) {
        if (dsBalance == null) {
            dsBalance = dataSet;
        } else {
            dsBalance = dataSet != null ? dsBalance.union(dataSet) : dsBalance;
        }
        return dsBalance;
    }

    private DataSet convert2DataSet(List<JournalBalanceInfo> balances, StockBalanceMapConfig config) {
        List<List<Object>> datas = new ArrayList<>(10);
        List<Field> fields = new ArrayList<>(10);
        // Field order is organization, currency, date, balance, then dimensions; the values below
        // are appended in exactly this order.
        fields.add(new Field(config.getOrgProp(), DataType.LongType));
        fields.add(new Field(config.getCurrencyProp(), DataType.LongType));
        fields.add(new Field(config.getBizDateProp(), DataType.DateType));
        fields.add(new Field(config.getBalanceProp(), DataType.BigDecimalType));
        for (String dimProp : config.getDimenProps().values()) {
            fields.add(new Field(dimProp, DataType.LongType));
        }
        for (JournalBalanceInfo balance : balances) {
            List<Object> values = new ArrayList<>(fields.size());
            values.add(balance.getOrgId());
            values.add(balance.getCurrencyId());
            values.add(balance.getBizDate());
            values.add(balance.getBalance());
            values.addAll(balance.getDimenValue().values());
            datas.add(values);
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        // The timestamp gives the Algo instance a name that varies from call to call.
        Algo algo = Algo.create("mapToDataSet" + System.currentTimeMillis());
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (List<Object> data : datas) {
            dsBuilder.append(data.toArray());
        }
        return dsBuilder.build();
    }

    private Map<Long, List<DynamicObject>> getPeriodTypeMap(StockBalanceDataParam param, Map<Long, Set<Long>> orgPeriodTypeMap) {
        // Every period of these types that begins by the end date is read, so the largest one
        // found later is bounded by the end date.
        QFilter qFilter = new QFilter("periodtype", "in", orgPeriodTypeMap.keySet()).and("begindate", "<=", param.getEndDate());
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id, periodtype, begindate", qFilter.toArray());

        return periods.stream().collect(Collectors.groupingBy(p -> p.getLong("periodtype")));
    }

    private Map<Long, Set<Long>> getOrgPeriodTypeMap(StockBalanceDataParam param) {
        // Organizations with no cas_cashmgtinit row are never processed.
        DynamicObjectCollection orgPeriodTypes = QueryServiceHelper.query("cas_cashmgtinit",
                "org, periodtype.id", new QFilter("org", "in", param.getOrgIds()).toArray());

        // Example: orgs 1 and 2 with period type 10 and org 3 with type 20 give {10: [1, 2], 20:
        // [3]}.
        return orgPeriodTypes.stream().collect(Collectors.groupingBy(p -> p.getLong("periodtype.id"),
                Collectors.mapping(p -> p.getLong("org"), Collectors.toCollection(HashSet::new))));
    }

    /**
     * 获取指定组织的月期初余额信息
     */
    private DataSet getJournalBalance(StockBalanceDataParam param, Set<Long> orgIds, Set<Long> periodIds, Collection<Long> accountIds) {
        // Only rows with an account id above zero and of the type from getType are read.
        QFilter filter = new QFilter("org.id", "in", orgIds).and(new QFilter("accountbank.id", ">", Integer.valueOf(0)))
                .and(new QFilter("type", "=", getType()));
        if (EmptyUtil.isNoEmpty(periodIds)) {
            filter = filter.and("period.id", "in", periodIds);
        }
        if (EmptyUtil.isNoEmpty(param.getCurrencyIds())) {
            filter = filter.and(new QFilter("currency.id", "in", param.getCurrencyIds()));
        }
        if (EmptyUtil.isNoEmpty(accountIds)) {
            filter = filter.and(new QFilter("accountbank.id", "in", accountIds));
        }
        if (EmptyUtil.isNoEmpty(param.getEndDate())) {
            // Periods beginning after the end date are excluded, so they cannot become an
            // organization's largest period.
            filter = filter.and("period.begindate", "<=", param.getEndDate());
        }
        String selectFields = getQueryCustomDimenFields(param);
        return QueryServiceHelper.queryDataSet("getJournalBallanceMaxPeriod", "cas_journalbalance",
                String.format(JOURNAL_BALANCE_FIELDS, selectFields), filter.toArray(), null);
    }

    /**
     * 根据月期初余额信息，获取各组织的最大期间及其开始日期
     */
    private DataSet getJournalBallanceMaxPeriod(DataSet dsJournalBalance) {
        // Null tells the caller there is no opening balance for this period type.
        if (dsJournalBalance == null || dsJournalBalance.isEmpty()) {
            return null;
        }
        // The caller's data set is joined again later, so only a copy is consumed here.
        dsJournalBalance = dsJournalBalance.copy();
        // For each organization, the period with the largest id is taken as the one whose
        // month-start balance is used.
        DataSet dsMaxPeriod = dsJournalBalance.groupBy(new String[]{ORG_ID}).max(PERIOD_ID).finish();
        Set<Long> maxPeriodIds = new HashSet<>(10);
        for (Row row : dsMaxPeriod.copy()) {
            maxPeriodIds.add(row.getLong(PERIOD_ID));
        }
        DataSet dsPeriod = null;
        try {
            dsPeriod = QueryServiceHelper.queryDataSet("getJournalBallancePeriod",
                    "bd_period", "id, begindate", new QFilter("id", "in", maxPeriodIds).toArray(), null);
            // Adds begindate to each org/period pair, giving columns org, periodid and begindate.
            return dsMaxPeriod.join(dsPeriod).on(PERIOD_ID, "id")
                    .select(new String[]{ORG_ID, PERIOD_ID}, new String[]{"begindate"}).finish();
        } finally {
            // The intermediates are closed; only the joined result stays open for the caller.
            IOUtils.closeAllQuietly(new AutoCloseable[]{dsJournalBalance, dsMaxPeriod, dsPeriod});
        }
    }

    /**
     * 根据组织与账户信息，查询日记账数据；有最大期间的组织只取该期间开始日期之后的数据
     */
    private DataSet getOriginalJournalDataSet(StockBalanceDataParam param, Set<Long> orgIds,
                                              Collection<Long> accountIds, DataSet dsMaxPeriod) {
        // Maps each organization to the day its largest period begins.
        Map<Long, Date> dateMap = new HashMap<>(10);
        if (dsMaxPeriod != null) {
            dsMaxPeriod = dsMaxPeriod.copy();
            for (Row row : dsMaxPeriod) {
                dateMap.put(row.getLong(ORG_ID), DateUtils.truncateDate(row.getDate("begindate")));
            }
            IOUtils.closeQuietly(dsMaxPeriod);
        }

        // The database query uses the earliest begin date of all organizations as a coarse bound;
        // the exact per-org bound is applied in memory below. Example: org 1 from Mar 1 and org 2
        // from Jan 1 query bookdate from Jan 1 on, then org 1's rows before Mar 1 are filtered out.
        Date minDate = dateMap.values().stream().min(Comparator.comparing(Date::getTime)).orElse(null);

        Date endDate = param.getEndDate();
        QFilter filter = new QFilter("org.id", "in", orgIds);
        if (minDate != null && dateMap.keySet().containsAll(orgIds)) {
            // From the begin date on: the period's month-start balance precedes that day's rows.
            filter.and("bookdate", ">=", minDate);
        }
        if (endDate != null) {
            filter.and("bookdate", "<=", endDate);
        }
        if (EmptyUtil.isNoEmpty(param.getCurrencyIds())) {
            filter = filter.and(new QFilter("currency.id", "in", param.getCurrencyIds()));
        }
        if (EmptyUtil.isNoEmpty(accountIds)) {
            filter = filter.and(new QFilter("accountbank.id", "in", accountIds));
        }

        String selectFields = getQueryCustomDimenFields(param);
        DataSet dsJournal = QueryServiceHelper.queryDataSet("bankJournal", "cas_bankjournal",
                String.format(JOURNAL_FIELDS, selectFields), filter.toArray(), null);
        DataSet dataSet = null;
        String endDateFilter  = null;
        // The same end bound, applied to the in-memory rows as a string comparison.
        if (endDate != null) {
            endDateFilter = String.format(" and to_char(%s,'yyyy-MM-dd') <= '%s'",
                    BIZDATE, DateUtils.formatString(endDate, "yyyy-MM-dd HH:mm:ss"));
        }
        List<DataSet> dataSets = new ArrayList<>(10);
        // Each organization filters its own copy of dsJournal with its own begin date.
        for (Long orgId : orgIds) {
            Date beginDate = dateMap.get(orgId);
            StringBuilder filterBuilder = new StringBuilder(String.format("%s = %d", ORG_ID, orgId));
            if (beginDate != null) {
                filterBuilder.append(String.format(" and to_char(%s,'yyyy-MM-dd') >= '%s'",
                        BIZDATE, DateUtils.formatString(beginDate, "yyyy-MM-dd")));
            }
            if (endDateFilter != null) {
                filterBuilder.append(endDateFilter);
            }
            DataSet dsJournalData = null;
            try {
                dsJournalData = dsJournal.copy();
                DataSet filterData = dsJournalData.filter(filterBuilder.toString());
                if (!filterData.isEmpty()) {
                    dataSets.add(filterData);
                }else {
                    IOUtils.closeQuietly(filterData);
                }

                // 每累积50个数据集合并一次
                if (!dataSets.isEmpty() && (dataSets.size() % 50 == 0)) {
                    dataSet = unionDataSet(dataSet, dataSets);
                }
            }finally {
                IOUtils.closeQuietly(dsJournalData);
            }
        }
        // Unions whatever is left; dataSet stays null if no organization had rows.
        if (!dataSets.isEmpty()) {
            dataSet = unionDataSet(dataSet, dataSets);
        }
        return dataSet;
    }

    /**
     * Builds e.g. ",a.id as x,b.id as y", or an empty string when no dimensions are configured.
     */
    private String getQueryCustomDimenFields(StockBalanceDataParam param) {
        StringBuilder fieldBuilder = new StringBuilder();
        Map<String, String> dimenProps = param.getConfig().getDimenProps();
        for (Map.Entry<String, String> dimEntry : dimenProps.entrySet()) {
            fieldBuilder.append(String.format(",%s as %s", dimEntry.getKey(), dimEntry.getValue()));
        }
        return fieldBuilder.toString();
    }

    private DataSet getJournalAmount(StockBalanceDataParam param, Set<Long> orgIds, Collection<Long> accountIds, DataSet dsMaxPeriod) {
        DataSet dataSet = getOriginalJournalDataSet(param, orgIds, accountIds, dsMaxPeriod);
        if (dataSet != null) {
            // Truncates the booking time to the day, so journal rows group with opening rows on
            // the same calendar day.
            dataSet = dataSet.updateField(BIZDATE, "to_date(to_char(bizdate,'yyyy-MM-dd'), 'yyyy-MM-dd')");
        }
        return dataSet;
    }

    /**
     * Precondition: the list is non-empty when dataSet is null, since its first element becomes
     * the base. Merged sets are closed and the list is cleared for reuse.
     */
    private DataSet unionDataSet(DataSet dataSet, List<DataSet> dataSets) {
        if (dataSet == null) {
            dataSet = dataSets.get(0);
            dataSets.remove(0);
        }
        if (!dataSets.isEmpty()) {
            dataSet = dataSet.union(dataSets.toArray(new DataSet[0]));
            IOUtils.closeAllQuietly(dataSets);
        }
        dataSets.clear();
        return dataSet;
    }

    /**
     * Holds one group's balance for one day; balance is replaced by the running total in
     * buildJournalBalanceInfos.
     */
    static class JournalBalanceInfo {

        private Long orgId;
        private Long currencyId;
        private Date bizDate;
        private BigDecimal balance;
        private Map<String, Long> dimenValue;

        public JournalBalanceInfo(Long orgId, Long currencyId, Map<String,Long> dimenValue, Date bizDate, BigDecimal balance) {
            this.orgId = orgId;
            this.currencyId = currencyId;
            this.dimenValue = dimenValue;
            this.bizDate = bizDate;
            this.balance = balance;
        }

        /**
         * Example: org 1, currency 2 and dimension values 5 and 6 give "1_2_5_6"; with no
         * dimensions the key is "1_2_".
         */
        public String getGroupKey() {
            String dimens = dimenValue.values().stream().map(Object::toString).collect(Collectors.joining("_"));
            return String.format("%d_%d_%s", orgId, currencyId, dimens);
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public Map<String, Long> getDimenValue() {
            return dimenValue;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public BigDecimal getBalance() {
            return balance;
        }

        public void setBalance(BigDecimal balance) {
            this.balance = balance;
        }
    }
}
