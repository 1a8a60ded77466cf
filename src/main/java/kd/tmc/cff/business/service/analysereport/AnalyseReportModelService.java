package kd.tmc.cff.business.service.analysereport;

import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;

/**
 *  预测与执行分析表-报表模型服务
 *
 */
public interface AnalyseReportModelService {
	/**
	 * 根据报表构建报表模型
	 * @param report 报表
	 * @return 分析模板计算模型
	 */
	AnalyseTplReportCalcModelDTO buildModelByReport(AnalyseReportDTO report);

	/**
	 * 根据参数构建空数据报表模型（只包含单元格、维度、格式以及行列设置信息）
	 * @param analyseReport 分析表
	 * @return 空数据报表模型
	 */
	AnalyseTplReportCalcModelDTO buildEmptyDataModelByParam(AnalyseReportDTO analyseReport);
}
