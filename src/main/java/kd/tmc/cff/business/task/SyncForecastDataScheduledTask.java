/*
 * Scheduled job that syncs forecast indicator data for a window starting today. It looks for
 * enabled forecast systems in cff_bodysysmanage whose app type matches either of two values built
 * from the CFF and FPM enums, optionally narrowed by name, and returns early when none match. One
 * forecast-type fetch log is saved and shared by every system in the run. For each system that has
 * enabled prediction models, a SyncForecastDataParam holding the window, log id, system id and
 * model ids is passed to ForecastDataServiceImpl.sync. Systems without enabled models are skipped.
 */
package kd.tmc.cff.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.service.forecast.IForecastDataService;
import kd.tmc.cff.business.service.forecast.impl.ForecastDataServiceImpl;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.LogTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * SyncForecastDataScheduledTask, 定时同步预测指标数据
 */
public class SyncForecastDataScheduledTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SyncForecastDataScheduledTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("Synchronize Forecast Data task start to execute: " + SerializationUtils.toJsonString(map));
        // 1.构建获取资金预测数据的参数
        String days = map.getOrDefault("days", "90").toString();
        Date startDate = DateUtils.getCurrentDate();
        Date endDate = DateUtils.getNextDay(startDate, Integer.parseInt(days));
        // If systemName is present it must be a String because of the cast. An empty name leaves
        // out the name filter, so every matching system is synced.
        String systemName = (String) map.getOrDefault("systemName", "");

        // 2.获取预测系统信息
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("apptypevalue", "in", Arrays.asList(AppTypeEnum.CFF.getValue(),
                AppTypeEnum.FPM.getValue() + AppTypeEnum.CFF.getValue())));
        if (EmptyUtil.isNoEmpty(systemName)) {
            qFilters.add(new QFilter("name", "=", systemName));
        }
        List<Object> systemId = QueryServiceHelper.queryPrimaryKeys("cff_bodysysmanage",
                qFilters.toArray(new QFilter[0]), null, -1);

        if (EmptyUtil.isEmpty(systemId)) {
            return;
        }

        // 3.保存数据获取日志
        DynamicObject log = createLog(LogTypeEnum.FORECAST);
        for (Object sysId : systemId) {
            Long sys = Long.valueOf(sysId.toString());

            // 4.获取预测模型信息
            List<Long> predictionModels = getPredictionModels(sys);
            if (EmptyUtil.isEmpty(predictionModels)) {
                // A system with no enabled prediction model gets no sync call.
                continue;
            }

            // 5.构建任务参数
            SyncForecastDataParam syncForecastDataParam = new SyncForecastDataParam();
            // The log id is read from the object returned by createLog, after its save has run.
            syncForecastDataParam.setBeginDate(startDate).setEndDate(endDate).setFetchDataLog(new FetchDataLogBean().setId(log.getLong("id")))
                    .setSystemId(sys).setPredictionModels(predictionModels)
                    .setSubjects(PredictionModelRepository.loadModels(predictionModels).stream().flatMap(m -> m.getAllSubjectIds().stream()).distinct().collect(Collectors.toList()));
            // 6. 同步数据
            IForecastDataService forecastDataService = new ForecastDataServiceImpl();
            forecastDataService.sync(syncForecastDataParam);
        }
        logger.info("Synchronize Forecast Data task Finished.");
    }

    /**
     * 保存数据同步日志
     *
     * @param logType 日志类型
     * @return 日志实体
     */
    public static DynamicObject createLog(LogTypeEnum logType) {
        DynamicObject fetchDataLog = TmcDataServiceHelper.newDynamicObject("cff_fetch_log");
        fetchDataLog.set("creator", RequestContext.get().getCurrUserId());
        fetchDataLog.set("createtime", DateUtils.getCurrentTime());
        fetchDataLog.set("execstatus", FetchLogExecStatusEnum.PROGRESSING.getValue());
        fetchDataLog.set("logtype", logType.getValue());

        // The save's OperationResult is discarded, so callers read the log id from the returned
        // object.
        TmcOperateServiceHelper.execOperate("save", "cff_fetch_log",
                new DynamicObject[]{fetchDataLog}, OperateOption.create());
        return fetchDataLog;
    }

    /**
     * 获取预测系统对应的预测模型信息
     * @param systemId 预测系统ID
     * @return 启用的预测模型ID列表
     */
    private List<Long> getPredictionModels(Long systemId) {
        // Only enabled models whose bodysys points at this system are selected.
        QFilter[] qFilters = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and("bodysys.id", "=", systemId)
                .toArray();
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel", qFilters, null, -1);
        if (EmptyUtil.isEmpty(ids)) {
            return new ArrayList<>(0);
        }
        // Duplicate keys are removed. With no matching models an empty list is returned, so the
        // caller skips the system.
        return ids.stream().map(Long.class::cast).distinct().collect(Collectors.toList());
    }

}
