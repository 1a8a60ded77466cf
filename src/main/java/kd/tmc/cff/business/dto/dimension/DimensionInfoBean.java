/*
 * A dimension-member combination: dimensionIdList[i] holds memberIdList[i] (member ids are Long;
 * a period may hold a date). Used as a map key, so equals and hashCode compare the dimension to
 * member pairs whatever their order.
 */
package kd.tmc.cff.business.dto.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The two lists are parallel, and every mutator below changes both at the same index. The setters
 * replace one side alone, so a caller using them must keep the lengths matched. Changing a bean
 * after it is used as a hash key changes its hashCode.
 */
public class DimensionInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> dimensionIdList = new ArrayList<>();
    /**
     * Element type is Object because a member may be a Long id or a date.
     */
    private List<Object> memberIdList = new ArrayList<>();

    /**
     * Copies the elements into the bean's own lists, so later changes to the argument lists do not
     * affect the bean. The two lengths are not checked.
     */
    public static DimensionInfoBean of(List<Long> dimIds, List<Object> memberIds) {
        DimensionInfoBean bean = new DimensionInfoBean();
        bean.dimensionIdList.addAll(dimIds);
        bean.memberIdList.addAll(memberIds);
        return bean;
    }

    /**
     * Joins the beans in argument order, skipping null ones.
     */
    public static DimensionInfoBean concat(DimensionInfoBean... beans) {
        // Duplicate dimension ids are not merged. Concatenating {1=a} and {1=b} holds dimension 1
        // twice; getMemberByDimensionId(1) then returns a (the first index), while getDimValueMap
        // keeps b, because the later put overwrites.
        DimensionInfoBean result = new DimensionInfoBean();
        for (DimensionInfoBean bean : beans) {
            if (bean != null) {
                result.dimensionIdList.addAll(bean.dimensionIdList);
                result.memberIdList.addAll(bean.memberIdList);
            }
        }
        return result;
    }

    public DimensionInfoBean copy() {
        // Copies the lists but not the member objects they hold.
        return of(dimensionIdList, memberIdList);
    }

    /**
     * Appends the pair only when the dimension is absent; replaceValueIfContains replaces a member.
     */
    public void addDimensionInfo(Long dimId, Object memberId) {
        // contains uses Long.equals, so boxed ids match by value. A present dimension is left
        // unchanged, not replaced.
        if (!dimensionIdList.contains(dimId)) {
            dimensionIdList.add(dimId);
            memberIdList.add(memberId);
        }
    }

    public void replaceValueIfContains(Long dimId, Object memberId) {
        // Only the first occurrence of the dimension is replaced; an absent dimension is ignored.
        int index = dimensionIdList.indexOf(dimId);
        if (index >= 0) {
            memberIdList.set(index, memberId);
        }
    }

    public void removeDimensionInfo(Long dimId) {
        int index = dimensionIdList.indexOf(dimId);
        if (index >= 0) {
            // index is an int, so this removes by position rather than calling remove(Object) with
            // the Long.
            dimensionIdList.remove(index);
            // Removing at the same position keeps the two lists aligned.
            memberIdList.remove(index);
        }
    }

    public Object getMemberByDimensionId(Long dimId) {
        int index = dimensionIdList.indexOf(dimId);
        // Returns null both for an absent dimension and for a dimension stored with a null member.
        return index < 0 ? null : memberIdList.get(index);
    }

    public boolean containsMemberId(Object memberId) {
        // Uses equals, so Long 5 does not match Integer 5 or a date.
        return memberIdList.contains(memberId);
    }

    /**
     * A new map of dimension id to member, in list order.
     */
    public Map<Long, Object> getDimValueMap() {
        // Needs memberIdList to be at least as long as dimensionIdList, or get(i) throws; extra
        // members are ignored.
        Map<Long, Object> map = new LinkedHashMap<>(dimensionIdList.size() * 2);
        for (int i = 0; i < dimensionIdList.size(); i++) {
            map.put(dimensionIdList.get(i), memberIdList.get(i));
        }
        return map;
    }

    public List<Long> getDimensionIdList() {
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public List<Object> getMemberIdList() {
        return memberIdList;
    }

    public void setMemberIdList(List<Object> memberIdList) {
        this.memberIdList = memberIdList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimensionInfoBean)) {
            return false;
        }
        // Comparing maps makes equality independent of order: [1, 2] with [a, b] equals [2, 1]
        // with [b, a]. A new map is built for both sides on every comparison.
        return getDimValueMap().equals(((DimensionInfoBean) o).getDimValueMap());
    }

    @Override
    public int hashCode() {
        // Uses the same map as equals, so the two stay consistent. A map's hash sums its entry
        // hashes, which makes it independent of order too.
        return getDimValueMap().hashCode();
    }

    @Override
    public String toString() {
        // For example, dimension 1 with member 100 and dimension 2 with member 200 print as
        // DimensionInfoBean{1=100, 2=200}.
        return "DimensionInfoBean" + getDimValueMap();
    }
}
