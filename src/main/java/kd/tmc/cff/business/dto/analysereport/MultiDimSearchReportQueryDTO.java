/*
 * Holds the parameters of a multi-dimensional search over analysis report data. It combines the
 * same kind of system, model, scheme, organization, period, currency and exchange-rate settings
 * used for report queries with a dimension id, a member scope and a list of dimension details. It
 * also carries the analysis template to apply. All members are independent fields with plain
 * accessors, and list getters return the stored references, so changes a caller makes to those
 * lists change this query. The class is Serializable but declares no serialVersionUID, so the
 * runtime derives one from the class shape.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.fbp.common.util.DateUtils;

public class MultiDimSearchReportQueryDTO implements Serializable {

    /**
     * 体系ID
     */
    private Long systemId;

    /**
     * 资金预测模型id
     */
    private Long predictModelId;

    /**
     * 分析模板ID
     */
    private Long analyseSchemeId;

    /**
     * 预测组织ID
     */
    private Long predictOrgId;

    /**
     * 周期类型ID
     */
    private Long periodTypeId;

    /**
     * 预测开始期间
     */
    private Long beginPeriodId;

    /**
     * 预测期数
     */
    private Integer predictNum;

    /**
     * 预测数据期间集
     */
    private List<Long> predictPeriodScope;

    /**
     * 预测币别集
     */
    private List<Long> predictCurrencyId;

    /**
     * 报表币别
     */
    private Long reportCurrencyId;

    /**
     * 金额单位
     */
    private String amountUnit;

    /**
     * 汇率表
     */
    private Long exrateTable;

    /**
     * 汇率日期
     */
    private Date exchangeRateDate;

    /**
     * 资金预测数集
     */
    private List<Long> predictDataIds;

    /**
     * 资金预测数集 bill_no
     */
    private List<String> predictDataBillNos;

    /**
     * 维度
     */
    private Long dimensionId;

    /**
     * 成员范围集合
     */
    private List<Long> memberScopeIds;

    /**
     * 维度信息集合
     */
    private List<DimensionInfoBean> dimensionInfoBeans;

    /**
     * Template applied to the search; it is held by reference and has no default, so it is null
     * unless setTemplateDTO was called.
     */
    private AnalyseTplTemplateDTO templateDTO;

    /**
     * Captured once, when the object is constructed, and this class offers no setter for it, so
     * every instance reports the date it was created for its whole lifetime.
     */
    private Date currentDate = DateUtils.getCurrentDate();

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getPredictModelId() {
        return predictModelId;
    }

    public void setPredictModelId(Long predictModelId) {
        this.predictModelId = predictModelId;
    }

    public Long getAnalyseSchemeId() {
        return analyseSchemeId;
    }

    public void setAnalyseSchemeId(Long analyseSchemeId) {
        this.analyseSchemeId = analyseSchemeId;
    }

    public Long getPredictOrgId() {
        return predictOrgId;
    }

    public void setPredictOrgId(Long predictOrgId) {
        this.predictOrgId = predictOrgId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Long getBeginPeriodId() {
        return beginPeriodId;
    }

    public void setBeginPeriodId(Long beginPeriodId) {
        this.beginPeriodId = beginPeriodId;
    }

    public Integer getPredictNum() {
        return predictNum;
    }

    public void setPredictNum(Integer predictNum) {
        this.predictNum = predictNum;
    }

    public List<Long> getPredictCurrencyId() {
        return predictCurrencyId;
    }

    public void setPredictCurrencyId(List<Long> predictCurrencyId) {
        this.predictCurrencyId = predictCurrencyId;
    }

    public Long getReportCurrencyId() {
        return reportCurrencyId;
    }

    public void setReportCurrencyId(Long reportCurrencyId) {
        this.reportCurrencyId = reportCurrencyId;
    }

    public String getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(String amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExrateTable() {
        return exrateTable;
    }

    public void setExrateTable(Long exrateTable) {
        this.exrateTable = exrateTable;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public List<Long> getPredictPeriodScope() {
        return predictPeriodScope;
    }

    public void setPredictPeriodScope(List<Long> predictPeriodScope) {
        this.predictPeriodScope = predictPeriodScope;
    }

    /**
     * Returns the construction-time date; reusing the same query object later does not refresh it.
     */
    public Date getCurrentDate() {
        return currentDate;
    }

    /**
     * Returns the stored list itself, so adding or removing ids through the result changes this
     * query's data set scope.
     */
    public List<Long> getPredictDataIds() {
        return predictDataIds;
    }

    public void setPredictDataIds(List<Long> predictDataIds) {
        this.predictDataIds = predictDataIds;
    }

    public List<String> getPredictDataBillNos() {
        return predictDataBillNos;
    }

    public void setPredictDataBillNos(List<String> predictDataBillNos) {
        this.predictDataBillNos = predictDataBillNos;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<Long> getMemberScopeIds() {
        return memberScopeIds;
    }

    public void setMemberScopeIds(List<Long> memberScopeIds) {
        this.memberScopeIds = memberScopeIds;
    }

    /**
     * Returns the stored list reference of dimension details; callers that build on it share the
     * list with this query.
     */
    public List<DimensionInfoBean> getDimensionInfoBeans() {
        return dimensionInfoBeans;
    }

    public void setDimensionInfoBeans(List<DimensionInfoBean> dimensionInfoBeans) {
        this.dimensionInfoBeans = dimensionInfoBeans;
    }

    public AnalyseTplTemplateDTO getTemplateDTO() {
        return templateDTO;
    }

    public void setTemplateDTO(AnalyseTplTemplateDTO templateDTO) {
        this.templateDTO = templateDTO;
    }
}
