/*
 * Runs as a scheduled job that reads a JSON-encoded SyncForecastDataParam from the job parameters
 * under the key syncForecastDataParam and hands it to HistoryInOutDetailDataSyncService.sync. The
 * whole parameter map is logged at the start, and the finish line is logged only if sync returns
 * without throwing.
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
import kd.tmc.cff.business.service.historyinout.impl.HistoryInOutDetailDataSyncService;

/**
 * 调度：同步历史收付流水明细数据
 */
public class SyncHistoryInOutDetailDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SyncHistoryInOutDetailDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("Synchronize History Inout detail Data task start to execute: " + SerializationUtils.toJsonString(map));

        // A missing syncForecastDataParam entry makes get return null, so toString throws
        // NullPointerException before any syncing starts.
        String syncParamStr = map.get("syncForecastDataParam").toString();
        SyncForecastDataParam param = SerializationUtils.fromJsonString(syncParamStr, SyncForecastDataParam.class);

        IForecastDataService forecastDataService = new HistoryInOutDetailDataSyncService();
        forecastDataService.sync(param);

       logger.info("Synchronize History Inout detail Data task Finished.");


    }

}
