/*
 * Accumulates amounts per dimension combination under one data type label, summing repeated keys
 * into a single BigDecimal total.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.utils.CommonUtils;

/**
 * @Description 分析报表维度组合数据结果
 */
public class AnalyseDimensionGroupDataDTO implements Serializable {
    private static final long serialVersionUID = -1643151631474907504L;

    private String dataType;

    /**
     * Keys match by DimensionInfoBean's equals and hashCode, as HashMap requires, so equal beans
     * share one running total.
     */
    private Map<DimensionInfoBean, BigDecimal> dataMap = new HashMap<>(8);

    public AnalyseDimensionGroupDataDTO() {
    }

    public AnalyseDimensionGroupDataDTO(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Map<DimensionInfoBean, BigDecimal> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<DimensionInfoBean, BigDecimal> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * 累加合并数据，空值按零计
     */
    public void putAndMergeData(DimensionInfoBean dimensionInfoBean, BigDecimal value) {
        // Seeds a zero so the add below always has a base; for example, putting 5 and then 3 for
        // the same key leaves 8. putIfAbsent also replaces a null mapping, so computeIfPresent
        // never sees a null total.
        dataMap.putIfAbsent(dimensionInfoBean, BigDecimal.ZERO);
        dataMap.computeIfPresent(dimensionInfoBean, (k, v) -> v.add(CommonUtils.getValueIfNull(value)));
    }
}
