/*
 * Bundles everything an analysis report returns: its name, system, exchange rates, template, data
 * rows, amount unit, whether the scheme has opening amounts and the prediction period scope. It is
 * a plain mutable holder: setters store the given references and getters return them unchanged,
 * with no copying or defaults, so every field is null until it is set.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * @Description 分析报表返回数据
 */
public class AnalyseReportDTO implements Serializable {
    private static final long serialVersionUID = 8483393366233934533L;
    /**
     * 名称
     */
    private String name;

    /**
     * 系统
     */
    private FundPlanSystem system;

    /**
     * 汇率map
     */
    private Map<Object, BigDecimal> exchangeRateMap;

    /**
     * 模版信息
     */
    private AnalyseTplTemplateDTO analyseTplTemplateDTO;

    /**
     * 数据
     */
    private List<ReportDataDTO> reportDataList;
    /**
     * 当前方案是否有期初金额
     */
    private Boolean hasBeginPeriodData;
    /**
     * 预测期间范围
     */
    private List<Long> predictPeriodScope;

    /**
     * 金额单位
     */
    private AmountUnitEnum amountUnitEnum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    /**
     * Keyed by Object, so a lookup succeeds only with a key of the same type and an equal value; a
     * Long and an Integer holding the same number do not match.
     */
    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    public AnalyseTplTemplateDTO getAnalyseTplTemplateDTO() {
        return analyseTplTemplateDTO;
    }

    public void setAnalyseTplTemplateDTO(AnalyseTplTemplateDTO analyseTplTemplateDTO) {
        this.analyseTplTemplateDTO = analyseTplTemplateDTO;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this report.
     */
    public List<ReportDataDTO> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportDataDTO> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public AmountUnitEnum getAmountUnitEnum() {
        return amountUnitEnum;
    }

    public void setAmountUnitEnum(AmountUnitEnum amountUnitEnum) {
        this.amountUnitEnum = amountUnitEnum;
    }

    /**
     * A boxed Boolean, so an unset value is null and unboxing it in a condition throws
     * NullPointerException.
     */
    public Boolean getHasBeginPeriodData() {
        return hasBeginPeriodData;
    }

    public void setHasBeginPeriodData(Boolean hasBeginPeriodData) {
        this.hasBeginPeriodData = hasBeginPeriodData;
    }

    public List<Long> getPredictPeriodScope() {
        return predictPeriodScope;
    }

    public void setPredictPeriodScope(List<Long> predictPeriodScope) {
        this.predictPeriodScope = predictPeriodScope;
    }
}
