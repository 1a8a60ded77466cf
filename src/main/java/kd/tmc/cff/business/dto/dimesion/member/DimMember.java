/*
 * Is one node in a dimension's member tree, with links to its children and its parent plus the
 * member's identifying data. getAllChildMember walks down the tree, stopping at leaf-flagged
 * nodes, and getAllParentMember walks up through the parent links. copy() builds the new object
 * through the overridable create() factory, so each subclass gets back its own type, but only the
 * fields declared here are copied.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.cff.common.enums.MemberType;

/**
 * 明细维度mojo
 */
public class DimMember implements Serializable {

    private Long id;
    private String name;
    private String number;
    private String longNumber;
    private MemberType memberType;


    /**
     * Collects every descendant but not this member itself, in pre-order: a child comes first,
     * then that child's whole subtree, then the next child.
     */
    public List<DimMember> getAllChildMember() {
        List<DimMember> allMemberList = new ArrayList<>();
        getChildMember(this, allMemberList);
        return allMemberList;
    }

    private void getChildMember(DimMember member, List<DimMember> outMemberList) {
        // The starting node is passed in as well, and this check keeps it out of the result.
        if (member != this) {
            outMemberList.add(member);
        }
        // A member flagged as leaf ends the descent even if its children list is not empty, and a
        // null children list (possible through setChildren) is treated as having no children.
        if (member.isLeaf || member.getChildren() == null) {
            return;
        }

        for (DimMember child : member.getChildren()) {
            getChildMember(child, outMemberList);
        }

    }

    /**
     * Lists ancestors from the nearest up to the root. Example: for C under B under A, the result
     * is [B, A]. The walk uses the parent reference, not parentId, and it ends only at a member
     * whose parent is null.
     */
    public List<DimMember> getAllParentMember() {
        List<DimMember> result = new ArrayList<>(16);
        getParentMember(this, result);
        return result;
    }

    private void getParentMember(DimMember member, List<DimMember> outMemberList) {
        DimMember parent = member.getParent();
        if (parent == null) {
            return;
        }
        outMemberList.add(parent);

        getParentMember(parent, outMemberList);
    }

    /**
     * Starts as an empty mutable list, so a new member can have children added without calling
     * setChildren first.
     */
    private List<DimMember> children = new ArrayList<>();
    /**
     * parent and parentId are set separately, and neither setter updates the other, so the two can
     * disagree. The upward walk reads only parent.
     */
    private DimMember parent;
    private Long parentId;
    private int level;          //层级
    private boolean isLeaf;     //是否叶子节点
    private boolean enable;     //是否启用
    private Long sourceId;      //成员实体主表的主键
    private Long dimensionId;   //所属维度主键
    private String sortCode;    //排序码

    private String shrekKey;
    private String sumType;   //合计方式


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getChildren() {
        return children;
    }

    public void setChildren(List<DimMember> children) {
        this.children = children;
    }

    public DimMember getParent() {
        return parent;
    }

    public void setParent(DimMember parent) {
        this.parent = parent;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    @Override
    public String toString() {
        return "DimMember{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", longNumber='" + longNumber + '\'' +
                ", memberType=" + memberType +
                ", parentId=" + parentId +
                ", level=" + level +
                ", isLeaf=" + isLeaf +
                ", enable=" + enable +
                ", sourceId=" + sourceId +
                "}";
    }


    /**
     * Makes a shallow copy with a new, empty children list. The copy still points to the
     * original's parent, so it is cut off from the children but not from the tree above. Fields
     * added by a subclass are not copied here.
     */
    public DimMember copy() {
        DimMember dimMember = create();
        dimMember.setEnable(this.enable);
        dimMember.setId(this.id);
        dimMember.setNumber(this.number);
        dimMember.setName(this.name);
        dimMember.setLongNumber(this.longNumber);
        dimMember.setSourceId(this.sourceId);
        dimMember.setDimensionId(this.dimensionId);
        dimMember.setChildren(new ArrayList<>(1));
        dimMember.setShrekKey(this.shrekKey);
        dimMember.setSumType(this.sumType);
        dimMember.setMemberType(this.memberType);
        dimMember.setParentId(this.parentId);
        dimMember.setParent(this.parent);
        dimMember.setLevel(this.level);
        dimMember.setLeaf(this.isLeaf);
        dimMember.setLeaf(this.isLeaf);
        dimMember.setSortCode(this.sortCode);
        return dimMember;
    }

    /**
     * Is the factory that copy() relies on, and subclasses override it to return their own type. A
     * subclass that does not override it is copied as a plain DimMember.
     */
    protected DimMember create() {
        return new DimMember();
    }
}
