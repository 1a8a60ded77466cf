/*
 * Scheduled job that fetches balance data over a window of days ending today, then builds opening
 * balance data for the same window. It first saves a cff_fetch_log row of balance type marked in
 * progress. If no primary key comes back it stops, because the fetch needs that log id. Next it
 * collects the organizations the current user may access for cff_stockbalance. A user with access
 * to all organizations instead gets every enabled organization whose fisbankroll flag is set. It
 * then runs StockBalanceDataService with no config ids and calls the opening amount service last.
 */
package kd.tmc.cff.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.service.balance.StockBalanceDataService;
import kd.tmc.cff.business.service.opening.OpeningAmountDataHandleService;
import kd.tmc.cff.business.service.opening.impl.OpeningAmountDataHandleServiceImpl;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.LogTypeEnum;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金流程数据获取定时任务
 */
public class FetchDataScheduledTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FetchDataScheduledTask.class);

    /**
     * Created once per task object and used only in the final step.
     */
    private OpeningAmountDataHandleService amountDataHandleService = new OpeningAmountDataHandleServiceImpl();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 1.构建获取资金初始数据的参数
        String days = map.getOrDefault("days", "30").toString();
        Date endDate = DateUtils.getCurrentDate();
        // endDate is today, and startDate is derived from today and days by DateUtils.getLastDay.
        Date startDate = DateUtils.getLastDay(endDate, Integer.parseInt(days));

        DynamicObject fetchDataLog = TmcDataServiceHelper.newDynamicObject("cff_fetch_log");
        fetchDataLog.set("creator", RequestContext.get().getCurrUserId());
        fetchDataLog.set("createtime", DateUtils.getCurrentTime());
        fetchDataLog.set("execstatus", FetchLogExecStatusEnum.PROGRESSING.getValue());
        // 数据获取日志分类 初始数据
        fetchDataLog.set("logtype", LogTypeEnum.BALANCE.getValue());

        // 日志表保存，获取该日志主键
        Long logId = 0L;
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "cff_fetch_log",
                new DynamicObject[]{fetchDataLog}, OperateOption.create());
        // Only one log object is saved, so the first successful primary key is taken as the log
        // id.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (EmptyUtil.isNoEmpty(successPkIds)) {
            logId = (Long) successPkIds.get(0);
        }
        // Without a log id the job stops here, and neither the fetch nor the opening data
        // generation runs.
        if (EmptyUtil.isEmpty(logId)) {
            logger.warn("FetchDataScheduledTask fetch log save fail. Task Stop.");
            return;
        }

        // 获取当前用户有权限的组织，有全部权限时取所有启用的资金组织
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult userPermOrgResult = ModelHelper.getUserPermOrgResult(RequestContext.get().getCurrUserId(), "08", AppTypeEnum.CFF.getCode(),
                "cff_stockbalance","47150e89000000ac");
        // A user with partial access gets only the permitted organizations. Full access switches
        // to querying bos_org for enabled organizations with fisbankroll set.
        if(!userPermOrgResult.hasAllOrgPerm()){
            orgIds = userPermOrgResult.getHasPermOrgs();
        }else {
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("fisbankroll", "=", "1"));
            List<Object> bosOrg = QueryServiceHelper.queryPrimaryKeys("bos_org", filter.toArray(), null,-1);
            // When no organization matches, orgIds stays an empty list and is passed on as such.
            if (EmptyUtil.isNoEmpty(bosOrg)) {
                orgIds = bosOrg.stream().map(Long.class::cast).collect(Collectors.toList());
            }
        }

        // 2.执行数据获取
        StockBalanceDataService stockBalanceDataService = new StockBalanceDataService();
        // An empty config id list is passed, and the log id links this fetch to the log row saved
        // above.
        stockBalanceDataService.updateStockBalanceByConfigs(logId, new ArrayList<>(0), startDate, endDate, orgIds);
        logger.info("fetchData task execute success.");

        // 3.生成期初结余金额预算表
        amountDataHandleService.generateDataByTask(startDate, endDate);
        logger.info("fetchData opening generate Data task execute success.");
    }

}
