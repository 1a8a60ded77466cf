/*
 * Finds the period members that lie a given number of steps before or after a starting member in a
 * fund plan system's period dimension. From every member of that dimension it gathers the children
 * that share the start member's period type and type id, adding year-week children when the type
 * is month-week. It keeps the enabled ones that start at or after the start (forward) or at or
 * before it (backward), sorts them by start date in that direction and takes at most |number| of
 * them. When the start member is one of those enabled children it comes first, so the id helpers
 * widen the count by one to step past it.
 */
package kd.tmc.cff.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 时间维度工具类
 */
public class PeriodHelper {


    /**
     * Asks for two members going backward: index 0 is normally the start itself and index 1 the
     * member just before it. For example, start 9 July gives [9 July, 8 July] and returns 8 July's
     * id. It returns 0 when fewer than two members come back.
     */
    public static Long getLastPeriodId(FundPlanSystem system, Long beginMemberId) {

        List<Long> periodScopeByNum = getPeriodScopeByNum(system, beginMemberId, -2);
        return EmptyUtil.isNoEmpty(periodScopeByNum) && periodScopeByNum.size() > 1 ? periodScopeByNum.get(1) : 0L;
    }

    /**
     * 根据时点区间范围值，获取指定时点成员id，找不到时返回0
     *
     * @param system       体系
     * @param beginMemberId 起始期间成员
     * @param number       时间跨度数值，如：7月9号，1=7月10号，-1=7月8号，0：返回0
     */
    public static Long getPointPeriodId(FundPlanSystem system, Long beginMemberId, Integer number) {

        // The count moves one step away from zero so that the list holds the start plus |number|
        // more. For example, 1 becomes 2, giving [9 July, 10 July], and -1 becomes -2, giving [9
        // July, 8 July]. A number of 0 stays 0, the limit of 0 yields an empty list, and the
        // result is 0.
        if (number > 0) {
            number = number + 1;
        } else if (number < 0) {
            number = number - 1;
        }

        List<Long> periodScopeByNum = getPeriodScopeByNum(system, beginMemberId, number);
        // The last element is the member farthest from the start in the chosen direction.
        return periodScopeByNum.isEmpty() ? 0L : periodScopeByNum.get(periodScopeByNum.size() - 1);
    }

    /**
     * 根据时点区间范围值，获取所有支持的时点成员id集合
     *
     * @param system        体系
     * @param beginMemberId 起始期间成员
     * @param number        时间跨度数值，如：负数，历史得往后推，正数：未来得往前推
     */
    public static List<Long> getPeriodScopeByNum(FundPlanSystem system, Long beginMemberId, Integer number) {
        // When the system has no period dimension, the member lookup below receives an empty
        // dimension and returns an empty list rather than failing.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodScopeMemberByNum = getPeriodScopeMemberByNum(periodDim, beginMemberId, number);
        return periodScopeMemberByNum.stream().map(DimMember::getId).collect(Collectors.toList());
    }

    /**
     * 根据时点区间范围值，获取所有支持的时点成员集合
     *
     * @param periodDim    期间维度
     * @param beginMemberId 起始期间成员
     * @param number       时间跨度数值，如：负数，历史得往后推，正数：未来得往前推
     */
    public static List<PeriodMember> getPeriodScopeMemberByNum(Dimension periodDim, Long beginMemberId, Integer number) {


        if (EmptyUtil.isEmpty(periodDim)) {
            return new ArrayList<>(0);
        }

        List<PeriodMember> periodList = periodDim.getAllDimMemberList(PeriodMember.class);
        if (periodList.isEmpty()) {
            return new ArrayList<>(0);
        }
        //1、获取起始期间成员
        PeriodMember beginMember = periodList.stream().filter(i -> Objects.equals(i.getId(), beginMemberId)).findFirst().orElse(null);

        if (EmptyUtil.isEmpty(beginMember)) {
            return new ArrayList<>(0);
        }

        // The start member's period type and type id decide which children are gathered from every
        // member of the dimension.
        PeriodType periodType = beginMember.getPeriodType();
        Long periodTypeId = beginMember.getPeriodTypeId();
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember:periodList) {
             reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, periodTypeId));
             if (PeriodType.MONTH_WEEK == periodType) {
                 reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, periodTypeId));
             }
        }
        // Zero counts as forward, which gives ascending order, and the limit of 0 then returns
        // nothing.
        boolean isNegative = number < 0;
        Comparator<PeriodMember> comparator = isNegative ? Comparator.comparing(PeriodMember::getStartDate).reversed() :
                Comparator.comparing(PeriodMember::getStartDate);

        //从起始成员开始，按开始日期向前或向后取指定数量的成员
        return reportPeriodMemList.stream()
                .filter(o -> shouldIncludePeriodMember(o, beginMember, isNegative)).sorted(comparator)
                .distinct()
                .limit(Math.abs(number))
                .collect(Collectors.toList());
    }


    /**
     * 是否应该被包含在返回数据中
     */
    private static boolean shouldIncludePeriodMember(PeriodMember o, PeriodMember startMember, boolean isNegative) {

        // A null start member excludes everything, although the caller has already returned early
        // in that case.
        if (EmptyUtil.isNoEmpty(startMember)) {
            if (isNegative) {
                // Both comparisons are inclusive, so a member with the same start date as the
                // start member is kept. Disabled members are always dropped.
                return o.getStartDate().compareTo(startMember.getStartDate()) <= 0 && o.isEnable();
            } else {
                return o.getStartDate().compareTo(startMember.getStartDate()) >= 0 && o.isEnable();
            }
        }
        return false;
    }

    /**
     * Returns every sibling-type member gathered exactly as in getPeriodScopeMemberByNum, with no
     * direction filter, sorting, de-duplication or enabled check. It assumes the system has a
     * period dimension and that pointMemberId resolves to a member in it.
     */
    public static List<PeriodMember> getPeriodListByPointMember(FundPlanSystem system, Long pointMemberId) {

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        //1、获取起始期间成员
        PeriodMember beginPeriodMem = periodDim.getDimMemberById(pointMemberId, PeriodMember.class);
        List<PeriodMember> periodList = periodDim.getAllDimMemberList(PeriodMember.class);

        PeriodType periodType = beginPeriodMem.getPeriodType();
        Long periodTypeId = beginPeriodMem.getPeriodTypeId();
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember:periodList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, periodTypeId));
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, periodTypeId));
            }
        }

        return reportPeriodMemList;
    }
}
