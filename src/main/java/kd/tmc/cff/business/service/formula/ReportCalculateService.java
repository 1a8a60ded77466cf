package kd.tmc.cff.business.service.formula;

import java.math.BigDecimal;
import java.util.concurrent.ConcurrentMap;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;

/**
 * 对报表公式进行计算
 *
 */
public interface ReportCalculateService {

    /**
     * 现金流量预测分析,计算公式
     * 骨架方案使用
     *
     * @param reportCalculateDTO 计算入参
     */
    void calculateReportForPredictAnalyse(ReportCalculateDTO reportCalculateDTO);

    /**
     * 现金流量预测, 计算计算维度公式
     * 现金流量类型多选值使用
     *
     * @param reportCalculateDTO 计算入参
     */
    ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> calculateForMultiValue(ReportCalculateDTO reportCalculateDTO);
}
