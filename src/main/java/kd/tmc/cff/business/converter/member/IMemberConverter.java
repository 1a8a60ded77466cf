/*
 * Contract for mapping dimension member records to DimMember objects, either one at a time or as a
 * list of tree roots.
 */
package kd.tmc.cff.business.converter.member;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;

public interface IMemberConverter {

    DimMember convertToMember(DynamicObject memberPO);

    List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList);
}
