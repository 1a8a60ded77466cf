/*
 * Carries one opening-balance amount for cash-flow forecasting. It records the forecast models and
 * opening-value rule it belongs to, the balance and forecast end dates, the organisation, the
 * currencies, the budget subject and three custom dimension members. It also holds the amount
 * itself, the source bill numbers, the bill status and the period scope ids. It is a plain
 * serializable bean, and OpeningAmountMergeDTO wraps one of these together with the grouping key
 * used to merge amounts.
 */
package kd.tmc.cff.business.dto.opening;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class OpeningAmountDTO implements Serializable {

	/**
	 * Fixed so that serialized instances stay compatible across compatible field changes; changing
	 * it makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = -7210264138342781086L;

	/**
     * 主键id
     */
    private Long id;

    /**
     * 预测模型id
     */
    private List<Long> predictModelId;

    /**
     * 期初取值规则id
     */
    private Long openingValueRuleId;

    /**
     * 期初日期
     */
    private Date balanceDate;

	/**
	 * 预测结束日期
	 */
	private Date endDate;

    /**
     * 组织
     */
    private Long orgId;

    /**
     * 本位币
     */
    private Long currencyMemId;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * 预算科目
     */
    private Long subjectId;

    /**
     * 自定义维度1
     */
    private Long customMember1;

    /**
     * 自定义维度2
     */
    private Long customMember2;

    /**
     * 自定义维度3
     */
    private Long customMember3;

    /**
     * 期初通知金额
     */
    private BigDecimal predictionAmount;

    /**
     * 来源单据编号
     */
    private List<String> sourceBillNo;

    /**
     * 单据状态
     */
    private String billStatus;

    /**
     * 周期范围
     */
    private List<Long> periodScopeList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Despite the singular name, this holds a list of model ids; both null and an empty list are
     * possible, and nothing here tells them apart.
     */
    public List<Long> getPredictModelId() {
        return predictModelId;
    }

    public void setPredictModelId(List<Long> predictModelId) {
        this.predictModelId = predictModelId;
    }

    public Long getOpeningValueRuleId() {
        return openingValueRuleId;
    }

    public void setOpeningValueRuleId(Long openingValueRuleId) {
        this.openingValueRuleId = openingValueRuleId;
    }

    public Date getBalanceDate() {
        return balanceDate;
    }

    public void setBalanceDate(Date balanceDate) {
        this.balanceDate = balanceDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * currencyMemId (base currency) and currencyId are separate fields, and setting one never
     * changes the other.
     */
    public Long getCurrencyMemId() {
        return currencyMemId;
    }

    public void setCurrencyMemId(Long currencyMemId) {
        this.currencyMemId = currencyMemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getCustomMember1() {
        return customMember1;
    }

    public void setCustomMember1(Long customMember1) {
        this.customMember1 = customMember1;
    }

    public Long getCustomMember2() {
        return customMember2;
    }

    public void setCustomMember2(Long customMember2) {
        this.customMember2 = customMember2;
    }

    public Long getCustomMember3() {
        return customMember3;
    }

    public void setCustomMember3(Long customMember3) {
        this.customMember3 = customMember3;
    }

    /**
     * BigDecimal keeps the amount exact; null means the amount is not set, not that it is zero.
     */
    public BigDecimal getPredictionAmount() {
        return predictionAmount;
    }

    public void setPredictionAmount(BigDecimal predictionAmount) {
        this.predictionAmount = predictionAmount;
    }

    /**
     * A list, so one amount can reference several source bill numbers.
     */
    public List<String> getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(List<String> sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /**
     * Period scope ids are stored as given, without copying or sorting.
     */
    public List<Long> getPeriodScopeList() {
        return periodScopeList;
    }

    public void setPeriodScopeList(List<Long> periodScopeList) {
        this.periodScopeList = periodScopeList;
    }

	/**
	 * endDate is kept separate from balanceDate, and nothing here checks that it falls after it.
	 */
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Override
    public String toString() {
        // Leaves out id, endDate, billStatus and periodScopeList, so two objects that differ only
        // in those fields print the same. Date fields print through Date.toString in the default
        // time zone.
        return "OpeningAmountDTO{" +
                "predictModelId=" + predictModelId +
                ", openingValueRuleId=" + openingValueRuleId +
                ", balanceDate=" + balanceDate +
                ", orgId=" + orgId +
                ", currencyMemId=" + currencyMemId +
                ", currencyId=" + currencyId +
                ", subjectId=" + subjectId +
                ", customMember1=" + customMember1 +
                ", customMember2=" + customMember2 +
                ", customMember3=" + customMember3 +
                ", predictionAmount=" + predictionAmount +
                ", sourceBillNo=" + sourceBillNo +
                '}';
    }
}
