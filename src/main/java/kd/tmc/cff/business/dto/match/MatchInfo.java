/*
 * Collects what matching one bill against a match rule produces: the rule, the bill's business
 * info and the forecast system. It also holds the resolved org, currency, exchange-rate source,
 * subject, report type, period members and optional-dimension values. The collections start empty
 * rather than null. getDimensionByType resolves a main dimension type from the forecast system and
 * caches the lookup on first use, so fundPlanSystem must be set before that call.
 */
package kd.tmc.cff.business.dto.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.common.enums.DimensionType;

import org.apache.commons.collections4.MapUtils;

public class MatchInfo {
    //匹配规则
    private BillMatchRule matchRule;
    //业务信息
    private BillBizInfo billBizInfo;
    //预测体系
    private FundPlanSystem fundPlanSystem;

    //核算组织
    private Long reportOrgId;
    //币别
    private Long currencyId;
    //汇率类型
    private Long currencySourceId;

    //处理后的期间(多个)
    private Set<Long> periodMemIds = new HashSet<>(8);



    //科目
    private Long subjectId;

    //单据上的可选维度
    private List<MatchValue> optionalDimMatchValues = new ArrayList<>(8);
    //报表类型
    private Long reportTypeId;

    private Map<DimensionType, Dimension> dimensionTypeDimensionMap = new HashMap<>(8);

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Several period member ids can apply, so they are kept in a set and duplicates collapse.
     */
    public Set<Long> getPeriodMemIds() {
        return periodMemIds;
    }

    public void setPeriodMemIds(Set<Long> periodMemIds) {
        this.periodMemIds = periodMemIds;
    }

    public List<MatchValue> getOptionalDimMatchValues() {
        return optionalDimMatchValues;
    }

    public void setOptionalDimMatchValues(List<MatchValue> optionalDimMatchValues) {
        this.optionalDimMatchValues = optionalDimMatchValues;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Dimension getDimensionByType(DimensionType dimensionType) {
        // Custom dimension types are refused with UnsupportedOperationException, since the cache
        // holds only main dimensions, one per type.
        if (dimensionType.isCustomDim()) {
            throw new UnsupportedOperationException();
        }
        // The map is built from getMainDimList on the first call and then reused, so a later
        // setFundPlanSystem does not change the answers. If the main list is empty, the map stays
        // empty and is rebuilt on every call. When two main dimensions share a type, the first one
        // wins.
        if (MapUtils.isEmpty(dimensionTypeDimensionMap)) {
            dimensionTypeDimensionMap = fundPlanSystem.getMainDimList().stream()
                    .collect(Collectors.toMap(Dimension::getDimType,
                            Function.identity(), (a, b) -> a));
        }
        // Returns null for a type that has no main dimension in the system.
        return dimensionTypeDimensionMap.get(dimensionType);
    }

    public Long getCurrencySourceId() {
        return currencySourceId;
    }

    public void setCurrencySourceId(Long currencySourceId) {
        this.currencySourceId = currencySourceId;
    }
}
