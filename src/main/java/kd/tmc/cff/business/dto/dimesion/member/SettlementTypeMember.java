/*
 * Is a settlement-type member that adds nothing and has no create() override, so copy() returns a
 * plain DimMember.
 */
package kd.tmc.cff.business.dto.dimesion.member;

public class SettlementTypeMember extends DimMember {


}
