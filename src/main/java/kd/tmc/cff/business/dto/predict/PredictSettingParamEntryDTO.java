/*
 * Describes one parameter entry of a prediction setting. It holds an ordering seq, a description,
 * a cash-flow attribute, an algorithm string, impact factors with a tag, a handling string, a
 * parameter setting with a tag, and a list of item ids in scope. All values are kept exactly as
 * set, with no parsing or validation.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.List;

/**
 * 预测模型参数设置
 *
 */
public class PredictSettingParamEntryDTO implements Serializable {

    /**
     * An explicit id keeps serialized entries readable after compatible field changes. The
     * run-time List stored in predictItemScope must itself be serializable.
     */
    private static final long serialVersionUID = -8149338742725021764L;

    /**
     * A boxed Integer, so an unset seq is null. Sorting entries by seq with natural ordering will
     * throw on null unless nulls are handled.
     */
    private Integer seq;

    private String paramDesc;

    private String cashFlowAttr;

    private String predictAlgo;

    /**
     * impactFactors and impactFactorsTag are set by separate setters. Nothing keeps the two
     * strings in step, so updating one leaves the other as it was.
     */
    private String impactFactors;

    private String impactFactorsTag;

    private String predictHandle;

    /**
     * paramSetting and paramSettingTag are likewise independent; either may be null while the
     * other is set.
     */
    private String paramSetting;

    private String paramSettingTag;

    /**
     * Holds item ids as Long. Duplicates and nulls are not filtered here, and the caller's list is
     * stored by reference.
     */
    private List<Long> predictItemScope;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getParamDesc() {
        return paramDesc;
    }

    public void setParamDesc(String paramDesc) {
        this.paramDesc = paramDesc;
    }

    public String getCashFlowAttr() {
        return cashFlowAttr;
    }

    public void setCashFlowAttr(String cashFlowAttr) {
        this.cashFlowAttr = cashFlowAttr;
    }

    public String getPredictAlgo() {
        return predictAlgo;
    }

    public void setPredictAlgo(String predictAlgo) {
        this.predictAlgo = predictAlgo;
    }

    public String getImpactFactors() {
        return impactFactors;
    }

    public void setImpactFactors(String impactFactors) {
        this.impactFactors = impactFactors;
    }

    public String getImpactFactorsTag() {
        return impactFactorsTag;
    }

    public void setImpactFactorsTag(String impactFactorsTag) {
        this.impactFactorsTag = impactFactorsTag;
    }

    public String getPredictHandle() {
        return predictHandle;
    }

    public void setPredictHandle(String predictHandle) {
        this.predictHandle = predictHandle;
    }

    public String getParamSetting() {
        return paramSetting;
    }

    public void setParamSetting(String paramSetting) {
        this.paramSetting = paramSetting;
    }

    public String getParamSettingTag() {
        return paramSettingTag;
    }

    public void setParamSettingTag(String paramSettingTag) {
        this.paramSettingTag = paramSettingTag;
    }

    public List<Long> getPredictItemScope() {
        return predictItemScope;
    }

    public void setPredictItemScope(List<Long> predictItemScope) {
        this.predictItemScope = predictItemScope;
    }
}
