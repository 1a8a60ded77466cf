package kd.tmc.cff.business.service.analysereport;

import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;

/**
 * <h1>资金分析模板-分析记录查询服务</h1>
 * 查询分析模板查询得到的记录。
 *
 */

public interface AnalyRecordReportQueryService {
	/**
	 * 功能描述: 获取预测明细/管理对账/流水对账单填报金额(只查询预测方案)
	 */
	List<ReportDataDTO> getPredictRecordReportDataStockBalance(AnalyseReportQueryDTO queryDTO,
															   FundPlanSystem system,
															   Map<String, List<Long>> tplMainDimMap,
															   Map<Long, List<Long>> tplCustomDimMap);
}
