/*
 * Builds report amounts by combining two repository reads: prediction record data, and business
 * data loaded with the plan system and the template's main and custom dimension maps. Each list is
 * first collapsed by its DimensionInfoBean key. The business entries are then added into the
 * prediction entries that have an equal key. Keys found only in the business data are added as new
 * entries.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.repository.PredictRecordDetailRepository;
import kd.tmc.cff.business.service.analysereport.AnalyRecordReportQueryService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <h1>资金分析模板-分析记录查询服务</h1>
 * 查询分析模板查询得到的记录。
 *
 */

public class AnalyRecordReportQueryServiceImpl implements AnalyRecordReportQueryService {
    /**
     * 功能描述: 获取预测明细/管理对账/流水对账单填报金额(只查询预测方案)
     * @param queryDTO 查询条件DTO
     * @see kd.tmc.cff.business.dto.analysereport.ReportDataDTO
     **/
    @Override
    public List<ReportDataDTO> getPredictRecordReportDataStockBalance(AnalyseReportQueryDTO queryDTO,
																	  FundPlanSystem system,
																	  Map<String, List<Long>> tplMainDimMap,
																	  Map<Long, List<Long>> tplCustomDimMap) {
        // 获取预测统计数据
        List<ReportDataDTO> reportDataDTOList = PredictRecordDetailRepository.loadPredictRecordDataByParam(queryDTO);
        // 获取银行日记账 对账单数据
		List<ReportDataDTO> bizDatas = PredictRecordDetailRepository.loadPredictBizDateByParam(queryDTO, system, tplMainDimMap, tplCustomDimMap);
        // The business data goes first and the prediction data second, which matches the parameter
        // order of mergeReportData.
        return mergeReportData(bizDatas, reportDataDTOList);
    }

	private List<ReportDataDTO> mergeReportData(List<ReportDataDTO> bizDatas, List<ReportDataDTO> predictData) {
		// With no business data, the prediction list is returned as is, so duplicate keys inside
		// it are not collapsed.
		if (EmptyUtil.isEmpty(bizDatas)) {
			return predictData;
		}
		Map<DimensionInfoBean, ReportDataDTO> reportDataMap = mergListToMap(predictData);
        Map<DimensionInfoBean, ReportDataDTO> bizReportDataMap = mergListToMap(bizDatas);
		// 合并账对账数据和预测数据
        bizReportDataMap.forEach((dimensionInfoBean, reportDataDTO) ->
                reportDataMap.merge(dimensionInfoBean, reportDataDTO, (existing, newDto) -> {
				// Mutates the prediction DTO in place. For example, prediction A=100 plus business
				// A=30 gives A=130, while business-only B=5 is added unchanged.
				existing.setValue((existing.getValue() != null ? existing.getValue() : BigDecimal.ZERO)
						.add(newDto.getValue() != null ? newDto.getValue() : BigDecimal.ZERO));
				return existing;
			})
		);
		// The result order follows the map, not either input list.
		return new ArrayList<>(reportDataMap.values());
	}

    private Map<DimensionInfoBean, ReportDataDTO> mergListToMap(List<ReportDataDTO> bizDatas) {
        // Duplicate keys within one list are summed, with a null value counted as zero. For
        // example, values 10 and null become 10.
        Map<DimensionInfoBean, ReportDataDTO> reportDataMap = bizDatas.stream()
                .collect(Collectors.toMap(ReportDataDTO::getDimensionInfoBean, Function.identity(),
                        (k1, k2) -> {
                            // The merged entry carries only the key and the summed value.
                            ReportDataDTO merged = new ReportDataDTO();
                            merged.setDimensionInfoBean(k1.getDimensionInfoBean());
                            // 安全地处理可能为空的值
                            BigDecimal value1 = k1.getValue() != null ? k1.getValue() : BigDecimal.ZERO;
                            BigDecimal value2 = k2.getValue() != null ? k2.getValue() : BigDecimal.ZERO;
                            merged.setValue(value1.add(value2));
                            return merged;
                        }));
        return reportDataMap;
    }
}
