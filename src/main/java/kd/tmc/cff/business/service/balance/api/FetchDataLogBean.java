/*
 * Carries the outcome of a data fetch run and writes it to the cff_fetch_log entity. Callers fill
 * a bean through chained setters and let updateExecuteStatus or changeExecuteCount settle its
 * status and counts. They then persist it: saveLog writes one run's header, fastFailSaveLog marks
 * an existing log as failed, and convertToDynamicObj folds many per-config beans into entry rows
 * with a rolled-up header status and totals. The log id links these calls, since any set id makes
 * them load and update that record instead of creating a new one.
 */
package kd.tmc.cff.business.service.balance.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FetchDataLogBean implements Serializable {

    /**
     * 日志id
     */
    private Long id;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 执行人
     */
    private Long executorId;

    /**
     * 执行时间
     */
    private Date executeTime;

    /**
     * 执行状态
     */
    private String executeStatus = FetchLogExecStatusEnum.PROGRESSING.getValue();

    /**
     * 执行成功的数量
     */
    private Integer successCount = 0;
    /**
     * 执行失败的数量
     */
    private Integer failuresCount = 0;
    /**
     * 执行详情
     */
    private String executeDetail;
    /**
     * Id of the mapping config this result belongs to; convertToDynamicObj writes it to the entry
     * row's stockbalconfig field.
     */
    private Long configId;
    /**
     * 日志类型
     */
    private String logType;

    /**
     * Marks SUCCESS only when no failures were counted, whatever the success count: 5 successes
     * and 0 failures give SUCCESS, 5 and 1 give FAILURE. Both counts are unboxed here, so neither
     * may be null, and the PROGRESSING default is replaced either way.
     */
    public FetchDataLogBean updateExecuteStatus() {
        this.executeStatus = successCount >= 0 && failuresCount == 0 ?
                FetchLogExecStatusEnum.SUCCESS.getValue() : FetchLogExecStatusEnum.FAILURE.getValue();
        return this;
    }

    public Long getId() {
        return id;
    }

    public FetchDataLogBean setId(Long id) {
        this.id = id;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public FetchDataLogBean setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public FetchDataLogBean setExecutorId(Long executorId) {
        this.executorId = executorId;
        return this;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public FetchDataLogBean setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
        return this;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public FetchDataLogBean setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
        return this;
    }

    public String getExecuteDetail() {
        return executeDetail;
    }

    public FetchDataLogBean setExecuteDetail(String executeDetail) {
        this.executeDetail = executeDetail;
        return this;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public FetchDataLogBean setSuccessCount(Integer successCount) {
        this.successCount = successCount;
        return this;
    }

    public Integer getFailuresCount() {
        return failuresCount;
    }

    public FetchDataLogBean setFailuresCount(Integer failuresCount) {
        this.failuresCount = failuresCount;
        return this;
    }

    public Long getConfigId() {
        return configId;
    }

    public FetchDataLogBean setConfigId(Long configId) {
        this.configId = configId;
        return this;
    }

    public String getLogType() {
        return logType;
    }

    public FetchDataLogBean setLogType(String logType) {
        this.logType = logType;
        return this;
    }

    /**
     * Loads the existing log by the bean's id, so the id must already be set, and saves it as
     * FAILURE with msg as the detail; msg must be non-null because its length is read.
     */
    public static void fastFailSaveLog(FetchDataLogBean fetchDataLogBean, String msg) {
        DynamicObject fetchDataLog = TmcDataServiceHelper.loadSingle(fetchDataLogBean.getId(), "cff_fetch_log");
        fetchDataLog.set("execstatus", FetchLogExecStatusEnum.FAILURE.getValue());
        // A message over 255 characters is cut to its first 255, as the entry detail is, so a
        // 256-character message keeps characters 0 to 254.
        if (msg.length() > 255) {
            msg = msg.substring(0, 255);
        }
        fetchDataLog.set("executedetail", msg);
        TmcOperateServiceHelper.execOperate("save", "cff_fetch_log", new DynamicObject[]{fetchDataLog}, OperateOption.create());
    }

    /**
     * Writes the bean's status and a localized summary naming the system and both counts, then
     * runs the save operation; without an id a new log record is created.
     */
    public static void saveLog(FundPlanSystem system, FetchDataLogBean fetchDataLogBean) {
        DynamicObject fetchDataLog = TmcDataServiceHelper.newDynamicObject("cff_fetch_log");
        if (EmptyUtil.isNoEmpty(fetchDataLogBean.getId())) {
            fetchDataLog = TmcDataServiceHelper.loadSingle(fetchDataLogBean.getId(), "cff_fetch_log");
        }
        fetchDataLog.set("execstatus", fetchDataLogBean.getExecuteStatus());
        // Unboxing here needs non-null counts; the defaults of 0 cover beans whose counts were
        // never set.
        int successCount = fetchDataLogBean.getSuccessCount();
        int failuresCount = fetchDataLogBean.getFailuresCount();
        fetchDataLog.set("executedetail",
                String.format(ResManager.loadKDString("执行体系：%1$s。本次执行成功获取【%2$s】条数据，失败【%3$s】条数据。", "FetchBalanceLogBean_0", "tmc-cff-common"), system.getName(), successCount, failuresCount));

        TmcOperateServiceHelper.execOperate("save", "cff_fetch_log", new DynamicObject[]{fetchDataLog}, OperateOption.create());
    }

    /**
     * Builds but does not save a log whose entry gains one row per bean, appended after any rows a
     * loaded log already has, so the caller must persist the result.
     */
    public static DynamicObject convertToDynamicObj(Long fetchDataLogId, List<FetchDataLogBean> fetchDataLogs) {
        DynamicObject fetchDataLog = TmcDataServiceHelper.newDynamicObject("cff_fetch_log");
        if (EmptyUtil.isNoEmpty(fetchDataLogId)) {
            fetchDataLog = TmcDataServiceHelper.loadSingle(fetchDataLogId, "cff_fetch_log");
        }

        DynamicObjectCollection entry = fetchDataLog.getDynamicObjectCollection("entryentity");
        for (FetchDataLogBean fetchDataLogBean : fetchDataLogs) {
            DynamicObject row = entry.addNew();
            row.set("stockbalconfig", fetchDataLogBean.getConfigId());
            row.set("successnum", fetchDataLogBean.getSuccessCount());
            row.set("failnum", fetchDataLogBean.getFailuresCount());
            row.set("status", fetchDataLogBean.getExecuteStatus());
            String executeDetail = fetchDataLogBean.getExecuteDetail();
            // The detail field holds at most the first 255 characters while detail_tag keeps the
            // full text; an empty detail leaves both unset.
            if (EmptyUtil.isNoEmpty(executeDetail)) {
                row.set("detail", executeDetail.substring(0, Math.min(255, executeDetail.length())));
                row.set("detail_tag", executeDetail);
            }
            // 主表日志类型如果没有值，则根据这里来获取
            if (EmptyUtil.isEmpty(fetchDataLog.getString("logtype"))){
                // The first bean with a non-empty log type sets the header, and later beans cannot
                // overwrite it.
                fetchDataLog.set("logtype", fetchDataLogBean.getLogType());
            }

        }
        // Header status rolls up the rows: all FAILURE gives FAILURE, all SUCCESS gives SUCCESS,
        // and any mix gives PARTIALLY. For an empty list both checks are true, and FAILURE wins
        // because it is tested first.
        boolean isFailure = fetchDataLogs.stream().map(FetchDataLogBean::getExecuteStatus).allMatch(FetchLogExecStatusEnum::isFailure);
        boolean isSuccess = fetchDataLogs.stream().map(FetchDataLogBean::getExecuteStatus).allMatch(FetchLogExecStatusEnum::isSuccess);
        String execStatus = isFailure ? FetchLogExecStatusEnum.FAILURE.getValue() :
                (isSuccess ? FetchLogExecStatusEnum.SUCCESS.getValue() : FetchLogExecStatusEnum.PARTIALLY.getValue());
        fetchDataLog.set("execstatus", execStatus);
        // Totals sum every bean's counts, so beans with 3/1 and 4/0 give 7 succeeded and 1 failed;
        // a null count would fail the unboxing.
        int successCount = fetchDataLogs.stream().map(FetchDataLogBean::getSuccessCount).mapToInt(Integer::intValue).sum();
        int failuresCount = fetchDataLogs.stream().map(FetchDataLogBean::getFailuresCount).mapToInt(Integer::intValue).sum();
        fetchDataLog.set("executedetail", String.format(ResManager.loadKDString("本次执行成功获取【%1s】条数据，失败【%2s】条数据。", "FetchBalanceLogBean_1", "tmc-cff-common"), successCount, failuresCount));
        return fetchDataLog;
    }

    /**
     * Reclassifies a run as entirely failed: the success count becomes the failure count and
     * success drops to 0. Thus 7 successes and 2 failures become 0 and 7, and the earlier failure
     * count is overwritten.
     */
    public void changeExecuteCount() {
        this.setFailuresCount(this.getSuccessCount());
        this.setSuccessCount(0);
    }
}
