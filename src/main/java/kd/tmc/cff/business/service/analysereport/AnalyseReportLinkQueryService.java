package kd.tmc.cff.business.service.analysereport;

import java.util.List;

import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportLinkQueryDTO;

/**
 *  预测与执行分析表-报表查询明细-服务接口
 *
 */
public interface AnalyseReportLinkQueryService {
    /**
     * 功能描述: 预测明细
     */
    CffOperateResultDTO<List<Long>> loadSearchForecastDetailIds(AnalyseReportLinkQueryDTO exportParam);

    /**
     * 功能描述: 结余明细
     */
    CffOperateResultDTO<List<Long>> linkSearchStockBalanceIds(AnalyseReportLinkQueryDTO exportParam);
}
