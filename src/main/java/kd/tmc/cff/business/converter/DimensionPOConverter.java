/*
 * Builds the business DTOs of a fund-plan system from loaded DynamicObject records. The system
 * header and its report-period entries become a FundPlanSystem that receives an already converted
 * dimension list. Main dimensions get their member trees from a member converter chosen by
 * dimension type. Detail dimensions are built from their own settings. Mapping records become
 * DimMemberMapping objects, with SUBLEVEL entries expanded to every descendant by loading the main
 * entity's tree level by level, then walking it in memory. All methods are static and share no
 * state.
 */
package kd.tmc.cff.business.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.converter.member.IMemberConverter;
import kd.tmc.cff.business.converter.member.MemberConverterFactory;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.business.dto.period.ReportPeriodType;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.BizBDRangeEnum;
import kd.tmc.cff.common.enums.DetailDimType;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MemberType;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 维度转换器,将PO--->DTO
 */
public class DimensionPOConverter {

    /**
     * dimList is stored as given, so callers convert the dimensions first and pass them in.
     */
    public static FundPlanSystem convertToSystem(DynamicObject system, List<Dimension> dimList) {
        FundPlanSystem systemInfo = new FundPlanSystem();
        systemInfo.setId(system.getLong("id"));
        systemInfo.setName(system.getString("name"));
        systemInfo.setNumber(system.getString("number"));
        // The org and rate type are read without a null check, so both must be set on the record;
        // the currency is optional and leaves the currency fields unset when absent.
        systemInfo.setOrgId(system.getDynamicObject("org").getLong("id"));
        DynamicObject currency = system.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)){
            systemInfo.setCurrencyId(currency.getLong("id"));
            systemInfo.setCurrencyName(currency.getString("name"));
        }
        systemInfo.setExchangeRateId(system.getDynamicObject("ratetype").getLong("id"));
        systemInfo.setEnable(system.getBoolean("enable"));
        systemInfo.setShrekKey(system.getString("shrekdatakey"));
        // 映射维度数据信息
        systemInfo.setDimList(dimList);
        DynamicObjectCollection entryEntity = system.getDynamicObjectCollection("applyrereportentry");
        List<ReportPeriodType> reportPeriodTypeList = new ArrayList<>(entryEntity.size());
        // Each entry row of the system becomes one ReportPeriodType in row order, combining the
        // row's own switches with the name, number and cycles of its referenced report period.
        for (DynamicObject entry : entryEntity) {
            ReportPeriodType reportPeriodType = new ReportPeriodType();
            DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
            // A period type is enabled only when the status text equals "enable" exactly; any
            // other value, including null, leaves it disabled.
            reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
            // The primary keys of the entry row and of the referenced period are cast to Long, so
            // both must be long-valued.
            reportPeriodType.setId((Long) entry.getPkValue());
            reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
            reportPeriodType.setName(reportPeriodPO.getString("name"));
            reportPeriodType.setNumber(reportPeriodPO.getString("number"));
            // 周期类型
            reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
            // 明细周期
            String detailType = reportPeriodPO.getString("orgreporttype");
            // An empty detail cycle sets the detail period type to null explicitly instead of
            // resolving it through PeriodType.
            if (!EmptyUtil.isEmpty(detailType)) {
                reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
            } else {
                reportPeriodType.setDetailPeriodType(null);
            }
            reportPeriodType.setSum(entry.getBoolean("issumreport"));
            reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
            reportPeriodType.setRoll(entry.getBoolean("isroll"));
            reportPeriodType.setRollNum(entry.getInt("rollnumber"));
            reportPeriodType.setRollIncludeDetailPeriod(entry.getBoolean("iscontaindetail"));
            reportPeriodTypeList.add(reportPeriodType);
        }
        systemInfo.setReportTypeList(reportPeriodTypeList);
        return systemInfo;
    }

    public static Dimension convertToMainDimension(DynamicObject mainDimension, List<DynamicObject> memberList) {
        Dimension dimension = new Dimension();
        dimension.setId(mainDimension.getLong("id"));
        dimension.setName(mainDimension.getString("name"));
        dimension.setCffName(mainDimension.getString("cffname"));
        dimension.setNumber(mainDimension.getString("number"));
        dimension.setDimensionRel(mainDimension.getString("dimensionrel"));
        dimension.setShrekKey(mainDimension.getString("shrekdatakey"));
        // bodysystem may arrive as a loaded reference or as a bare id, depending on how the record
        // was read; the bare form is parsed from its text, so it must be non-null and numeric.
        Object bodySys = mainDimension.get("bodysystem");
        long sysId;
        if (bodySys instanceof DynamicObject){
            sysId = ((DynamicObject) bodySys).getLong("id");
        }else {
            sysId = Long.parseLong(bodySys.toString());
        }
        dimension.setSystemId(sysId);
        dimension.setDimType(DimensionType.getDimsionByNumber(mainDimension.getString("basedata")));
        // The converter is picked by dimension type before any filtering, so it is created even
        // when no members remain.
        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(dimension.getDimType());
        // Period dimensions keep only members whose appid equals the CFF application code; every
        // other dimension keeps the full list.
        if (dimension.getDimType() == DimensionType.PERIOD) {
            // 如果是期间维度,就只要本系统的
           memberList = memberList.stream().filter(dynamicObject -> AppTypeEnum.CFF.getCode().equals(dynamicObject.getString("appid"))).collect(Collectors.toList());
        }
        // With no members, or none left after filtering, setMemberList is not called and the
        // dimension keeps whatever member list it started with.
        if (!CollectionUtils.isEmpty(memberList)) {
            List<DimMember> memberTreeList = memberConverter.convertToMemberTree(memberList);
            dimension.setMemberList(memberTreeList);
        }
        // Main dimensions are always required, unlike detail dimensions, which read the flag from
        // their record.
        dimension.setMustInput(true);
        return dimension;
    }

    /**
     * Keeps array order, one Dimension per record; an empty array gives an empty list.
     */
    public static List<Dimension> convertToDetailDimension(DynamicObject[] detailDimensionArr) {
        List<Dimension> detailDimList = new ArrayList<>(detailDimensionArr.length);
        for (DynamicObject detailDimension : detailDimensionArr) {
            detailDimList.add(convertToDetailDimension(detailDimension));
        }
        return detailDimList;
    }

    private static Dimension convertToDetailDimension(DynamicObject detailDimEntry){
        Dimension dimension = new Dimension();
        dimension.setId(detailDimEntry.getLong("id"));
        dimension.setSystemId(detailDimEntry.getLong("bodysys.id"));
        dimension.setName(detailDimEntry.getString("name"));
        // The detail type code serves both as the dimension number and as the key for
        // DetailDimType.
        dimension.setNumber(detailDimEntry.getString("detaildimtype"));
        dimension.setDimType(DimensionType.DETAILDIM);
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimEntry.getString("detaildimtype")));
        MemberType memberType = MemberType.getDimsionByNumber(detailDimEntry.getString("datatype"));
        dimension.setMemberType(memberType);
        // For ENUM members the option text is split on commas, e.g. "A,B,C" gives [A, B, C].
        // Trailing empty parts are dropped by String.split, so "A,B," gives [A, B]. The result is
        // a fixed-size list.
        if (memberType == MemberType.ENUM){
            String enumVal = detailDimEntry.getString("option");
            dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
        }
        dimension.setBaseDataType(detailDimEntry.getString("basedatatype.number"));
        dimension.setMustInput(detailDimEntry.getBoolean("ismustinput"));
        dimension.setVisible(detailDimEntry.getBoolean("isshow"));
        return dimension;
    }

    /**
     * Reads header fields, then expands every mapping entry into MappingInfo rows. SUBLEVEL
     * entries also cover all descendants of their main id, taken from a tree preloaded before the
     * entry loop.
     */
    public static DimMemberMapping convertToDimMemberMapping(DynamicObject dynamicObject){
        DimMemberMapping dimMemberMapping = new DimMemberMapping();
        dimMemberMapping.setId(dynamicObject.getLong("id"));
        dimMemberMapping.setNumber(dynamicObject.getString("number"));
        dimMemberMapping.setName(dynamicObject.getString("name"));
        // 主实体类型
        dimMemberMapping.setMainEntityType(dynamicObject.getDynamicObject("bizbasedata").getString("number"));
        dimMemberMapping.setDimId(dynamicObject.getLong(String.join(".","dimension","id")));
        // 辅助项
        dimMemberMapping.setAssistEntity(dynamicObject.getBoolean("useassistbasedata"));
        if (dynamicObject.getBoolean("useassistbasedata")){
            // 辅助实体
            dimMemberMapping.setAssistEntityType(dynamicObject.getDynamicObject("assistbizbasedata").getString("number"));
        }
        // 映射信息
        DynamicObjectCollection entryInfoColl = dynamicObject.getDynamicObjectCollection("entryentity");
        List<MappingInfo> mappingInfos = new ArrayList<>(entryInfoColl.size());

        // The tree is queried only when some entry asks for sublevels.
        boolean needSubLevel = entryInfoColl.stream().anyMatch(item -> BizBDRangeEnum.SUBLEVEL.getValue().equals(item.getString("bizbdrange")));
        List<DimTreeNode> allSubDimList = new ArrayList<>(16);
        if (needSubLevel){
            List<Long> mainIds = entryInfoColl.stream()
                    // 符合条件的列
                    .filter(e -> BizBDRangeEnum.SUBLEVEL.getValue().equals(e.getString("bizbdrange")))
                    // 主实体ID
                    .map(e -> e.getLong("bizbasedatadetailid")).collect(Collectors.toList());
            if (!mainIds.isEmpty()){
                // The empty object is used only to see whether the entity has a "parent" or a
                // "parentid" property. With neither, no tree is loaded and SUBLEVEL entries map
                // just their own id.
                DynamicObject mainObj = BusinessDataServiceHelper.newDynamicObject(dimMemberMapping.getMainEntityType());
                DynamicObjectType objectType = (DynamicObjectType) mainObj.getDynamicObjectType();
                IDataEntityProperty parent = objectType.getProperties().get("parent");
                IDataEntityProperty parentId = objectType.getProperties().get("parentid");
                if (parent!=null){
                    // 获取所有树型结果
                    getAllSubData(dimMemberMapping.getMainEntityType(),mainIds,allSubDimList,"parent");
                }
                else if (parentId != null){
                    getAllSubData(dimMemberMapping.getMainEntityType(),mainIds,allSubDimList,"parentid");
                }
            }
        }
        for (DynamicObject entryInfo : entryInfoColl) {
            // 获取层级范围
            String bizRange = entryInfo.getString("bizbdrange");
            long mainId = entryInfo.getLong("bizbasedatadetailid");
            // The set merges the entry's own id with its descendants; its iteration order sets the
            // row order. Ids shared by several entries still produce one row per entry.
            Set<Long> mainIdList = new HashSet<>(16);
            // 本级就只有本级,去重
            mainIdList.add(mainId);
            if (BizBDRangeEnum.SUBLEVEL.getValue().equals(bizRange)){
                List<Long> subIdList = new ArrayList<>(10);
                // 获取树型的值
                getAllSubId(allSubDimList,mainId,subIdList);
                mainIdList.addAll(subIdList);
            }
            for (Long currMainId : mainIdList) {
                MappingInfo mappingInfo = new MappingInfo();
                mappingInfo.setMainId(currMainId);
                mappingInfo.setAssistId(entryInfo.getLong("assistbasedatadetailid"));
                mappingInfo.setMemberId(entryInfo.getLong(String.join(".","dimmember","id")));
                mappingInfos.add(mappingInfo);
            }
        }
        dimMemberMapping.setMappings(mappingInfos);
        return dimMemberMapping;
    }


    /**
     * Recursively appends all descendants of parentId, rescanning the whole node list for each
     * visited node. Example: (2 under 1), (3 under 1) and (4 under 2) give 2, 3 and 4 for parent
     * 1.
     */
    private static void getAllSubId(List<DimTreeNode> allSubDimList,Long parentId,List<Long> subIdList){
        // 增强遍历，全部写到一个List里面
        Set<Long> treeNodes = allSubDimList.stream().filter(n -> n.getParentId().equals(parentId)).map(DimTreeNode::getId).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(treeNodes)){
            return;
        }
        subIdList.addAll(treeNodes);
        for (Long nodeId : treeNodes) {
            getAllSubId(allSubDimList,nodeId,subIdList);
        }
    }

    /**
     * Runs one query per tree level with the found child ids as the next level's parents, and
     * stops at the first level that returns no rows. Example: [1] returns 2 and 3, then [2,3]
     * returns 4, then [4] returns nothing.
     */
    private static void getAllSubData(String entityNumber,List<Long> parentIds,List<DimTreeNode> resultList,String parentIdProp){
        // 获取所有的树型实体 id ++ parent
        DynamicObjectCollection subObjList = QueryServiceHelper.query(entityNumber, "id,"+parentIdProp, new QFilter(parentIdProp, "in", parentIds).toArray());
        if (!subObjList.isEmpty()){
            // 所有的下一层id
            List<Long> subIdList = new ArrayList<>(subObjList.size());
            for (DynamicObject subObj : subObjList) {
                long id = subObj.getLong("id");
                resultList.add(new DimTreeNode(id,subObj.getLong(parentIdProp)));
                subIdList.add(id);
            }
            getAllSubData(entityNumber,subIdList,resultList,parentIdProp);
        }
    }

    /**
     * 维度树结点
     */
    private static class DimTreeNode{
        private Long id;
        private Long parentId;
        public DimTreeNode(Long id,Long parentId){
            this.id = id;
            this.parentId = parentId;
        }

        public Long getId() {
            return id;
        }

        public Long getParentId() {
            return parentId;
        }
    }

}
