/*
 * Fallback converter building plain DimMember objects with only the base fields.
 */
package kd.tmc.cff.business.converter.member;

import kd.tmc.cff.business.dto.dimesion.member.DimMember;

public class DefaultMemberConverter extends AbstractMemberConverter{
    @Override
    protected DimMember createMember() {
        return new DimMember();
    }
}
