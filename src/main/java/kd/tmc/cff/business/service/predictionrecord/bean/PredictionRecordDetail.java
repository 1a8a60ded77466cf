/*
 * A serializable detail line of a prediction record. It holds the dimension coordinates (period,
 * subject, currency and three custom members), the predicted and actual amounts, and error metrics
 * for the prediction. The class only stores these values and computes none of them, so each metric
 * is whatever the caller set, or null if it was never set. Amount-type values use BigDecimal,
 * while ratio metrics use Double.
 */
package kd.tmc.cff.business.service.predictionrecord.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @Description 预测记录明细
 */
public class PredictionRecordDetail implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form stable across compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    // 期间
    private Long period;
    // 科目
    private Long subject;
    // 预测算法
    private String predictalgo;
    // 币种
    private Long currency;
    // 自定义维度成员1
    private Long member1;
    // 自定义维度成员2
    private Long member2;
    // 自定义维度成员3
    private Long member3;
    // 发生额预测值
    private BigDecimal predictionAmount;
    // 实际值
    private BigDecimal amount;
    // 关键信息
    private String keyInfo;
    // 平均绝对误差
    private BigDecimal maeAmount;
    // 平均绝对百分比误差
    private Double mape;
    // 均方根误差
    private BigDecimal rmseAmount;
    // 平均绝对标度误差
    private Double mase;
    // 对称平均绝对百分比误差
    private Double smape;
    // R平方
    private Double r2;

    // 数据排序主键
    private String sortCode;

    // 是否预测值
    private boolean isPredict;


    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getSubject() {
        return subject;
    }

    public void setSubject(Long subject) {
        this.subject = subject;
    }

    public String getPredictalgo() {
        return predictalgo;
    }

    public void setPredictalgo(String predictalgo) {
        this.predictalgo = predictalgo;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getMember1() {
        return member1;
    }

    public void setMember1(Long member1) {
        this.member1 = member1;
    }

    public Long getMember2() {
        return member2;
    }

    public void setMember2(Long member2) {
        this.member2 = member2;
    }

    public Long getMember3() {
        return member3;
    }

    public void setMember3(Long member3) {
        this.member3 = member3;
    }

    /**
     * Holds the predicted amount, while getAmount holds the actual one. Both are null until set.
     */
    public BigDecimal getPredictionAmount() {
        return predictionAmount;
    }

    public void setPredictionAmount(BigDecimal predictionAmount) {
        this.predictionAmount = predictionAmount;
    }

    public String getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(String keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Mean absolute error is kept as a BigDecimal because it is in currency units, like the
     * amounts.
     */
    public BigDecimal getMaeAmount() {
        return maeAmount;
    }

    public void setMaeAmount(BigDecimal maeAmount) {
        this.maeAmount = maeAmount;
    }

    /**
     * Percentage error is stored as a Double, so it may be null, NaN or infinite if the caller
     * sets such a value.
     */
    public Double getMape() {
        return mape;
    }

    public void setMape(Double mape) {
        this.mape = mape;
    }

    public BigDecimal getRmseAmount() {
        return rmseAmount;
    }

    public void setRmseAmount(BigDecimal rmseAmount) {
        this.rmseAmount = rmseAmount;
    }

    public Double getMase() {
        return mase;
    }

    public void setMase(Double mase) {
        this.mase = mase;
    }

    /**
     * The primitive flag defaults to false. An unset line therefore reads as an actual value, not
     * a prediction.
     */
    public boolean isPredict() {
        return isPredict;
    }

    /**
     * The setter is named after the property predict rather than the field isPredict, matching the
     * boolean getter isPredict.
     */
    public void setPredict(boolean predict) {
        isPredict = predict;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * The sort key is a string set by the caller. This class never creates or checks it.
     */
    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public Double getSmape() {
        return smape;
    }

    public void setSmape(Double smape) {
        this.smape = smape;
    }

    /**
     * R squared, like the other Double metrics, stays null until the caller sets it.
     */
    public Double getR2() {
        return r2;
    }

    public void setR2(Double r2) {
        this.r2 = r2;
    }
}
