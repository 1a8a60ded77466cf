/*
 * Maps currency members with only the base fields, producing CurrencyMember instances so the type
 * can be told apart.
 */
package kd.tmc.cff.business.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimesion.member.CurrencyMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;

public class CurrencyMemberConverter extends AbstractMemberConverter{

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        // The cast only narrows the type; no currency-specific fields are read.
        return (CurrencyMember) super.convertToMember(memberPO);
    }

    @Override
    protected DimMember createMember() {
        return new CurrencyMember();
    }
}
