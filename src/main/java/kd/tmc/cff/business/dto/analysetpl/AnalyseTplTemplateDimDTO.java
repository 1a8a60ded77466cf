/*
 * Carries one dimension of an analysis template: which cff dimension it is, where it sits (page,
 * row or column), its level, whether it has a subtotal or acts as a filter, and which member ids
 * limit or preselect it. AnalyseTplTemplateDTO fills every field except detailDimType when it
 * converts a scheme.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DetailDimTypeEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionMemberScopeEnum;

public class AnalyseTplTemplateDimDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    // 分录id
    private Long id;

    private Long dimensionId;

    private String dimensionName;
    // 合计
    private boolean includeSum;

    private boolean visible;
    // 成员范围
    private List<Long> memberScope;
    // 位置
    private DimLocationEnum location;
    // 维度枚举
    private CffDimensionEnum dimType;
    // 明细维度枚举
    private DetailDimTypeEnum detailDimType;
    // 范围类型
    private DimensionMemberScopeEnum scopeType;

    /**
     * Page dimensions use 0, row and column dimensions the level of their entry, and the metric
     * dimension one more than the highest column level.
     */
    private int level;

    /**
     * Always true for page dimensions and always false for the metric dimension; row and column
     * dimensions take it from their entry.
     */
    private boolean filterDim;

    /**
     * Member ids preselected as filter values, kept in the order of their source collection.
     */
    private List<Long> defaultFilter;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public boolean isIncludeSum() {
        return includeSum;
    }

    public void setIncludeSum(boolean includeSum) {
        this.includeSum = includeSum;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<Long> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope;
    }

    public DimLocationEnum getLocation() {
        return location;
    }

    public void setLocation(DimLocationEnum location) {
        this.location = location;
    }

    public CffDimensionEnum getDimType() {
        return dimType;
    }

    public void setDimType(CffDimensionEnum dimType) {
        this.dimType = dimType;
    }

    public DetailDimTypeEnum getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimTypeEnum detailDimType) {
        this.detailDimType = detailDimType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isFilterDim() {
        return filterDim;
    }

    public void setFilterDim(boolean filterDim) {
        this.filterDim = filterDim;
    }

    public List<Long> getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(List<Long> defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    public DimensionMemberScopeEnum getScopeType() {
        return scopeType;
    }

    public void setScopeType(DimensionMemberScopeEnum scopeType) {
        this.scopeType = scopeType;
    }
}
