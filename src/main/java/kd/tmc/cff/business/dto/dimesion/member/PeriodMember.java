/*
 * Is a period member that carries a period type, a period type id and a start and end date. It can
 * search its own subtree for the periods that match both a type and a type id.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.cff.common.enums.PeriodType;

public class PeriodMember extends DimMember {

    private Long periodTypeId;
    private Date startDate;
    private Date endDate;
    private PeriodType periodType;

    /**
     * The cast works because create() returns a PeriodMember. Unlike the base copy, the new
     * children list holds the same child objects as the original, so changes to those children
     * show in both copies.
     */
    @Override
    public PeriodMember copy() {
        PeriodMember newMember = (PeriodMember)super.copy();
        newMember.setPeriodType(this.getPeriodType());
        newMember.setStartDate(this.getStartDate());
        newMember.setEndDate(this.getEndDate());
        newMember.setPeriodTypeId(this.getPeriodTypeId());
        newMember.setChildren(new ArrayList<>(this.getChildren()));
        return newMember;
    }

    /**
     * For YEAR, the search begins with this member itself; for any other type it begins with the
     * children only. So this member is a candidate only when YEAR is asked for, whatever its own
     * type.
     */
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId) {
        List<PeriodMember> targetList = new ArrayList<>(10);
        List<DimMember> children;
        if (periodType == PeriodType.YEAR) {
            children = new ArrayList<>(1);
            children.add(this);
        } else {
            children = getChildren();
        }
        getChildMember(targetList, children, periodType, periodTypeId);
        return targetList;
    }

    public List<PeriodMember> getAllMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId){
        List<PeriodMember> targetList = new ArrayList<>(10);
        List<DimMember> children;
        // Starts with this member itself only when both its type and its type id match. Otherwise
        // it searches the children. A null periodTypeId on this member throws
        // NullPointerException.
        if (this.getPeriodType() == periodType && this.getPeriodTypeId().equals(periodTypeId)) {
            children = new ArrayList<>(1);
            children.add(this);
        } else {
            children = getChildren();
        }
        getChildMember(targetList, children, periodType, periodTypeId);
        return targetList;
    }

    /**
     * A member whose type differs from the one asked for is descended into. A member of the right
     * type is a stopping point: it is added if its id matches, and its children are never
     * searched. Example: year → quarters → months, asked for MONTH with id X, skips the quarters
     * and collects the months whose id equals X. Every member in the tree must be a PeriodMember,
     * or the cast fails.
     */
    private void getChildMember(List<PeriodMember> targetList, List<DimMember> memberList, PeriodType periodType, Long periodTypeId) {
        if (memberList == null || memberList.size() == 0) {
            return;
        }
        for (DimMember member : memberList) {
            PeriodMember periodMember = (PeriodMember) member;
            if (periodMember.getPeriodType() != periodType) {
                getChildMember(targetList, member.getChildren(), periodType, periodTypeId);
            } else {
                if (periodMember.getPeriodTypeId().equals(periodTypeId)) {
                    targetList.add(periodMember);
                }
            }
        }
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    /**
     * Gives DimMember.copy() a PeriodMember to fill in, which the override above depends on.
     */
    @Override
    protected DimMember create() {
        return new PeriodMember();
    }

}
