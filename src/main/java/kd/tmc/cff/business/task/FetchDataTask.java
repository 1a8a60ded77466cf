/*
 * Task that runs a balance data fetch from parameters supplied by the caller instead of computing
 * them. It parses a FetchBalanceDataParam from the JSON string under stockBalanceDataParam. It
 * then runs StockBalanceDataService with that parameter's log id, config ids, dates and
 * organizations, and afterwards generates opening data for the same dates. Unlike the scheduled
 * variant it saves no fetch log itself and uses the log id carried in the parameter.
 */
package kd.tmc.cff.business.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.cff.business.dto.FetchBalanceDataParam;
import kd.tmc.cff.business.service.balance.StockBalanceDataService;
import kd.tmc.cff.business.service.opening.OpeningAmountDataHandleService;
import kd.tmc.cff.business.service.opening.impl.OpeningAmountDataHandleServiceImpl;

/**
 * 资金流程数据获取任务
 */
public class FetchDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FetchDataTask.class);

    private OpeningAmountDataHandleService amountDataHandleService = new OpeningAmountDataHandleServiceImpl();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("fetchData task start execute: " + SerializationUtils.toJsonString(map));
        // 1.入参解析
        FetchBalanceDataParam stockBalanceDataParam = SerializationUtils.fromJsonString(
                map.get("stockBalanceDataParam").toString(), FetchBalanceDataParam.class);
        Long fetchDataLogId = stockBalanceDataParam.getFetchDataLog().getId();
        List<Long> configIds = stockBalanceDataParam.getConfigIds();
        Date startDate = stockBalanceDataParam.getBeginDate();
        Date endDate = stockBalanceDataParam.getEndDate();
        List<Long> orgIds = stockBalanceDataParam.getOrgIds();
        // 2.执行数据获取
        StockBalanceDataService stockBalanceDataService = new StockBalanceDataService();
        // Config ids and organizations are passed through exactly as supplied, with no permission
        // lookup here.
        stockBalanceDataService.updateStockBalanceByConfigs(fetchDataLogId, configIds, startDate, endDate, orgIds);
        logger.info("fetchData task execute success.");

        // 3.生成期初结余金额预算表
        amountDataHandleService.generateDataByTask(startDate, endDate);
    }

}
