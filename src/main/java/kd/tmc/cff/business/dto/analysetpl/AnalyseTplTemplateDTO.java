/*
 * Builds a serializable snapshot of an analysis template from a scheme DynamicObject.
 * convertSchemeDataToTemplate copies the header fields, then fills the row, column and page
 * dimension lists through three private builders in that fixed order. Each builder resolves the
 * dimension records of its entry rows from the cff_dimension cache and turns every entry row into
 * an AnalyseTplTemplateDimDTO tagged with its location. The column builder needs systemId to be
 * set already, and it appends one extra metric dimension after the configured columns.
 * getAllTemplateDim then merges the three lists for callers that need every dimension at once.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionMemberScopeEnum;
import kd.tmc.cff.common.enums.TemplateTypeEnum;
import kd.tmc.cff.common.utils.GlobalIdUtil;

/**
 * Holds the header values and three dimension lists; the lists stay null until
 * convertSchemeDataToTemplate or the setters fill them, and getAllTemplateDim needs all three to
 * be non-null.
 */
public class AnalyseTplTemplateDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Body system id read from bodysys.id; initColTemplateDim uses it to choose which dimensions
     * are loaded, so it must be set before that builder runs.
     */
    private Long systemId;
    private String number;
    private String name;
    private String reportName;
    /**
     * enable and releaseStatus keep their default false when the scheme object lacks the enable or
     * releasests property, because they are only copied when that property exists.
     */
    private boolean enable;
    private boolean releaseStatus;
    private TemplateTypeEnum templateType;
    private List<AnalyseTplTemplateDimDTO> rowDimList;
    private List<AnalyseTplTemplateDimDTO> colDimList;
    private List<AnalyseTplTemplateDimDTO> pageDimList;


    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateTypeEnum getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateTypeEnum templateType) {
        this.templateType = templateType;
    }

    public List<AnalyseTplTemplateDimDTO> getRowDimList() {
        return rowDimList;
    }

    public void setRowDimList(List<AnalyseTplTemplateDimDTO> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public List<AnalyseTplTemplateDimDTO> getColDimList() {
        return colDimList;
    }

    public void setColDimList(List<AnalyseTplTemplateDimDTO> colDimList) {
        this.colDimList = colDimList;
    }

    public List<AnalyseTplTemplateDimDTO> getPageDimList() {
        return pageDimList;
    }

    public void setPageDimList(List<AnalyseTplTemplateDimDTO> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isReleaseStatus() {
        return releaseStatus;
    }

    public void setReleaseStatus(boolean releaseStatus) {
        this.releaseStatus = releaseStatus;
    }

    /**
     * Returns a new list with page dimensions first, then row, then column dimensions, so the
     * metric dimension is always last. Adding to or removing from the result leaves the stored
     * lists untouched, but the DTOs inside are shared. Example: 1 page entry, 2 row entries and 2
     * column entries give 1 + 2 + 3 = 6 elements, because the column list also holds the metric
     * dimension.
     */
    public List<AnalyseTplTemplateDimDTO> getAllTemplateDim(){
        List<AnalyseTplTemplateDimDTO> allDimList = new ArrayList<>(getPageDimList());
        allDimList.addAll(getRowDimList());
        allDimList.addAll(getColDimList());
        return allDimList;
    }

    /**
     * Header fields are read first and the dimensions last; systemId must already be on the
     * template when initColTemplateDim runs, because that builder filters dimensions by it.
     */
    public static AnalyseTplTemplateDTO convertSchemeDataToTemplate(DynamicObject schemeDy){
        AnalyseTplTemplateDTO template = new AnalyseTplTemplateDTO();
        template.setSystemId(schemeDy.getLong("bodysys.id"));
        template.setNumber(schemeDy.getString("templatenumber"));
        template.setName(schemeDy.getString("name"));
        template.setReportName(schemeDy.getString("templatename"));
        // A scheme object without an enable property leaves the flag at false instead of failing
        // on the missing property.
        boolean containEnable = schemeDy.containsProperty("enable");
        if(containEnable){
            template.setEnable(schemeDy.getBoolean("enable"));
        }
        boolean containReleaseStatus = schemeDy.containsProperty("releasests");
        if(containReleaseStatus){
            template.setReleaseStatus(schemeDy.getBoolean("releasests"));
        }
        String templateType = schemeDy.getString("templatetype");
        // The stored template type string is turned into a TemplateTypeEnum through its get
        // lookup.
        template.setTemplateType(TemplateTypeEnum.get(templateType));
        // Each builder reads only its own entry collection and replaces the matching list as a
        // whole, so calling a builder again rebuilds that list from scratch.
        initRowTemplateDim(template, schemeDy);
        initColTemplateDim(template, schemeDy);
        initPageTemplateDim(template, schemeDy);
        return template;
    }

    /**
     * Loads every dimension referenced by the row entries in one cached query, then maps each
     * entry row to a DTO in entry order. Each referenced dimension id must be present in the
     * loaded map, because the lookup result is used directly to read id, cffname and basedata.
     */
    private static void initRowTemplateDim(AnalyseTplTemplateDTO template, DynamicObject schemeDy){
        DynamicObjectCollection rowDimEntry = schemeDy.getDynamicObjectCollection("rowdimlyt_entry");
        // 获取所有维度id
        List<Long> dimensionIds = rowDimEntry.stream().map(entryRow -> entryRow.getDynamicObject("rowdimlyt_dim"))
                .map(DataEntityBase::getPkValue).map(o -> (Long) o).collect(Collectors.toList());
        // The map is keyed by primary key, so the loop looks up each entry's dimension by
        // getPkValue to read the cached id, cffname and basedata fields rather than those of the
        // entry's own reference.
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
                String.join(",", "id", "cffname", "basedata"), new QFilter[]{new QFilter("id", "in", dimensionIds)});
        List<AnalyseTplTemplateDimDTO> rowDimList = new ArrayList<>(rowDimEntry.size());
        for(DynamicObject entryRow : rowDimEntry){
            AnalyseTplTemplateDimDTO templateDim = new AnalyseTplTemplateDimDTO();
            templateDim.setId(entryRow.getLong("id"));
            DynamicObject dimension = entryRow.getDynamicObject("rowdimlyt_dim");
            dimension = dimensionMap.get(dimension.getPkValue());
            templateDim.setDimensionId(dimension.getLong("id"));
            templateDim.setDimensionName(dimension.getString("cffname"));
            // includeSum follows the entry's subtotal flag, and row dimensions are always visible.
            templateDim.setIncludeSum(entryRow.getBoolean("rowdimlyt_subtotal"));
            templateDim.setVisible(true);
            String scopeTypeVal = entryRow.getString("rowdimlyt_memberscope");
            // The stored member scope value is turned into a DimensionMemberScopeEnum that tells
            // how memberScope is applied.
            DimensionMemberScopeEnum memberScopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(scopeTypeVal);
            templateDim.setScopeType(memberScopeEnum);
            DynamicObjectCollection memberScopeColl = entryRow.getDynamicObjectCollection("rowdimlyt_member");
            List<Long> memberScopeList = new ArrayList<>(memberScopeColl.size());
            // Member ids are read from the multi-select base data rows of the entry, in collection
            // order.
            memberScopeColl.stream().map(dy -> dy.getLong("fbasedataid.id")).filter(Objects::nonNull).forEach(memberScopeList::add);
            templateDim.setMemberScope(memberScopeList);
            templateDim.setLocation(DimLocationEnum.ROW);
            String dimensionType = dimension.getString("basedata");
            // The dimension type comes from the cached dimension's basedata number, not from the
            // entry row.
            CffDimensionEnum dimensionEnum = CffDimensionEnum.getDimsionByNumber(dimensionType);
            templateDim.setDimType(dimensionEnum);
            // Row dimensions keep the level stored on their entry.
            templateDim.setLevel(entryRow.getInt("rowdimlyt_level"));
            templateDim.setFilterDim(entryRow.getBoolean("rowdimlyt_filterdim"));
            DynamicObjectCollection defaultFilterMemberColl = entryRow.getDynamicObjectCollection("rowdimlyt_defaultfilter");
            List<Long> defaultFilterMemberList = new ArrayList<>(defaultFilterMemberColl.size());
            // Default filter rows whose fbasedataid reference is empty are skipped, so this list
            // can be shorter than the collection.
            defaultFilterMemberColl.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(o -> o.getLong("id")).forEach(defaultFilterMemberList::add);
            templateDim.setDefaultFilter(defaultFilterMemberList);
            rowDimList.add(templateDim);
        }
        template.setRowDimList(rowDimList);
    }

    /**
     * Unlike the row and page builders, loads all enabled dimensions of the template's body system
     * instead of only the referenced ones, because the metric dimension appended after the loop
     * must also be found in the same map. A column entry must therefore point to an enabled
     * dimension of this system to be found in the map.
     */
    private static void initColTemplateDim(AnalyseTplTemplateDTO template, DynamicObject schemeDy){
        DynamicObjectCollection colDimEntry = schemeDy.getDynamicObjectCollection("coldimlyt_entry");
        QFilter qFilter = new QFilter("bodysystem", "in", template.getSystemId());
        qFilter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
                String.join(",", "id", "cffname", "basedata"), qFilter.toArray());
        // The extra capacity of one leaves room for the metric dimension added after the loop.
        List<AnalyseTplTemplateDimDTO> colDimList = new ArrayList<>(colDimEntry.size() + 1);
        // Starts at 1, so the metric dimension gets level 2 or higher even when there are no
        // column entries.
        int maxLevel = 1;
        for(DynamicObject entryRow : colDimEntry){
            AnalyseTplTemplateDimDTO templateDim = new AnalyseTplTemplateDimDTO();
            templateDim.setId(entryRow.getLong("id"));
            DynamicObject dimension = entryRow.getDynamicObject("coldimlyt_dim");
            dimension = dimensionMap.get(dimension.getPkValue());
            templateDim.setDimensionId(dimension.getLong("id"));
            templateDim.setDimensionName(dimension.getString("cffname"));
            templateDim.setIncludeSum(entryRow.getBoolean("coldimlyt_subtotal"));
            templateDim.setVisible(true);
            // 成员范围类型
            String scopeTypeVal = entryRow.getString("coldimlyt_memberscope");
            DimensionMemberScopeEnum memberScopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(scopeTypeVal);
            templateDim.setScopeType(memberScopeEnum);

            DynamicObjectCollection memberScopeColl = entryRow.getDynamicObjectCollection("coldimlyt_member");
            List<Long> memberScopeList = new ArrayList<>(memberScopeColl.size());
            memberScopeColl.stream().map(dy -> dy.getLong("fbasedataid.id")).filter(Objects::nonNull).forEach(memberScopeList::add);
            templateDim.setMemberScope(memberScopeList);
            templateDim.setLocation(DimLocationEnum.COL);
            String dimensionType = dimension.getString("basedata");
            CffDimensionEnum dimensionEnum = CffDimensionEnum.getDimsionByNumber(dimensionType);
            templateDim.setDimType(dimensionEnum);
            int level = entryRow.getInt("coldimlyt_level");
            // Example: entry levels 1, 3 and 2 leave maxLevel at 3, and the metric dimension added
            // below gets level 4.
            maxLevel = Math.max(level, maxLevel);
            templateDim.setLevel(level);
            templateDim.setFilterDim(entryRow.getBoolean("coldimlyt_filterdim"));
            DynamicObjectCollection defaultFilterMemberColl = entryRow.getDynamicObjectCollection("coldimlyt_defaultfilter");
            List<Long> defaultFilterMemberList = new ArrayList<>(defaultFilterMemberColl.size());
            defaultFilterMemberColl.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(o -> o.getLong("id")).forEach(defaultFilterMemberList::add);
            templateDim.setDefaultFilter(defaultFilterMemberList);
            colDimList.add(templateDim);
        }

        // 指标维度
        AnalyseTplTemplateDimDTO templateDim = new AnalyseTplTemplateDimDTO();
        // The metric dimension has no entry row, so it gets a freshly generated id on every
        // conversion; two conversions of the same scheme give it different ids.
        templateDim.setId(GlobalIdUtil.genGlobalLongId());
        // Picks an enabled dimension of this system whose basedata equals the metric number;
        // findAny().get() throws NoSuchElementException when there is none, so such a dimension
        // must exist. If several match, the choice among them is not fixed.
        DynamicObject metricDim = dimensionMap.values().stream().filter(dy -> Objects.equals(CffDimensionEnum.METRIC.getNumber(), dy.getString("basedata")))
                .findAny().get();
        templateDim.setDimensionId(metricDim.getLong("id"));
        templateDim.setDimensionName(metricDim.getString("cffname"));
        templateDim.setIncludeSum(false);
        templateDim.setVisible(true);
        // 可用指标
        DynamicObjectCollection analyseIdxEntry = schemeDy.getDynamicObjectCollection("analyseidx_entry");
        // Member scope is the metrics listed in analyseidx_entry whose own enable flag is true, so
        // disabled metrics are left out.
        List<Long> memberScopeList = analyseIdxEntry.stream().map(entryRow -> entryRow.getDynamicObject("analyseidx_metric"))
                .filter(i -> i.getBoolean("enable")).map(DataEntityBase::getPkValue).map(o -> (Long) o).collect(Collectors.toList());
        templateDim.setMemberScope(memberScopeList);
        templateDim.setLocation(DimLocationEnum.COL);
        String dimensionType = metricDim.getString("basedata");
        CffDimensionEnum dimensionEnum = CffDimensionEnum.getDimsionByNumber(dimensionType);
        templateDim.setDimType(dimensionEnum);
        // One level beyond the deepest column dimension, so the metric always sits at the
        // innermost column level.
        templateDim.setLevel(maxLevel + 1);
        // The metric is not a filter dimension, yet its default filter is still filled below.
        templateDim.setFilterDim(false);
        // 取勾选了过滤选项的指标作为默认成员
        List<Long> defaultFilterMemberList = analyseIdxEntry.stream().filter(entryRow -> entryRow.getBoolean("analyseidx_filteropt"))
                .map(entryRow -> entryRow.getDynamicObject("analyseidx_metric"))
                .map(DataEntityBase::getPkValue).map(o -> (Long) o).collect(Collectors.toList());
        templateDim.setDefaultFilter(defaultFilterMemberList);
        // Added last, so it is always the final element of colDimList.
        colDimList.add(templateDim);
        template.setColDimList(colDimList);
    }

    /**
     * Uses the same cached lookup by referenced ids as the row builder. Page dimensions get an
     * empty member scope, level 0 and filterDim true; includeSum and scopeType are never set, so
     * they stay false and null.
     */
    private static void initPageTemplateDim(AnalyseTplTemplateDTO template, DynamicObject schemeDy){
        DynamicObjectCollection pageDimEntry = schemeDy.getDynamicObjectCollection("pagedimlyt_entry");
        // 获取所有维度id
        List<Long> dimensionIds = pageDimEntry.stream().map(entryRow -> entryRow.getDynamicObject("pagedimlyt_dim"))
                .map(DataEntityBase::getPkValue).map(o -> (Long) o).collect(Collectors.toList());
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
                String.join(",", "id", "cffname", "basedata"), new QFilter[]{new QFilter("id", "in", dimensionIds)});
        List<AnalyseTplTemplateDimDTO> pageDimList = new ArrayList<>(pageDimEntry.size());
        for(DynamicObject entryRow : pageDimEntry){
            AnalyseTplTemplateDimDTO templateDim = new AnalyseTplTemplateDimDTO();
            templateDim.setId(entryRow.getLong("id"));
            DynamicObject dimension = entryRow.getDynamicObject("pagedimlyt_dim");
            dimension = dimensionMap.get(dimension.getPkValue());
            templateDim.setDimensionId(dimension.getLong("id"));
            templateDim.setDimensionName(dimension.getString("cffname"));
            templateDim.setVisible(true);
            templateDim.setLocation(DimLocationEnum.PAGE);
            // An empty list instead of null keeps memberScope non-null for every dimension this
            // conversion builds.
            templateDim.setMemberScope(new ArrayList<>(0));
            String dimensionType = dimension.getString("basedata");
            CffDimensionEnum dimensionEnum = CffDimensionEnum.getDimsionByNumber(dimensionType);
            templateDim.setDimType(dimensionEnum);
            templateDim.setLevel(0);
            templateDim.setFilterDim(true);
            DynamicObjectCollection defaultFilterMemberColl = entryRow.getDynamicObjectCollection("pagedimlyt_defaultfilter");
            List<Long> defaultFilterMemberList = new ArrayList<>(defaultFilterMemberColl.size());
            defaultFilterMemberColl.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(o -> o.getLong("id")).forEach(defaultFilterMemberList::add);
            templateDim.setDefaultFilter(defaultFilterMemberList);
            pageDimList.add(templateDim);
        }
        template.setPageDimList(pageDimList);
    }
}
