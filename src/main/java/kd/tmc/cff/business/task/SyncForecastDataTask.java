/*
 * Task that syncs forecast indicator data from a parameter supplied by the caller. It parses a
 * SyncForecastDataParam from the JSON string under syncForecastDataParam and hands it straight to
 * ForecastDataServiceImpl.sync. It saves no fetch log, so the log, window, system and models all
 * come from the parameter.
 */
package kd.tmc.cff.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.service.forecast.IForecastDataService;
import kd.tmc.cff.business.service.forecast.impl.ForecastDataServiceImpl;

/**
 * SyncForecastDataTask, 同步预测指标数据
 */
public class SyncForecastDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SyncForecastDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 1.入参解析
        logger.info("Synchronize Forecast Data task start to execute: " + SerializationUtils.toJsonString(map));
        // If the syncForecastDataParam key is missing, toString throws a NullPointerException
        // before any sync starts.
        SyncForecastDataParam param = SerializationUtils.fromJsonString(
                map.get("syncForecastDataParam").toString(), SyncForecastDataParam.class);
        // 2.数据同步
        IForecastDataService forecastDataService = new ForecastDataServiceImpl();
        forecastDataService.sync(param);
        logger.info("Synchronize Forecast Data task Finished.");
    }

}
