/*
 * Maps account members. After the base fields it adds flow type, cash flow attribute, input type,
 * period direction, an optional formula and the plan-amount-auto flag. When the record links to
 * another subject, that subject is converted and attached as the associated account.
 */
package kd.tmc.cff.business.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.ReportInputType;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AccountMemberConverter extends AbstractMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        AccountMember member = (AccountMember) super.convertToMember(memberPO);
        member.setFlowType(FlowType.getByNumber(memberPO.getString("flow")));
        member.setCashFlowAttr((CashFlowAttrEnum) ITypeEnum.getByNumber(memberPO.getString("cashflowattr"), CashFlowAttrEnum.class));
        Object linkSubjectObj = memberPO.get("linksubject");
        // Only a loaded data object is converted; any other value leaves the associated account
        // unset.
        if(EmptyUtil.isNoEmpty(linkSubjectObj) && linkSubjectObj instanceof DynamicObject){
            DynamicObject linkSubject = (DynamicObject)linkSubjectObj;
            //若成员的链接科目存在，则将其转换为关联科目，并带上链接科目的planamtauto字段
            AccountMember linkSubjectMember = (AccountMember) super.convertToMember(linkSubject);
            linkSubjectMember.setPlanAmtAuto(linkSubject.getBoolean("planamtauto"));
            member.setAssociateAccount(linkSubjectMember);
        }
        member.setInputType(ReportInputType.getByNumber(memberPO.getString("ways")));
        // Not every loaded record carries the formula tag property; without it the formula stays
        // unset instead of a missing property being read.
        if (memberPO.containsProperty("formulavalue_tag")) {
            member.setFormula(memberPO.getString("formulavalue_tag"));
        }
        member.setPeriodDirection((PeriodDirection) ITypeEnum.getByNumber(memberPO.getString("beginorendmark"), PeriodDirection.class));
        member.setPlanAmtAuto(memberPO.getBoolean("planamtauto"));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new AccountMember();
    }
}
