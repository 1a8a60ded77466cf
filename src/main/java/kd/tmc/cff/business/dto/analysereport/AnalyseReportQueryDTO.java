/*
 * Holds the parameters of one analysis report query: which system, forecast model, analysis
 * scheme, organization, period range, currencies, exchange-rate settings and forecast data sets to
 * read. All members are plain fields with accessors, and no shown method reads more than one field
 * except the two prediction-record checks at the end. These checks combine the record id with the
 * enable flag. The query date is fixed when the object is built unless a caller replaces it. The
 * class is Serializable, so every field type it holds must stay serializable for the whole object
 * to serialize.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalyseReportQueryDTO implements Serializable {

    /**
     * Fixed stream id, so serialized instances keep matching this class across builds that leave
     * its field layout compatible; changing the fields without reviewing this value can break
     * deserialization of stored or transferred queries.
     */
    private static final long serialVersionUID = 7463311324318892710L;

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
     * 分析模板编码
     */
    private String analyseSchemeNumber;

    /**
     * 预测组织ID
     */
    private Long predictOrgId;

    /**
     * 预测组织名称
     */
    private String predictOrgName;

    /**
     * 周期类型ID
     */
    private Long periodTypeId;

    /**
     * 周期类型名
     */
    private String periodTypeName;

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
     * Subject id scope of the query; it has no default, so it stays null until setSubjectIdScope
     * is called, and readers must handle null as well as an empty list.
     */
    private List<Long> subjectIdScope;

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
     * 取数设置id
     */
    private Long cashSettingId;

    /**
     * 资金预测数集
     */
    private List<Long> predictDataIds;

    /**
     * 资金预测数集bill_no
     */
    private List<String> predictDataBillNos;

    /**
     * 现金流设置
     */
    private Long predictSettingId;
    /**
     * Name kept beside predictSettingId; the two are set separately and nothing here keeps them
     * consistent, so callers that change one must change the other.
     */
    private String predictSettingName;

    /**
     * 是否需要查询历史数据
     */
    private boolean needQueryHistoryData = true;




    /**
     * Evaluated once per instance, when the object is constructed, not on each call to
     * getCurrentDate; a query object that is kept and reused later still reports its creation date
     * unless setCurrentDate replaces it.
     */
    private Date currentDate = DateUtils.getCurrentDate();

    /**
     * 预测数据记录Id
     */
    private Long predictionRecordId;

    /**
     * 是否启动预测数据记录
     */
    private boolean predictionRecordEnable;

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

    /**
     * Returns the stored list reference itself, so a caller that adds or removes currency ids
     * through it changes this query's state too.
     */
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

    public Date getCurrentDate() {
        return currentDate;
    }

    public String getAnalyseSchemeNumber() {
        return analyseSchemeNumber;
    }

    public void setAnalyseSchemeNumber(String analyseSchemeNumber) {
        this.analyseSchemeNumber = analyseSchemeNumber;
    }

    public Long getCashSettingId() {
        return cashSettingId;
    }

    public void setCashSettingId(Long cashSettingId) {
        this.cashSettingId = cashSettingId;
    }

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

    /**
     * Replaces the date captured at construction; passing null leaves getCurrentDate returning
     * null, because nothing here restores the default.
     */
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public List<Long> getSubjectIdScope() {
        return subjectIdScope;
    }

    public void setSubjectIdScope(List<Long> subjectIdScope) {
        this.subjectIdScope = subjectIdScope;
    }

    public Long getPredictSettingId() {
        return predictSettingId;
    }

    public void setPredictSettingId(Long predictSettingId) {
        this.predictSettingId = predictSettingId;
    }

    public String getPredictSettingName() {
        return predictSettingName;
    }

    public void setPredictSettingName(String predictSettingName) {
        this.predictSettingName = predictSettingName;
    }

    public String getPredictOrgName() {
        return predictOrgName;
    }

    public void setPredictOrgName(String predictOrgName) {
        this.predictOrgName = predictOrgName;
    }

    public String getPeriodTypeName() {
        return periodTypeName;
    }

    public void setPeriodTypeName(String periodTypeName) {
        this.periodTypeName = periodTypeName;
    }

    /**
     * Reports the history flag, which is true when never set.
     */
    public boolean isNeedQueryHistoryData() {
        return needQueryHistoryData;
    }

    public void setNeedQueryHistoryData(boolean needQueryHistoryData) {
        this.needQueryHistoryData = needQueryHistoryData;
    }

    public Long getPredictionRecordId() {
        return predictionRecordId;
    }

    public void setPredictionRecordId(Long predictionRecordId) {
        this.predictionRecordId = predictionRecordId;
    }

    /**
     * Only stores the flag; the value is observable only through isPredictionRecordEnable, which
     * ignores it while predictionRecordId is empty.
     */
    public void setPredictionRecordEnable(boolean predictionRecordEnable) {
        this.predictionRecordEnable = predictionRecordEnable;
    }

    /**
     * Derived from predictionRecordId alone through EmptyUtil.isNoEmpty, not from the enable flag;
     * an instance with a record id counts as a prediction record even if predictionRecordEnable is
     * false.
     */
    public boolean isPredictionRecord() {
        return EmptyUtil.isNoEmpty(this.predictionRecordId);
    }
    /**
     * Both conditions must hold. For example, id null with flag true gives false, id 1001 with
     * flag false gives false, and id 1001 with flag true gives true. Because isPredictionRecord is
     * evaluated first, the flag is not read when no record id is present.
     */
    public boolean isPredictionRecordEnable(){
        return this.isPredictionRecord() && this.predictionRecordEnable;
    }
}
