/*
 * Wraps one report cell with the values involved when a forecast result is substituted for it. The
 * wrapper keeps the cell's original value, the forecast value, the value actually written, and the
 * algorithm used. It also stores an import message and a set of fit-quality scores. The scores are
 * kept as Strings, so they are carried as supplied rather than computed or formatted here. The
 * wrapped ReportDataDTO is held by reference, so this object sees later changes to that cell.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 预测值替换后，包含的对应关系
 */
public class GPTReportDataDTO implements Serializable {

    /**
     * Fixed stream id for serialized instances; must stay stable while the field layout remains
     * compatible.
     */
    private static final long serialVersionUID = -5677595421001785824L;

    //replace data

    /**
     * 数据
     */
    private ReportDataDTO dataDTO;

    /**
     * 原始值
     */
    private BigDecimal sourceValue;

    /**
     * 预测值
     */
    private BigDecimal gptValue;

    /**
     * 真正被替换的值
     */
    private BigDecimal replaceValue;

    /**
     * 预测算法
     */
    private String predictAlgo;

    //import data info

    /**
     * 提示信息
     */
    private String importInfoMsg;

    //score data

    /**
     * mae值
     */
    private String maeValue;

    /**
     * mape值
     */
    private String mapeValue;

    /**
     * rmse值
     */
    private String rmseValue;

    /**
     * mase值
     */
    private String maseValue;

    /**
     * smape值
     */
    private String smapeValue;

    /**
     * r2值
     */
    private String r2Value;

    /**
     * 是否是GPT预测值
     */
    private boolean isGPTResult;

    public GPTReportDataDTO() {
    }

    /**
     * Stores the given cell by reference without copying, so value and dimension changes made to
     * that ReportDataDTO are visible through getDataDTO.
     */
    public GPTReportDataDTO(ReportDataDTO dataDTO) {
        this.dataDTO = dataDTO;
    }

    public ReportDataDTO getDataDTO() {
        return dataDTO;
    }

    public void setDataDTO(ReportDataDTO dataDTO) {
        this.dataDTO = dataDTO;
    }

    public String getPredictAlgo() {
        return predictAlgo;
    }

    public void setPredictAlgo(String predictAlgo) {
        this.predictAlgo = predictAlgo;
    }

    public String getImportInfoMsg() {
        return importInfoMsg;
    }

    public void setImportInfoMsg(String importInfoMsg) {
        this.importInfoMsg = importInfoMsg;
    }

    public String getMaeValue() {
        return maeValue;
    }

    public void setMaeValue(String maeValue) {
        this.maeValue = maeValue;
    }

    public String getMapeValue() {
        return mapeValue;
    }

    public void setMapeValue(String mapeValue) {
        this.mapeValue = mapeValue;
    }

    public String getRmseValue() {
        return rmseValue;
    }

    public void setRmseValue(String rmseValue) {
        this.rmseValue = rmseValue;
    }

    public String getMaseValue() {
        return maseValue;
    }

    public void setMaseValue(String maseValue) {
        this.maseValue = maseValue;
    }

    public BigDecimal getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(BigDecimal sourceValue) {
        this.sourceValue = sourceValue;
    }

    public BigDecimal getGptValue() {
        return gptValue;
    }

    public void setGptValue(BigDecimal gptValue) {
        this.gptValue = gptValue;
    }

    /**
     * The bean property behind this getter and setGPTResult is named GPTResult, not isGPTResult;
     * tools that bind by property name see that name.
     */
    public boolean isGPTResult() {
        return isGPTResult;
    }

    public void setGPTResult(boolean GPTResult) {
        isGPTResult = GPTResult;
    }

    public BigDecimal getReplaceValue() {
        return replaceValue;
    }

    public void setReplaceValue(BigDecimal replaceValue) {
        this.replaceValue = replaceValue;
    }

    public String getSmapeValue() {
        return smapeValue;
    }

    public void setSmapeValue(String smapeValue) {
        this.smapeValue = smapeValue;
    }

    public String getR2Value() {
        return r2Value;
    }

    public void setR2Value(String r2Value) {
        this.r2Value = r2Value;
    }
}
