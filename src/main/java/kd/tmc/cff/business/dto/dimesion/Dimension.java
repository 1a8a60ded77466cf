/*
 * Holds one dimension's settings and its tree of members, and answers lookups over that tree. The
 * top-level members sit in memberList, and each one reaches its descendants through
 * DimMember.getAllChildMember, so the whole-tree lookups first flatten the tree and then filter
 * the result. The typed overloads cast each member with the given Class, so a member of another
 * subtype throws ClassCastException. copy() carries the scalar settings but gives the copy an
 * empty member list.
 */
package kd.tmc.cff.business.dto.dimesion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.DetailDimType;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MemberType;
import kd.tmc.fbp.common.util.EmptyUtil;

public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id; //维度ID
    private String name;//维度名称
    private String cffName;//一般参数维度名称
    private String number;//维度编码
    private Long systemId;//系统默认ID
    private DimensionType dimType;//维度类型
    private DetailDimType detailDimType; //明细维度类型
    private MemberType memberType;//成员类型
    private List<DimMember> memberList;//成员列表
    private List<String> memberValList;//值成员
    private boolean mustInput;//是否必录
    private boolean visible;//是否可见
    private String baseDataType;//基础数据
    private String dimensionRel;//维度联动

    private String shrekKey;

    /**
     * Searches the flattened tree, so it finds a member at any depth and returns the first match
     * in pre-order. If no member matches, it returns null, because the cast lets null pass. A null
     * dimId throws NullPointerException.
     */
    public <T extends DimMember> T getDimMemberByDimId(Class<T> dimClz, Long dimId) {
        return dimClz.cast(getAllDimMemberList()
                .stream()
                .filter(o -> dimId.equals(o.getId()))
                .findFirst()
                .orElse(null)
        );
    }

    /**
     * Reads only the top-level members, not their descendants. A null or empty memberList gives a
     * new empty list, and so does getMemberSourceIds below.
     */
    public List<Long> getDimMemberIds() {
        if (EmptyUtil.isEmpty(this.memberList)){
            return  new ArrayList<>(0);
        }
        return memberList.stream().map(DimMember::getId).collect(Collectors.toList());
    }

    public List<Long> getMemberSourceIds() {
        if (EmptyUtil.isEmpty(this.memberList)){
            return  new ArrayList<>(0);
        }
        return memberList.stream().map(DimMember::getSourceId).collect(Collectors.toList());
    }

    /**
     * Casts only the top-level members. Any member whose runtime type is not T throws
     * ClassCastException.
     */
    public <T extends DimMember> List<T> getMemberList(Class<T> dimClz) {
        if (EmptyUtil.isEmpty(this.memberList)){
            return  new ArrayList<>(0);
        }
        return memberList.stream().map(dimClz::cast).collect(Collectors.toList());
    }

    /**
     * 获取维度下的所有层级成员信息，包含父子成员
     */
    public List<DimMember> getAllDimMemberList() {
        // Puts each top-level member before all of its descendants, in pre-order. Example: members
        // A (with children A1, which has A1a, and A2) and B give A, A1, A1a, A2, B. Descent stops
        // at members flagged as leaf, even if they hold children.
        List<DimMember> allDimMemberList = new ArrayList<>();
        if (EmptyUtil.isEmpty(memberList)) {
            return allDimMemberList;
        }
        for (DimMember dimMember : memberList) {
            allDimMemberList.add(dimMember);
            allDimMemberList.addAll(dimMember.getAllChildMember());
        }
        return allDimMemberList;
    }

    /**
     * Gives the same order as the untyped version, with every element cast to T. A member of
     * another subtype anywhere in the tree throws ClassCastException.
     */
    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> tClass) {
        List<T> allDimMemberList = new ArrayList<>(16);
        if (EmptyUtil.isEmpty(memberList)) {
            return allDimMemberList;
        }

        for (DimMember dimMember : memberList) {
            allDimMemberList.add(tClass.cast(dimMember));
            List<DimMember> allChildMember = dimMember.getAllChildMember();
            // getAllChildMember never returns null, so this only skips members that have no
            // descendants.
            if (CollectionUtils.isEmpty(allChildMember)){
                continue;
            }

            List<T> castList = allChildMember.stream().map(tClass::cast).collect(Collectors.toList());
            allDimMemberList.addAll(castList);
        }
        return allDimMemberList;
    }

    /**
     * Compares ids with compareTo, which for Long matches by value, so two separately boxed equal
     * ids still match. A null memberId, or a member with a null id, throws NullPointerException.
     * When ids repeat, the earliest one in pre-order wins.
     */
    public DimMember getDimMemberById(Long memberId) {
        List<DimMember> allDimMemberList = getAllDimMemberList();

        if (EmptyUtil.isEmpty(allDimMemberList)) {
            return null;
        }
        return allDimMemberList
                .stream()
                .filter(Objects::nonNull)
                .filter(member -> member.getId().compareTo(memberId) == 0)
                .findFirst()
                .orElseGet(() -> null);
    }

    /**
     * Returns null when no member is found and casts only a hit, so a missing id never turns into
     * a ClassCastException.
     */
    public <T extends DimMember> T getDimMemberById(Long memberId, Class<T> dimClz) {
        DimMember dimMemberById = getDimMemberById(memberId);

        if (Objects.isNull(dimMemberById)) {
            return null;
        }
        return dimClz.cast(dimMemberById);
    }


    /**
     * 是否固定维度
     */
    public boolean isFixedDim() {
        // Only ORG, CURRENCY, PERIOD and SUBJECTS count as fixed, and a null dimType gives false.
        if (DimensionType.ORG == dimType || DimensionType.CURRENCY == dimType
                || DimensionType.PERIOD == dimType || DimensionType.SUBJECTS == dimType) {
            return true;
        }
        return false;
    }

    public String getCffName() {
        return cffName;
    }

    public void setCffName(String cffName) {
        this.cffName = cffName;
    }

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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<DimMember> memberList) {
        this.memberList = memberList;
    }

    public List<String> getMemberValList() {
        return memberValList;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public String getDimensionRel() {
        return dimensionRel;
    }

    public void setDimensionRel(String dimensionRel) {
        this.dimensionRel = dimensionRel;
    }

    /**
     * The copy gets a new, empty member list rather than the members. cffName, memberValList and
     * dimensionRel are not set on it, so they stay null.
     */
    public Dimension copy() {
        Dimension dimension = new Dimension();
        dimension.setId(this.id);
        dimension.setShrekKey(this.shrekKey);
        dimension.setMemberList(new ArrayList<>(2));
        dimension.setDimType(getDimType());
        dimension.setDetailDimType(this.detailDimType);
        dimension.setNumber(this.number);
        dimension.setMemberType(this.memberType);
        dimension.setMustInput(this.mustInput);
        dimension.setName(this.name);
        dimension.setSystemId(this.systemId);
        dimension.setVisible(this.visible);
        dimension.setBaseDataType(this.baseDataType);
        return dimension;
    }

    @Override
    public String toString() {
        // Prints each enum by its getNumber() value, and prints an empty string when the enum is
        // null.
        return "Dimension{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", systemId=" + systemId +
                ", dimType=" + (Objects.isNull(dimType) ? "" : dimType.getNumber()) +
                ", detailDimType=" + (Objects.isNull(detailDimType) ? "" : detailDimType.getNumber()) +
                ", mustInput=" + mustInput +
                ", visible=" + visible +
                '}';
    }
}
