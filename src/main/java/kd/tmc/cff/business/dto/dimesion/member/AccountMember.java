/*
 * Describes an account member of a dimension. It adds cash-flow settings to the base member: flow
 * type, period direction, a linked account, input type, formula, cash-flow attribute and a flag
 * for automatic plan amounts. Its create() override makes the inherited copy() return an
 * AccountMember. That copy sets only the base DimMember fields, so these added fields stay at
 * their defaults.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.util.Objects;

import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.ReportInputType;

public class AccountMember extends DimMember {

    private static final long serialVersionUID = 1L;
    private FlowType flowType;
    private PeriodDirection periodDirection;
    /**
     * Points to another AccountMember object rather than holding an id, so the two members share
     * state.
     */
    private AccountMember associateAccount;
    private ReportInputType inputType;
    private String formula;
    private CashFlowAttrEnum cashFlowAttr;
    private boolean planAmtAuto;// 计划数自动取数


    public CashFlowAttrEnum getCashFlowAttr() {
        return cashFlowAttr;
    }

    public void setCashFlowAttr(CashFlowAttrEnum cashFlowAttr) {
        this.cashFlowAttr = cashFlowAttr;
    }

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }

    public AccountMember getAssociateAccount() {
        return associateAccount;
    }

    public void setAssociateAccount(AccountMember associateAccount) {
        this.associateAccount = associateAccount;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * Gives true exactly when a period direction has been set, whatever its value.
     */
    public boolean isPeriodAccount() {
        return Objects.nonNull(periodDirection);
    }

    public boolean isPlanAmtAuto() {
        return planAmtAuto;
    }

    public void setPlanAmtAuto(boolean planAmtAuto) {
        this.planAmtAuto = planAmtAuto;
    }

    /**
     * Lets DimMember.copy() build an AccountMember instead of a plain DimMember.
     */
    @Override
    protected DimMember create() {
        return new AccountMember();
    }

}
