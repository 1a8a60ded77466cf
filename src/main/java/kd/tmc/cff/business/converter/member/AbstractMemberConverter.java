/*
 * Maps dimension member records to DimMember objects as a template. createMember supplies the
 * concrete subtype. convertToMember fills the shared fields, and subclasses override it to call
 * super, cast, and add their own fields. convertToMemberTree converts a flat list, then links
 * children to parents by id, starting from the level-1 members.
 */
package kd.tmc.cff.business.converter.member;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.MemberType;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract  class  AbstractMemberConverter implements IMemberConverter{

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        DimMember member = createMember();
        member.setId(memberPO.getLong("id"));
        member.setParentId(memberPO.getLong("parent.id"));
        member.setName(memberPO.getString("name"));
        member.setNumber(memberPO.getString("number"));
        member.setLongNumber(memberPO.getString("longnumber"));
        String sortCode = memberPO.getString("sortcode");
        // A blank sort code falls back to the long number, so every member still gets a sort key.
        member.setSortCode(EmptyUtil.isNoEmpty(sortCode) ? sortCode : memberPO.getString("longnumber"));
        member.setMemberType(MemberType.DIM_MEMBER);
        member.setEnable(memberPO.getBoolean("enable"));
        member.setLevel(memberPO.getInt("level"));
        member.setLeaf(memberPO.getBoolean("isleaf"));
        member.setSourceId(memberPO.getLong("sourceid"));
        member.setDimensionId(memberPO.getLong("dimension.id"));
        member.setShrekKey(memberPO.getString("shrekdatakey"));
        member.setSumType(memberPO.getString("sumtype"));
        return member;
    }

    @Override
    public List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList) {
        List<DimMember> memberList = new ArrayList<>(memberPOList.size());
        for(DynamicObject memberPO : memberPOList){
            DimMember memberInfo = convertToMember(memberPO);
            memberList.add(memberInfo);
        }
        // Only level-1 members become roots, and a member whose parent chain never reaches one is
        // converted but not returned. Example: members at levels 1, 2 and 3, each pointing to the
        // one above, give one root with one child and one grandchild.
        List<DimMember> firstLevelMemberList = memberList.stream().filter(o -> o.getLevel() == 1).collect(Collectors
                .toList());
        for(DimMember firstLevelMem : firstLevelMemberList){
            generateMemTree(firstLevelMem, memberList);
        }
        return firstLevelMemberList;
    }

    /**
     * Attaches every member whose parent id matches, then recurses into the non-leaf children.
     * Each call scans the whole list, so cost grows with list size times node count. A member
     * flagged as leaf gets no children even if other members point to it.
     */
    private void generateMemTree(DimMember parent, List<DimMember> memList){
        if(parent.isLeaf()){
            return;
        }
        Long parentId = parent.getId();
        for(DimMember member : memList){
            // equals compares the id values rather than boxed Long references.
            if(parentId.equals(member.getParentId())) {
                member.setParent(parent);
                parent.getChildren().add(member);
                if (!member.isLeaf()){
                    generateMemTree(member, memList);
                }
            }
        }
    }

    /**
     * Must return a new instance of the exact subtype that the subclass's convertToMember casts
     * to.
     */
    protected abstract DimMember createMember();
}
