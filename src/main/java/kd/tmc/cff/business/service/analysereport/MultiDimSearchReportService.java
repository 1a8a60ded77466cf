package kd.tmc.cff.business.service.analysereport;

import java.util.List;

import kd.tmc.cff.business.dto.analysereport.AnalyseReportExportResultDTO;
import kd.tmc.cff.business.dto.analysereport.MultiDimSearchReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;

/**
 *  预测与执行分析表-多维查询-计算报表模型服务接口
 *
 */
public interface MultiDimSearchReportService {

	/**
	 * 根据参数查询分析表
	 * @param queryParam 查询分析表参数
	 * @return 返回给前端的查询结果
	 */
	AnalyseTplReportCalcModelDTO loadMultiDimAnalyseReportWithBuildModelByParam(MultiDimSearchReportQueryDTO queryParam);
	
	/**
	 * 根据参数查询成员范围ID
	 * @param queryParam 查询分析表参数
	 * @return 成员范围ID列表
	 */
	List<Long> loadMemberScopeIdsByParam(MultiDimSearchReportQueryDTO queryParam);

	/**
	 * 根据参数导出excel数据
	 * @param exportParam 查询分析表参数
	 * @return 返回给前端的查询结果
	 */
	AnalyseReportExportResultDTO exportExcel(MultiDimSearchReportQueryDTO exportParam);
}
