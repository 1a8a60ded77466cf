/*
 * Gathers the context needed to evaluate one dimension expression of an analysis report: the
 * system, the query, the current period and row setting, cached prediction formulas keyed by id,
 * the subjects and periods to predict, the chart line, exchange rates, the previous period's
 * opening amount, and the GPT switch and data. It only stores and returns references, so a
 * collection passed in is shared with the caller and a change on either side is visible to the
 * other. Every field starts null except gptOpen, which starts false.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartLineDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;

public class AnalyseReportDimExpressExecuteDTO implements Serializable {

    /**
     * 当前报表系统
     */
    private FundPlanSystem system;
    /**
     * 查询入参
     */
    private AnalyseReportQueryDTO queryDTO;

    /**
     * 当前期间
     */
    private PeriodMember periodMember;

    /**
     * 当前行列配置信息
     */
    private ChartSeriesEntryDimInfoDTO dataSetting;

    /**
     * 缓存公式
     */
    private Map<Long, PredictionModelDTO.PredictionItem> formulaMap;

    /**
     * 当前需要预测科目
     */
    private Set<Long> predictSubjectIds;
    /**
     * 当前需要预测期间
     */
    private Set<Long> predictPeriodIds;

    /** 当前分析行类型 **/
    private AnalyseTplChartLineDTO tplChartLineDTO;

    /**
     * 汇率
     */
    private Map<Object, BigDecimal> exchangeRate;


    /**
     * 上一个期间的期初
     */
    private BigDecimal lastPeriodBeginAmount;


    /**
     * gpt开关
     */
    private boolean gptOpen;


    /**
     * gpt结果
     */
    private String gptResult;
    /**
     * 当前方案预测维度数据信息
     */
    private List<GPTReportDataDTO> gptReportDataDTOList;

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public AnalyseReportQueryDTO getQueryDTO() {
        return queryDTO;
    }

    public void setQueryDTO(AnalyseReportQueryDTO queryDTO) {
        this.queryDTO = queryDTO;
    }

    public PeriodMember getPeriodMember() {
        return periodMember;
    }

    public void setPeriodMember(PeriodMember periodMember) {
        this.periodMember = periodMember;
    }

    public ChartSeriesEntryDimInfoDTO getDataSetting() {
        return dataSetting;
    }

    public void setDataSetting(ChartSeriesEntryDimInfoDTO dataSetting) {
        this.dataSetting = dataSetting;
    }

    /**
     * Returns the map itself, so entries one caller adds are seen by every other reader of this
     * object.
     */
    public Map<Long, PredictionModelDTO.PredictionItem> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<Long, PredictionModelDTO.PredictionItem> formulaMap) {
        this.formulaMap = formulaMap;
    }

    /**
     * A set of Long ids, so contains matches by numeric value through Long.equals, and an Integer
     * argument never matches.
     */
    public Set<Long> getPredictSubjectIds() {
        return predictSubjectIds;
    }

    public void setPredictSubjectIds(Set<Long> predictSubjectIds) {
        this.predictSubjectIds = predictSubjectIds;
    }

    public Set<Long> getPredictPeriodIds() {
        return predictPeriodIds;
    }

    public void setPredictPeriodIds(Set<Long> predictPeriodIds) {
        this.predictPeriodIds = predictPeriodIds;
    }

    public AnalyseTplChartLineDTO getTplChartLineDTO() {
        return tplChartLineDTO;
    }

    public void setTplChartLineDTO(AnalyseTplChartLineDTO tplChartLineDTO) {
        this.tplChartLineDTO = tplChartLineDTO;
    }

    public Map<Object, BigDecimal> getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Map<Object, BigDecimal> exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     * Null until set; calling add on a null BigDecimal throws, so readers need to handle the unset
     * case.
     */
    public BigDecimal getLastPeriodBeginAmount() {
        return lastPeriodBeginAmount;
    }

    public void setLastPeriodBeginAmount(BigDecimal lastPeriodBeginAmount) {
        this.lastPeriodBeginAmount = lastPeriodBeginAmount;
    }

    /**
     * False unless setGptOpen(true) has been called.
     */
    public boolean isGptOpen() {
        return gptOpen;
    }

    public void setGptOpen(boolean gptOpen) {
        this.gptOpen = gptOpen;
    }

    /**
     * Null until set and independent of the switch; nothing here ties gptResult to gptOpen.
     */
    public String getGptResult() {
        return gptResult;
    }

    public void setGptResult(String gptResult) {
        this.gptResult = gptResult;
    }

    /**
     * Null until set; here null and an empty list are distinct states.
     */
    public List<GPTReportDataDTO> getGptReportDataDTOList() {
        return gptReportDataDTOList;
    }

    public void setGptReportDataDTOList(List<GPTReportDataDTO> gptReportDataDTOList) {
        this.gptReportDataDTOList = gptReportDataDTOList;
    }
}
