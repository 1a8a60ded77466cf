/*
 * A serializable carrier for one prediction record: header values such as organization, scheme,
 * periods and currencies, plus its list of detail lines. It has only getters and setters. It does
 * no validation and makes no defensive copies, so the collections passed in and handed out are the
 * caller's own objects.
 */
package kd.tmc.cff.business.service.predictionrecord.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * @Description 预测记录
 */
public class PredictionRecord implements Serializable {

    /**
     * A fixed serialVersionUID keeps objects serialized earlier readable after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 1L;

    // -----------------主表
    // 单据编号
    private String billno;
    // 业务体系
    private Long bodysys;
    // 组织
    private Long org;
    // 预测方案
    private Long predictset;
    // 期间类型
    private Long useperiodtype;
    // 起始期间
    private Long beginperiod;
    // 期间数
    private Integer numperiods;
    // 主表多币种
    private Set<Long> currencyMult;
    // 预测参数
    private String mainanalysis;

    // 关联预测会话ID
    private String sessionId;


    // -----------------分录
    private List<PredictionRecordDetail> recordDetails;

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getBodysys() {
        return bodysys;
    }

    public void setBodysys(Long bodysys) {
        this.bodysys = bodysys;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getPredictset() {
        return predictset;
    }

    public void setPredictset(Long predictset) {
        this.predictset = predictset;
    }

    public Long getUseperiodtype() {
        return useperiodtype;
    }

    public void setUseperiodtype(Long useperiodtype) {
        this.useperiodtype = useperiodtype;
    }

    public Long getBeginperiod() {
        return beginperiod;
    }

    public void setBeginperiod(Long beginperiod) {
        this.beginperiod = beginperiod;
    }

    /**
     * The boxed type allows null when the period count was never set, unlike an int, which would
     * default to zero.
     */
    public Integer getNumperiods() {
        return numperiods;
    }

    public void setNumperiods(Integer numperiods) {
        this.numperiods = numperiods;
    }

    public String getMainanalysis() {
        return mainanalysis;
    }

    public void setMainanalysis(String mainanalysis) {
        this.mainanalysis = mainanalysis;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this record.
     */
    public List<PredictionRecordDetail> getRecordDetails() {
        return recordDetails;
    }

    /**
     * Keeps the list reference as given, and null is accepted.
     */
    public void setRecordDetails(List<PredictionRecordDetail> recordDetails) {
        this.recordDetails = recordDetails;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the stored set itself, so adding or removing currencies changes this record.
     */
    public Set<Long> getCurrencyMult() {
        return currencyMult;
    }

    /**
     * Keeps the set reference as given, without copying it.
     */
    public void setCurrencyMult(Set<Long> currencyMult) {
        this.currencyMult = currencyMult;
    }
}
