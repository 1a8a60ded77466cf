/*
 * Turns prediction-model records, loaded as DynamicObject rows, into PredictionModelDTO objects
 * for the service layer. convertToPredictionModel copies each model's header fields. It then hands
 * the model's dimension entry rows to convertDimList and its item tree entry rows to
 * convertItemList. convertDimList resolves detail-plan-field dimensions through one cached query
 * per model, scoped by that model's system id, and gathers each dimension's member ids.
 * convertItemList copies item rows into a flat list, then links each item to its direct children
 * using the rows' parent ids; all methods are static and keep no state between calls.
 */
package kd.tmc.cff.business.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.common.enums.DetailDimTypeEnum;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.property.DetailPlanFieldsProp;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 预估模型数据传输对象转换
 */
public class PredictionModelConverter {

    /**
     * @Description 数据库数据对象转换服务层DTO
     * @Params 数据数组
     * @Return 转换后的结果集
     */
    public static List<PredictionModelDTO> convertToPredictionModel(DynamicObject[] dynamicObjects) {
        // The result holds one DTO per input object, in input order, so an empty array yields an
        // empty list.
        List<PredictionModelDTO> result = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            //预估模型基础信息
            PredictionModelDTO dto = new PredictionModelDTO();
            dto.setId(dynamicObject.getLong("id"));
            // The system id is read once because it is both stored on the DTO and passed to
            // convertDimList, where it limits the detail-field lookup to this model's system.
            long systemId = dynamicObject.getLong("bodysys.id");
            dto.setSystemId(systemId);
            dto.setCreatorId(dynamicObject.getLong("creator.id"));
            dto.setEnable(dynamicObject.getBoolean("enable"));
            dto.setStatus(dynamicObject.getString("status"));
            dto.setName(dynamicObject.getString("name"));
            dto.setNumber(dynamicObject.getString("number"));
            dto.setComment(dynamicObject.getString("comment"));
            // Both entry conversions return an empty list rather than null when their collection
            // is empty.
            dto.setPredictionDimList(convertDimList(dynamicObject.getDynamicObjectCollection("relateddim_entry"), systemId));
            dto.setPredictionItemList(convertItemList(dynamicObject.getDynamicObjectCollection("items_treeentry")));
            result.add(dto);
        }
        return result;
    }

    /**
     * @Description 转换预估项目实体数据
     * @Params 预估项目实体集合
     * @Return 预估项目DTO数据集合
     */
    private static List<PredictionModelDTO.PredictionItem> convertItemList(DynamicObjectCollection dynamicObjectCollection) {
        // An empty entry gives the immutable Collections.emptyList, so callers must not add to the
        // returned list.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) return Collections.emptyList();
        // Maps a parent entry id to the ids of its direct children. It is filled during the first
        // pass, so children are found whatever order the rows arrive in.
        Map<Long, Set<Long>> parentChildNodeMappings = new HashMap<>(16);
        List<PredictionModelDTO.PredictionItem> result = new ArrayList<>(dynamicObjectCollection.size());

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            PredictionModelDTO.PredictionItem item = new PredictionModelDTO.PredictionItem();
            Long id = dynamicObject.getLong("id");
            item.setId(id);
            item.setInputModel(dynamicObject.getString("items_inputmodel_real_tag"));
            item.setApplyCondition(dynamicObject.getString("items_applycondition_real"));
            item.setInputScheme(dynamicObject.getString("items_inputscheme"));
            item.setPredictionInputType((PredictionInputTypeEnum) ITypeEnum.getByNumber(dynamicObject.getString("items_inputtype"), PredictionInputTypeEnum.class));
            item.setNeedCoverData(dynamicObject.getBoolean("items_needcoverdata"));
            item.setSubjectId(dynamicObject.getLong("items_subject.id"));
            item.setSourceBill(dynamicObject.getString("items_sourcebill"));

            // 处理父子级关联关系
            Long parentEntryId = dynamicObject.getLong("pid");
            // Only rows whose parent id passes EmptyUtil.isNoEmpty are recorded as children; the
            // rest act as roots. Either way, every item also stays in the flat result.
            if (EmptyUtil.isNoEmpty(parentEntryId)) {
                boolean isContain = parentChildNodeMappings.containsKey(parentEntryId);
                if (isContain) {
                    Set<Long> sonIds = parentChildNodeMappings.get(parentEntryId);
                    sonIds.add(id);
                } else {
                    Set<Long> sonIds = new HashSet<>(16);
                    sonIds.add(id);
                    parentChildNodeMappings.put(parentEntryId, sonIds);
                }
            }

            result.add(item);
        }
        // Second pass: each parent receives the very same item objects that are in the result, so
        // the list stays flat but is linked into a tree. For example, rows 1, 2 (pid 1) and 3 (pid
        // 2) give 1 -> [2] and 2 -> [3], while all three remain in the returned list.
        for (PredictionModelDTO.PredictionItem predictionItem : result) {
            Long accountMemId = predictionItem.getId();
            Set<Long> sonIds = parentChildNodeMappings.get(accountMemId);
            if (EmptyUtil.isNoEmpty(sonIds)) {
                // Children keep the order of the entry rows. Items without children never have
                // setChildrenItem called and keep the DTO's default.
                List<PredictionModelDTO.PredictionItem> childrenItem = result.stream()
                        .filter(Objects::nonNull).filter(o -> sonIds.contains(o.getId()))
                        .collect(Collectors.toList());
                predictionItem.setChildrenItem(childrenItem);
            }
        }
        return result;
    }

    /**
     * @Description 维度实体实体转换DTO
     * @Params 维度集合实体数据
     * @Return 维度DTO集合
     */
    private static List<PredictionModelDTO.PredictionDim> convertDimList(DynamicObjectCollection dynamicObjectCollection,
                                                                         Long systemId) {
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) return Collections.emptyList();
        List<PredictionModelDTO.PredictionDim> result = new ArrayList<>(dynamicObjectCollection.size());
        // Rows are grouped by base-data type so the detail-plan-field rows can be picked out.
        // Collectors.groupingBy throws on a null key, so every row must carry a type.
        Map<String, List<DynamicObject>> dimTypeGroupMap = dynamicObjectCollection.stream()
                .collect(Collectors.groupingBy(entryRow -> entryRow.getString("relateddim_dimbdtype")));

        // The lookup always excludes plan-amount detail dimensions and covers only the model's
        // system.
        QFilter detailFieldsFilter = new QFilter("bodysys", "in", systemId)
                .and("detaildimtype", "<>", DetailDimTypeEnum.PLAN_AMOUNT.getValue());
        Set<Long> existDetailFieldsIdSet = dimTypeGroupMap.getOrDefault("cff_detailplanfields", new ArrayList<>(0)).stream()
                .map(dy -> dy.getDynamicObject("relateddim_dim"))
                .map(DataEntityBase::getPkValue)
                .map(o -> (Long) o)
                .collect(Collectors.toSet());
        // When the model references detail-plan fields, the query is narrowed to those ids;
        // references 11 and 12 give bodysys in systemId and id in {11, 12}. With no references it
        // loads every non-plan-amount field of the system, but then no row takes the detail branch
        // and the map goes unused.
        if (!existDetailFieldsIdSet.isEmpty()) {
            detailFieldsFilter.and("id", "in", existDetailFieldsIdSet);
        }
        Map<Object, DynamicObject> detailDimMap = TmcDataServiceHelper.loadFromCache("cff_detailplanfields",
                DetailPlanFieldsProp.CONVERT_FIELDS, detailFieldsFilter.toArray());

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            //DBLookup DB数据转换 初始化维度成员范围
            PredictionModelDTO.PredictionDim predictionDim = new PredictionModelDTO.PredictionDim();
            long dimensionId = dynamicObject.getLong("relateddim_dim.id");
            predictionDim.setDimDBId(dimensionId);
            predictionDim.setCheckMultiObj(dynamicObject.getBoolean("relateddim_checkmultiobj"));
            predictionDim.setDimType(dynamicObject.getString("relateddim_dimbdtype"));

            // 处理维度编码
            if ("cff_detailplanfields".equals(dynamicObject.getString("relateddim_dimbdtype"))) {
                // 如果是明细维度 - 根据转换字段的内容查询结果集匹配
                DynamicObject detailDim = detailDimMap.get(dimensionId);
                // A detail dimension with no entry in the loaded map keeps no number, for example
                // one excluded as plan amount. A matched one uses its detail dimension type as the
                // number instead of a base-data number.
                if (EmptyUtil.isNoEmpty(detailDim)) {
                    predictionDim.setNumber(detailDim.getString("detaildimtype"));
                }
            } else {
                predictionDim.setNumber(dynamicObject.getString("relateddim_dim.number"));
            }

            // 处理维度范围收集
            DynamicObjectCollection memberScopeColl = dynamicObject.getDynamicObjectCollection("relateddim_member_real");
            // Member ids skip rows without base data, drop duplicates and keep first-seen order,
            // so members 5, none, 5, 7 give [5, 7]. The member entry collection itself must be
            // present.
            List<Long> memberScope = memberScopeColl.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast)
                    .distinct().collect(Collectors.toList());
            predictionDim.setDimensionMemberScope(memberScope);
            result.add(predictionDim);
        }
        return result;
    }
}
