/*
 * Maps organization members, adding enable and disable dates and the summary flag to the base
 * fields. createMember supplies the OrgMember that the cast relies on.
 */
package kd.tmc.cff.business.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.OrgMember;

public class OrgMemberConverter extends AbstractMemberConverter {
    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        OrgMember orgMember = (OrgMember) super.convertToMember(memberPO);
        orgMember.setDisableDate(memberPO.getDate("disabledate"));
        orgMember.setEnableDate(memberPO.getDate("enabledate"));
        orgMember.setSum(memberPO.getBoolean("issum"));
        return orgMember;
    }

    @Override
    protected DimMember createMember() {
        return new OrgMember();
    }
}
