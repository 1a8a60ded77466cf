/*
 * Declares the query side of the forecast-versus-execution analysis report. It covers loading a
 * saved report by parameters and generating one from a plan system, prediction model and template.
 * It also returns query results with either a built model or an empty-data model. The declared
 * comments say generation reuses cached data when it exists. They also say the load-with-model
 * variant builds the template's other data when no report is found.
 */
package kd.tmc.cff.business.service.analysereport;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryResultDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;

/**
 *  预测与执行分析表-查询分析报表接口
 *
 */
public interface AnalyseReportQueryService {
	/**
	 * 根据参数查询分析表
	 * @param queryParam 查询参数
	 * @return 分析表
	 */
    AnalyseReportDTO loadAnalyseReportByParam(AnalyseReportQueryDTO queryParam);

    /**
     * 《查询并分析》：计算数据并生成分析表（如果缓存存在，直接使用缓存数据生成分析表）
     * @param queryParam 查询参数
     * @param fundPlanSystem 预测方案
     * @param predict 预测模型
     * @param templateDTO 报表模板
     * @return 查询结果
     */
    AnalyseReportDTO generateReport(AnalyseReportQueryDTO queryParam,
									FundPlanSystem fundPlanSystem,
									   PredictionModelDTO predict,
									   AnalyseTplTemplateDTO templateDTO);

    /**
     * 根据参数查询分析表，如果查找不到分析表数据，构建报表模版其他相关的数据
     * @param queryParam 查询参数
     * @return 查询结果
     */
    AnalyseReportQueryResultDTO loadAnalyseReportWithBuildModelByParam(AnalyseReportQueryDTO queryParam);

    /**
     * 根据参数查询分析表，构建空数据的报表模版
     * @param queryParam 查询参数
     * @return 查询结果
     */
    AnalyseReportQueryResultDTO loadAnalyseReportEmptyDataModelByParam(AnalyseReportQueryDTO queryParam);

	/**
	 * Takes the same query parameters as the load methods and answers only with a boolean.
	 */
	boolean beforeLoadAnalyseReport(AnalyseReportQueryDTO queryParam);
}
