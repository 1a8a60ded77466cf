/*
 * Maps period members, adding start and end dates, the period type resolved from its number, and
 * the id of the referenced report type to the base fields. The cast to PeriodMember holds because
 * createMember returns one.
 */
package kd.tmc.cff.business.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.common.enums.PeriodType;

public class PeriodMemberConverter extends AbstractMemberConverter {
    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        PeriodMember member = (PeriodMember) super.convertToMember(memberPO);
        member.setStartDate(memberPO.getDate("startdate"));
        member.setEndDate(memberPO.getDate("enddate"));
        member.setPeriodType(PeriodType.getByNumber(memberPO.getString("periodtype")));
        member.setPeriodTypeId(memberPO.getLong("reporttype.id"));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new PeriodMember();
    }
}
