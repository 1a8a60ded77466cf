/*
 * Converts a member-mapping record into a DimMemberMapping: header fields, the main and optional
 * assist entity types, and one MappingInfo per mapped main-entity id. Entries whose range is
 * SUBLEVEL also map every descendant of their main id. For that, the whole subtree is first loaded
 * level by level from the main entity into a flat list of id/parent nodes. Each entry's
 * descendants are then found in memory. Loading must finish before the entry loop runs, because
 * the loop reads only the preloaded list.
 */
package kd.tmc.cff.business.converter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.common.enums.BizBDRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 维度成员映射转换器
 */
public class DimensionMemberMappingConverter {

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

        // The tree is queried only if at least one entry asks for sublevels, which saves database
        // calls for mappings that list single records.
        boolean needSubLevel = entryInfoColl.stream().anyMatch(item -> BizBDRangeEnum.SUBLEVEL.getValue().equals(item.getString("bizbdrange")));
        List<DimTreeNode> allSubDimList = new ArrayList<>(16);
        if (needSubLevel){
            List<Long> mainIds = entryInfoColl.stream()
                    // 符合条件的列
                    .filter(e -> BizBDRangeEnum.SUBLEVEL.getValue().equals(e.getString("bizbdrange")))
                    // 主实体ID
                    .map(e -> e.getLong("bizbasedatadetailid")).collect(Collectors.toList());
            if (!mainIds.isEmpty()){
                // The new empty object is created only to read the entity's property set. The tree
                // is walked by "parent" when that property exists, else by "parentid". With
                // neither, nothing is loaded and SUBLEVEL entries map only their own id.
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
            // The set merges the entry's own id with its descendants, so each id is added once per
            // entry. Its iteration order, not the tree order, decides the order of the MappingInfo
            // rows. Ids repeated across different entries are not merged.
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
                // Every id expanded from one entry shares that entry's assist id and dimension
                // member id.
                mappingInfo.setAssistId(entryInfo.getLong("assistbasedatadetailid"));
                mappingInfo.setMemberId(entryInfo.getLong(String.join(".","dimmember","id")));
                mappingInfos.add(mappingInfo);
            }
        }
        dimMemberMapping.setMappings(mappingInfos);
        return dimMemberMapping;
    }


    /**
     * Appends every descendant of parentId to subIdList by scanning the whole node list once per
     * visited node. Example: nodes (2 under 1), (3 under 1), (4 under 2) and parentId 1 add {2,3},
     * then 4 while visiting 2; visiting 3 finds nothing and stops.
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
     * Loads the tree breadth-first with one query per level: the children of parentIds are added
     * to resultList, and their ids become the next level's parents. Example: roots [1] return 2
     * and 3, then [2,3] return 4, then [4] returns nothing and the recursion ends.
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
        /**
         * Each node is an immutable child id and parent id pair taken from one query row.
         */
        private final Long id;
        private final Long parentId;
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
