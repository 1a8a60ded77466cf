/*
 * Declares Excel export for the analysis report: one method works from the query parameters alone,
 * the other from a query result the caller already holds.
 */
package kd.tmc.cff.business.service.analysereport;

import kd.tmc.cff.business.dto.analysereport.AnalyseReportExportResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryResultDTO;

/**
 *  预测与执行分析表-导出报表模型-服务接口
 *
 */
public interface AnalyseReportExportService {

	/**
	 * 根据参数导出excel数据
	 * @param exportParam 查询分析表参数
	 * @return 返回给前端的查询结果
	 */
	AnalyseReportExportResultDTO exportExcel(AnalyseReportQueryDTO exportParam);

	/**
	 * The caller passes in a query result it has already computed, along with the export
	 * parameters.
	 */
	AnalyseReportExportResultDTO exportExcelByReportQueryResult(AnalyseReportQueryDTO exportParam, AnalyseReportQueryResultDTO queryResult);
}
