/*
 * Rebuilds the stored daily balance records of `cff_stockbalance` for a set of balance configs,
 * then records the outcome in one `cff_fetch_log` record. For each config a data plugin supplies
 * source rows. `buildStockBalances` sorts them by group fields and date, adds them onto the prior
 * stored balance when the rows are increments, and emits a record only when a group's balance
 * changes. Consecutive records are linked by setting each one's `enddate` to the next one's
 * `bizdate`. Inside a fresh transaction the existing records in the range are deleted and the new
 * ones saved. A failure in one config is logged and does not stop the others.
 */
package kd.tmc.cff.business.service.balance;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cff.business.dao.balance.StockBalanceConfigRepository;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.service.balance.api.IStockBalanceDataPlugin;
import kd.tmc.cff.business.service.balance.api.StockBalanceDataParam;
import kd.tmc.cff.business.service.balance.api.StockBalanceMapConfig;
import kd.tmc.cff.business.service.balance.plugin.BillStockBalanceDataPlugin;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class StockBalanceDataService {

    /**
     * Open-ended end date given to the newest record of a group when no later stored record
     * exists.
     */
    private static final Date MAX_BIZDATE = DateUtils.getAppointDay(9999, 12, 31);

    private static final Log logger = LogFactory.getLog(StockBalanceDataService.class);

    public void updateStockBalanceByConfigs(Long fetchDataLogId, List<Long> configIds, Date beginDate, Date endDate, List<Long> orgIds) {
        // 根据配置加载数据查询规则
        List<DynamicObject> balanceMapConfigs = StockBalanceConfigRepository.loadStockBalanceConfigs(configIds);
        List<FetchDataLogBean> fetchBalanceLogs = new ArrayList<>(balanceMapConfigs.size());
        // A null end date means the current date, so the delete and the next-date lookup always
        // have an upper bound.
        Date bizEndDate = (endDate == null ? DateUtils.getCurrentDate() : endDate);
        bizEndDate = DateUtils.getDataFormat(bizEndDate, Boolean.FALSE);
        for (DynamicObject balanceMapConfig : balanceMapConfigs) {
            long startTime = System.currentTimeMillis();
            logger.info("stock balance config: {}", balanceMapConfig.getString("number"));
            StockBalanceDataParam param = new StockBalanceDataParam();
            StockBalanceMapConfig config =  StockBalanceConfigRepository.convertMapConfig(balanceMapConfig);
            param.setBeginDate(beginDate).setEndDate(bizEndDate).setConfig(config).setOrgIds(orgIds);
            FetchDataLogBean fetchDataLog;
            // Each config is handled on its own: any exception becomes a FAILURE log entry for
            // that config and the loop carries on with the next one.
            try {
                fetchDataLog = this.updateStockBalance(param);
                fetchDataLog.updateExecuteStatus();
            } catch (Exception e) {
                String errMsg = e.getMessage();
                // Falls back to `toString()` when the exception has no message, so the stored
                // detail is never blank; the trace id is appended to tie the entry to server logs.
                if (EmptyUtil.isEmpty(errMsg)) {
                    errMsg = e.toString();
                }
                errMsg += ", TraceId: " + RequestContext.get().getTraceId();
                fetchDataLog = new FetchDataLogBean();
                fetchDataLog.setConfigId(balanceMapConfig.getLong("id"))
                        .setExecuteStatus(FetchLogExecStatusEnum.FAILURE.getValue())
                        .setExecuteDetail(errMsg)
                        .changeExecuteCount();
                logger.error("updateStockBalance error: " + e.getMessage(), e);
            } finally {
                logger.info("execute time: {} ms", System.currentTimeMillis() - startTime);
            }
            fetchBalanceLogs.add(fetchDataLog);
        }
        // All per-config results go into a single log record under `fetchDataLogId`, saved only
        // when at least one config was loaded.
        if (EmptyUtil.isNoEmpty(fetchBalanceLogs)) {
            DynamicObject fetchDataLog = FetchDataLogBean.convertToDynamicObj(fetchDataLogId, fetchBalanceLogs);
            TmcOperateServiceHelper.execOperate("save", "cff_fetch_log", new DynamicObject[]{fetchDataLog}, OperateOption.create());
        }
    }

    /**
     * Starts the log as FAILURE with the config id. A bill-balance entity takes precedence over a
     * custom plugin class. If neither is set, no plugin runs and the log is returned unchanged.
     */
    private FetchDataLogBean updateStockBalance(StockBalanceDataParam param) {
        IStockBalanceDataPlugin dataPlugin = null;
        StockBalanceMapConfig config = param.getConfig();
        FetchDataLogBean fetchDataLog = new FetchDataLogBean();
        fetchDataLog.setExecuteStatus(FetchLogExecStatusEnum.FAILURE.getValue()).setConfigId(param.getConfig().getId());
        if (EmptyUtil.isNoEmpty(config.getBillBalEntity())) {
            // 单据余额：内置
            dataPlugin = new BillStockBalanceDataPlugin();
        } else if (EmptyUtil.isNoEmpty(config.getDataPlugin())) {
            // 自定义：插件
            try {
                // The custom plugin is instantiated by class name through its no-arg constructor.
                // Any loading error is rethrown as `KDBizException`, which the caller turns into a
                // failure entry.
                dataPlugin = (IStockBalanceDataPlugin)Class.forName(config.getDataPlugin()).newInstance();
            } catch (Exception e) {
                String msg = ("custom data plugin error: " + e.getMessage());
                logger.error(msg, e);
                throw new KDBizException(msg);
            }
        }
        if (dataPlugin != null) {
            try (DataSet dsBalance = dataPlugin.queryBalanceData(param)) {
                // True means the rows already hold balances; false means they are amounts to be
                // accumulated onto the previous balance.
                boolean balanceData = dataPlugin.isBalanceData(param);
                // 事务
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // With no source rows nothing is deleted or saved and the counts stay
                        // unset.
                        if (dsBalance != null && !dsBalance.isEmpty()) {
                            // 构建余额
                            List<DynamicObject> stockBalances = buildStockBalances(dsBalance, param, balanceData);
                            this.deleteHistoryRecords(param);
                            OperationResult result = TmcOperateServiceHelper.execOperate("save", "cff_stockbalance", stockBalances.toArray(new DynamicObject[0]), OperateOption.create());
                            // Records not returned among the saved primary keys are counted as
                            // failures, for example 10 built and 8 saved gives 2 failures.
                            int successCount = result.getSuccessPkIds().size();
                            fetchDataLog.setSuccessCount(successCount);
                            fetchDataLog.setFailuresCount(stockBalances.size() - successCount);
                        }
                    } catch (Exception ex) {
                        // 手动触发回滚
                        txHandle.markRollback();
                        logger.error(ex.getMessage(), ex);
                        throw new KDBizException(ex.getMessage());
                    }
                }
            }
        }
        return fetchDataLog;
    }

    /**
     * 删除现存记录
     */
    private void deleteHistoryRecords(StockBalanceDataParam param) {
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();
        StockBalanceMapConfig config = param.getConfig();
        QFilter qFilter = new QFilter("stockbalconfig.id", "=", config.getId());
        if (EmptyUtil.isNoEmpty(param.getOrgIds())) {
            qFilter.and("org", "in", param.getOrgIds());
        }
        if (endDate != null) {
            // 删除到指定日期的现存记录
            qFilter.and("bizdate", "<=", endDate);
        }
        if (beginDate != null) {
            qFilter.and("bizdate", ">=", beginDate);
        }
        DeleteServiceHelper.delete("cff_stockbalance", qFilter.toArray());
    }

    /**
     * 构建期初余额
     */
    private List<DynamicObject> buildStockBalances(DataSet dsBalance, StockBalanceDataParam param, boolean isBalanceData) {
        StockBalanceMapConfig config = param.getConfig();
        List<String> groupProps = config.getGroupProps();
        // 数据先根据组合字段、日期排序
        List<String> orderProps = new ArrayList<>(groupProps);
        // The date sorts last, so rows of one group arrive in date order. Both the running total
        // and the end-date chaining depend on that order.
        orderProps.add(config.getBizDateProp());
        // 按照指定字段、默认升序排列
        try (DataSet dataSet = dsBalance.orderBy(orderProps.toArray(new String[0]))) {
            // 构建余额对象
            String orgProp = config.getOrgProp();
            String currencyProp = config.getCurrencyProp();
            String bizDateProp = config.getBizDateProp();
            String balanceProp = config.getBalanceProp();
            long currUserId = RequestContext.get().getCurrUserId();
            Timestamp currentTime = DateUtils.getCurrentTime();
            Long configId = config.getId();
            Set<Map.Entry<String, String>> dimProps = config.getDimenProps().entrySet();
            // 余额分组：每组保存最后一笔余额对象
            Map<String, DynamicObject> balanceGroupMap = new HashMap<>(100);
            List<DynamicObject> balanceList = new ArrayList<>(500);
            Map<String, BigDecimal> beforeBalanceMap = null;
            // For increment rows, the running total of each group is seeded with the stored
            // balance in effect at the begin date.
            if (!isBalanceData) {
                // 非期初余额插件数据逐单累计
                beforeBalanceMap = this.getStockBalanceBeforeBalanceMap(param);
            }
            for (Row row : dataSet) {
                BigDecimal balance = row.getBigDecimal(balanceProp);
                // A row with a null balance is skipped and does not advance the running total.
                if (balance == null) {
                    continue;
                }
                String groupKey = this.getGroupKey(row, groupProps);
                if (!isBalanceData) {
                    // Example: seeded 100, rows +20 then -20 give totals 120 and then 100. A group
                    // with no seed starts from its first row's amount.
                    BigDecimal lastDateBalance = beforeBalanceMap.get(groupKey);
                    if (lastDateBalance != null) {
                        // 有上一笔累计余额才累加当前数据，否则直接用当前数据
                        balance = balance.add(lastDateBalance);
                    }
                    beforeBalanceMap.put(groupKey, balance);
                }
                // Compared with `compareTo`, so 5.0 and 5.00 count as equal. Rows with balances
                // 50, 50, 70 on days 1 to 3 yield records for days 1 and 3 only. A group's first
                // row is always emitted.
                DynamicObject lastBalance = balanceGroupMap.get(groupKey);
                if (lastBalance != null
                        && balance.compareTo(lastBalance.getBigDecimal("balance")) == 0
                ) {
                    // 余额与上一笔相同则无需保存
                    continue;
                }
                DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject("cff_stockbalance");
                Long orgId = row.getLong(orgProp);
                Long currencyId = row.getLong(currencyProp);
                balanceObj.set("stockbalconfig", configId);
                balanceObj.set("org", orgId);
                balanceObj.set("currency", currencyId);
                // Time of day is dropped so records are keyed by calendar date.
                Date bizDate = DateUtils.truncateDate(row.getDate(bizDateProp));
                balanceObj.set("bizdate", bizDate);
                balanceObj.set("balance", balance);
                balanceObj.set("enddate", MAX_BIZDATE);
                balanceObj.set("createtime", currentTime);
                balanceObj.set("modifytime", currentTime);
                balanceObj.set("creator", currUserId);
                // The map value names both the target field and the source column; the map key is
                // not used.
                for (Map.Entry<String, String> entry : dimProps) {
                    balanceObj.set(entry.getValue(), row.get(entry.getValue()));
                }
                // The previous record now covers the span up to this record's date, so records of
                // a group form a chain without gaps.
                if (lastBalance != null) {
                    // 上一笔余额截止到当前日期
                    lastBalance.set("enddate", bizDate);
                }
                // 放入分组余额
                balanceGroupMap.put(groupKey, balanceObj);
                balanceList.add(balanceObj);
            }
            // Only the last record of each group gets its end date from stored data beyond the end
            // date.
            this.updateBillBalanceEndDate(param, balanceGroupMap);// 维护每组最后一笔余额的截止日期
            // 过滤零余额
            balanceList = balanceList.stream().filter(d -> d.getBigDecimal("balance").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
            return balanceList;
        }
    }

    /**
     * 获取期初余额分组key：目前格式(a_b_c)
     */
    private String getGroupKey(Row row, List<String> groupProps) {
        StringBuilder keyBuilder = new StringBuilder();
        int size = groupProps.size() - 1;
        for (int i = 0; i <= size; i++) {
            Object value = row.get(groupProps.get(i));
            keyBuilder.append(value != null ? value : "null");
            if (i < size) {
                keyBuilder.append("_");
            }
        }
        return keyBuilder.toString();
    }

    /**
     * 截止日期取下一笔余额的日期，没有则取最大日期
     */
    private void updateBillBalanceEndDate(StockBalanceDataParam param, Map<String, DynamicObject> balanceGroupMap) {
        // Sets each group's last record to end at the earliest stored record after the end date,
        // or at `MAX_BIZDATE` when none exists.
        Map<String, Date> nextBizDateMap = this.getStockBalanceNextBizDateMap(param);
        for (Map.Entry<String, DynamicObject> entry : balanceGroupMap.entrySet()) {
            String groupKey = entry.getKey();
            DynamicObject stockBalance = entry.getValue();
            Date nextBizDate = nextBizDateMap.get(groupKey);
            stockBalance.set("enddate", nextBizDate != null ? nextBizDate : MAX_BIZDATE);
        }
    }

    /**
     * 获取结束日期之后已存在的下一笔期初余额日期
     * @return 分组字段与日期的映射关系
     */
    private Map<String, Date> getStockBalanceNextBizDateMap(StockBalanceDataParam param) {
        StockBalanceMapConfig config = param.getConfig();
        Map<String, Date> nextBizDateMap = new HashMap<>(100);
        // 分组查询字段
        List<String> groupProps = config.getStockBalanceGroupProps();
        // 查询条件
        QFilter qFilter = new QFilter("stockbalconfig.id", "=", config.getId())
                // 大于结束日期：为了获取下一笔期初余额记录
                .and("bizdate", ">", param.getEndDate());
        // The org filter applies only when the list is non-empty, matching the delete.
        if (EmptyUtil.isNoEmpty(param.getOrgIds())) {
            qFilter.and("org", "in", param.getOrgIds());
        }
        String selectFields = String.join(",", groupProps) +
                "," + "bizdate";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getBillBalanceNextBizDateMap", "cff_stockbalance", selectFields, qFilter.toArray(), null)) {
            // 分组取最小值
            try (DataSet dsBizDate = dataSet.groupBy(groupProps.toArray(new String[0])).min("bizdate").finish()) {
                for (Row row : dsBizDate) {
                    nextBizDateMap.put(this.getGroupKey(row, groupProps), row.getDate("bizdate"));
                }
            }
        }
        return nextBizDateMap;
    }

    /**
     * 获取配置对应的累计余额
     * @return key: 分组key，value: 累计余额
     */
    private Map<String, BigDecimal> getStockBalanceBeforeBalanceMap(StockBalanceDataParam param) {
        StockBalanceMapConfig config = param.getConfig();
        Date beginDate = param.getBeginDate();
        Map<String, BigDecimal> balanceMap = new HashMap<>(10);
        // 分组查询字段
        List<String> groupProps = config.getStockBalanceGroupProps();
        // 查询条件
        QFilter qFilter = new QFilter("stockbalconfig", "=", config.getId())
                // 小于开始日期：为了获取已更新的上一笔期初余额记录
                .and("bizdate", "<", beginDate)
                .and("enddate", ">=", beginDate);
        if (EmptyUtil.isNoEmpty(param.getOrgIds())) {
            qFilter.and("org", "in", param.getOrgIds());
        }
        String selectFields = String.join(",", groupProps) +
                "," + "balance";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getStockBalanceBeforeBalanceMap", "cff_stockbalance", selectFields, qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                balanceMap.put(this.getGroupKey(row, groupProps), row.getBigDecimal("balance"));
            }
        }
        return balanceMap;
    }

    /**
     * Reads a copy of the data set, so the caller's data set is not consumed. Each row becomes a
     * map from field name to value.
     */
    public static List<Map<String, Object>> getDataSets(DataSet dataSet) {
        List<Map<String, Object>> items = new ArrayList<>(10);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet.copy()) {
            Map<String, Object> item = new HashMap<>(fieldNames.length);
            for (String fieldName : fieldNames) {
                item.put(fieldName, row.get(fieldName));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Produces comma-separated text: a header of field names, then one line per row with dates
     * formatted to the second. It reads a copy, so the input remains iterable.
     */
    public static String printDataSet(DataSet dataSet) {
        StringBuilder datas = new StringBuilder();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        datas.append(String.join(",", fieldNames)).append("\n");
        for (Row row : dataSet.copy()) {
            StringBuilder rowBuilder = new StringBuilder();
            for (String fieldName : fieldNames) {
                Object value = row.get(fieldName);
                if (value instanceof Date) {
                    value = DateUtils.formatString((Date) value, "yyyy-MM-dd HH:mm:ss");
                }
                rowBuilder.append(",").append(value);
            }
            // Each value is prefixed with a comma, and `substring(1)` removes the leading one.
            datas.append(rowBuilder.substring(1)).append("\n");
        }
        return datas.toString();
    }
}
