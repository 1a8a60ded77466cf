/*
 * Loads business bills matching a fund-plan match rule and turns each row into a BillBizInfo of
 * property values. queryBillBizInfoS builds filters in a fixed order: an optional serialized base
 * condition, then per-property value filters widened by dimension member mappings, then
 * assist-property filters merged into existing ones. It then extends the selected fields, runs one
 * query, resolves names of multi-type base data, and passes each row to buildBizBillInfo. The
 * query parameter is shared mutable state: its extra query properties and its property-to-type map
 * are filled in along the way. matchSubject appends a subject value per row by testing serialized
 * conditions against a flattened copy of that row.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.match.BillBizInfo;
import kd.tmc.cff.business.dto.match.BizProps;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.dto.match.MatchRuleBizBillQParam;
import kd.tmc.cff.business.dto.match.MatchRuleDTO;
import kd.tmc.cff.business.dto.match.SubjectMatchRuleInfo;
import kd.tmc.cff.business.dto.match.SubjectMatchRuleMapping;
import kd.tmc.cff.business.provider.DimMappingBaseDataProvider;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MatchPropType;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MatchRuleBizBillRepository {

    private static final Log logger = LogFactory.getLog(MatchRuleBizBillRepository.class);

    /**
     * 查询业务单据信息-根据取数规则
     * @param qParam 查询参数
     * @return 查询结果
     */
    public static List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam) {
        String entityType = qParam.getEntityType();
        Map<String, List<Object>> bizPropNameAndVal = qParam.getBizPropNameAndVal();
        Map<String, MatchPropType> bizPropAndPropType = qParam.getBizPropAndPropType();
        // Keys of the property-type map are the configured business properties; they are later
        // added to the selected fields.
        Set<String> bizPropSet = bizPropAndPropType.keySet();
        // 业务单据所有属性
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        // Field keys map to property metadata; dotted property paths are resolved by their last
        // segment in this map, which decides how each property is filtered and read.
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // 查询业务单据的过滤条件
        List<QFilter> qFilterList = new ArrayList<>(bizPropNameAndVal.size());
        // 添加基础过滤条件
        String baseCondition = qParam.getBaseCondition();
        // The base condition is a JSON-serialized CRCondition; when present it becomes the first
        // filter and restricts rows independently of the match properties.
        if (StringUtils.isNotEmpty(baseCondition)) {
            CRCondition condition = SerializationUtils.fromJsonString(baseCondition, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            qFilterList.add(filterBuilder.getQFilter());
        }
        // One provider over all mappings serves the base-data lookups of both the main and the
        // assist filter steps below.
        List<DimMemberMapping> dimMemberMappingList = new ArrayList<>(qParam.getBizPropAndDimMemberMapping().values());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList,false);
        // Order matters: business-property filters must already be in the list before the assist
        // step, which merges assist values into an existing filter on the same property instead of
        // adding a second filter for it.
        addBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider, qFilterList);
        addAssistBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider, qFilterList);
        // These additions write into the parameter's own collection, so a caller reusing the same
        // parameter sees the business properties, their assist properties and id already added.
        qParam.getOtherQueryPropS().addAll(new ArrayList<>(bizPropSet));
        qParam.getOtherQueryPropS().addAll(qParam.getBizPropAndAssistBizProp().values());
        qParam.getOtherQueryPropS().add("id");
        // A copy is taken because loadMultiTypeBaseDataMap adds derived fields such as type fields
        // and .number or .name paths to this set, which then stay out of the parameter's
        // collection.
        Set<String> queryProps = new HashSet<>(qParam.getOtherQueryPropS());
        // Called before the query so the fields it adds are selected; it returns each multi-type
        // property mapped to the field that holds its entity type.
        Map<String, String> muTypeBaseDataMap = loadMultiTypeBaseDataMap(queryProps, qParam, allFields);
        DynamicObjectCollection dbDataColl = QueryServiceHelper.query(entityType, String.join(",", queryProps),
                qFilterList.toArray(new QFilter[0]));
        Map<String, Map<Long, String>> muTypeBaseDataValMap = new HashMap<>(16);
        // Multi-type base data stores an id plus a type field naming the entity, so names are
        // resolved with one id,name query per distinct entity type. Example: rows whose type field
        // names one entity with ids 5 and 8 produce a single query on that entity and a map {5 to
        // its name, 8 to its name} stored under that entity key.
        for (Map.Entry<String, String> next : muTypeBaseDataMap.entrySet()) {
            String key = next.getKey();
            String value = next.getValue();
            Map<String, List<DynamicObject>> typeMap = dbDataColl.stream()
                    .filter(item -> Objects.nonNull(item.getString(value)))
                    .collect(Collectors.groupingBy(item -> item.getString(value)));
            for (Map.Entry<String, List<DynamicObject>> currNext : typeMap.entrySet()) {
                String entityKey = currNext.getKey();
                // Rows without a type value have no entity to query and are skipped;
                // buildBizBillInfo then leaves their value unset.
                if (EmptyUtil.isEmpty(entityKey)) {
                    continue;
                }
                List<Long> idList = currNext.getValue().stream().map(item -> item.getLong(key))
                        .collect(Collectors.toList());
                DynamicObjectCollection muTypeColl = QueryServiceHelper.query(entityKey, "id,name",
                        new QFilter[] { new QFilter("id", "in", idList) });
                // If no base data matches the ids, no name map is stored for this entity and those
                // rows keep no value.
                if (EmptyUtil.isEmpty(muTypeColl)) {
                    continue;
                }
                Map<Long, String> muTypeIdAndNameMap = muTypeColl.stream()
                        .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("name")));
                muTypeBaseDataValMap.put(entityKey, muTypeIdAndNameMap);
            }
        }
        logger.info("取数规则查询服务-查询到的结果：{}", dbDataColl.size());
        List<BillBizInfo> billBizInfoList = new ArrayList<>(dbDataColl.size());
        // Rows keep query order and each yields exactly one BillBizInfo.
        dbDataColl.forEach(item -> {
            BillBizInfo billBizInfo = buildBizBillInfo(item, qParam, queryProps, allFields, muTypeBaseDataValMap);
            billBizInfoList.add(billBizInfo);
        });
        return billBizInfoList;
    }

    /**
     * 添加业务属性过滤条件
     */
    private static void addBizPropScopeFilter(MatchRuleBizBillQParam qParam, Map<String, IDataEntityProperty> bizBillAllFields,
                                              DimMappingBaseDataProvider dimMappingBaseDataProvider, List<QFilter> qFilterList) {
        // One filter per business property that has values; a property whose value list is empty
        // gets no filter even when it has a dimension mapping, because getBizPropFilter returns
        // null first.
        for (Map.Entry<String, List<Object>> next : qParam.getBizPropNameAndVal().entrySet()) {
            String bizProp = next.getKey();
            List<Object> bizPropValList = next.getValue();
            MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);
            QFilter qFilter = getBizPropFilter(bizProp, bizBillAllFields, matchPropType, bizPropValList);
            if (Objects.isNull(qFilter)) {
                continue;
            }
            DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);
            if (Objects.nonNull(dimMemberMapping)) {
                // Mapped values are added to the value set of the filter just built, widening its
                // in-list without rebuilding it; this path expects an in-filter, whose value is
                // the string set created in getBizPropFilter.
                Set<String> bizPropValSet = (HashSet<String>)qFilter.getValue();
                List<Long> optionalDimMemberIds = qParam.getBizPropDimMemberMappingOptionalValMap().get(bizProp);
                // With optional member ids, only mappings to those members contribute; otherwise
                // every mapping does. Each mapping contributes the field named by the match type's
                // getProp, read from the main-side base data record.
                if (EmptyUtil.isNoEmpty(optionalDimMemberIds)) {
                    Set<Long> optionalDimMemberIdSet = new HashSet<>(optionalDimMemberIds);
                    dimMemberMapping.getMappings().stream()
                            .filter(mappingInfo -> optionalDimMemberIdSet.contains(mappingInfo.getMemberId()))
                            .map(MappingInfo::getMainId)
                            .map(mainId -> dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getMainEntityType(), mainId)
                                    .getString(matchPropType.getProp()))
                            .forEach(bizPropValSet::add);
                } else {
                    dimMemberMapping.getMappings().stream().map(MappingInfo::getMainId)
                            .map(mainId -> dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getMainEntityType(), mainId)
                                    .getString(matchPropType.getProp()))
                            .forEach(bizPropValSet::add);
                }
            }
            qFilterList.add(qFilter);
        }
    }

    /**
     * 添加过第二业务属性 过滤条件
     */
    private static void addAssistBizPropScopeFilter(MatchRuleBizBillQParam qParam, Map<String, IDataEntityProperty> bizBillAllFields,
                                                    DimMappingBaseDataProvider dimMappingBaseDataProvider, List<QFilter> qFilterList) {
        // Each business property with an assist property gets the assist property filtered by
        // values from the assist side of the same dimension mappings; entries without an assist
        // property, without a mapping, or whose mapping is not an assist entity are skipped.
        for (Map.Entry<String, String> next : qParam.getBizPropAndAssistBizProp().entrySet()) {
            String bizProp = next.getKey();
            String assistBizProp = next.getValue();
            DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);
            if (EmptyUtil.isEmpty(assistBizProp) || Objects.isNull(dimMemberMapping) || !dimMemberMapping.isAssistEntity()) {
                continue;
            }
            // The assist property reuses the business property's match type to pick which field of
            // the assist base data to read.
            MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);
            List<Long> optionalDimMemberIds = qParam.getBizPropDimMemberMappingOptionalValMap().get(bizProp);
            List<Object> assistBizPropValList;
            if (EmptyUtil.isNoEmpty(optionalDimMemberIds)) {
                Set<Long> optionalDimMemberIdSet = new HashSet<>(optionalDimMemberIds);
                assistBizPropValList = dimMemberMapping.getMappings().stream()
                        .filter(mappingInfo -> optionalDimMemberIdSet.contains(mappingInfo.getMemberId()))
                        .map(MappingInfo::getAssistId)
                        .map(assistId -> dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getAssistEntityType(), assistId)
                                .getString(matchPropType.getProp()))
                        .collect(Collectors.toList());
            } else {
                assistBizPropValList = dimMemberMapping.getMappings().stream().map(MappingInfo::getAssistId)
                        .map(assistId -> dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getAssistEntityType(), assistId)
                                .getString(matchPropType.getProp()))
                        .collect(Collectors.toList());
            }
            // Null entries are skipped because getBizPropFilter can return null and its result is
            // added unchecked below; the match is on the exact property string.
            Optional<QFilter> existQFilter = qFilterList.stream().filter(Objects::nonNull)
                    .filter(qFilter -> Objects.equals(qFilter.getProperty(), assistBizProp)).findAny();
            if (existQFilter.isPresent()) {
                // Merging into the existing set lets a row pass when its value is among either the
                // configured values or the mapped assist values.
                Set<Object> bizPropValSet = (HashSet<Object>)existQFilter.get().getValue();
                bizPropValSet.addAll(assistBizPropValList);
            } else {
                qFilterList.add(getBizPropFilter(assistBizProp, bizBillAllFields, matchPropType, assistBizPropValList));
            }
        }
    }

    /**
     * Builds the filter for one property, choosing its form by the metadata of the path's last
     * segment, and returns null for an empty value list. Base data filters by name when the match
     * type is NAME and by number otherwise; date-times become a range; anything else is an
     * in-filter on the values' string forms.
     */
    private static QFilter getBizPropFilter(String bizProp, Map<String, IDataEntityProperty> bizBillAllFields,
                                            MatchPropType matchPropType, List<Object> bizPropValList) {
        if (EmptyUtil.isEmpty(bizPropValList )) {
            return null;
        }
        String[] split = bizProp.split("\\.");
        IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
        if (iDataEntityProperty instanceof BasedataProp) {
            Set<String> bizPropValSet = bizPropValList.stream().map(Object::toString).collect(Collectors.toSet());
            return (matchPropType == MatchPropType.NAME) ? new QFilter(String.join(".", bizProp, "name"), "in", bizPropValSet) :
                    new QFilter(String.join(".", bizProp, "number"), "in", bizPropValSet);
        }
        if (iDataEntityProperty instanceof DateTimeProp) {
            // Two values are read as [upper, lower]: [b, a] gives prop >= a and prop <= b. A
            // single value is only an upper bound, and any other count yields no filter.
            if (bizPropValList.size() == 2) {
                return new QFilter(bizProp, ">=", bizPropValList.get(1))
                        .and(new QFilter(bizProp, "<=", bizPropValList.get(0)));
            } else if (bizPropValList.size() == 1) {
                return new QFilter(bizProp, "<=", bizPropValList.get(0));
            }
            return null;
        }
        Set<String> bizPropValSet = bizPropValList.stream().map(Object::toString).collect(Collectors.toSet());
        return new QFilter(bizProp, "in", bizPropValSet);
    }

    /**
     * 加载数据实体，多类型基础资料映射
     */
    private static Map<String, String> loadMultiTypeBaseDataMap(Set<String> queryProps, MatchRuleBizBillQParam qParam,
                                                                Map<String, IDataEntityProperty> bizBillAllFields) {
        // Extra fields are collected in fieldS and added after the loop, because adding to the
        // queryProps HashSet while iterating it would throw ConcurrentModificationException.
        Map<String, String> multiTypeBaseDataMap = new HashMap<>(16);
        List<String> fieldS = new ArrayList<>(16);
        for (String otherQueryProp : queryProps) {
            String[] split = otherQueryProp.split("\\.");
            // Resolving the type here also stores it in the parameter for assist properties,
            // through getBizPropMatchPropType.
            MatchPropType matchPropType = getBizPropMatchPropType(otherQueryProp, qParam);
            IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
            if (iDataEntityProperty instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                multiTypeBaseDataMap.put(otherQueryProp, itemClassProp.getTypePropName());
                // The type field is selected only when not already queried, but the returned map
                // records it either way.
                if (!queryProps.contains(itemClassProp.getTypePropName())) {
                    fieldS.add(itemClassProp.getTypePropName());
                }
                continue;
            }
            if (iDataEntityProperty instanceof BasedataProp) {
                // Base data is selected through the same .number or .name path that
                // buildBizBillInfo later reads; any type other than NUMBER, including none,
                // selects .name.
                if (matchPropType == MatchPropType.NUMBER) {
                    fieldS.add(otherQueryProp + ".number");
                } else {
                    fieldS.add(otherQueryProp + ".name");
                }
            }
        }
        queryProps.addAll(fieldS);
        return multiTypeBaseDataMap;
    }

    /**
     * 获取业务属性的匹配值类型, 未设置时取以其为辅助属性的业务属性的类型
     */
    private static MatchPropType getBizPropMatchPropType(String bizProp, MatchRuleBizBillQParam qParam) {
        // computeIfAbsent stores the derived type in the parameter's map, so later calls see it
        // directly. Example: with assist mapping {org to org2} and types {org to NAME}, asking for
        // org2 stores and returns NAME. If no business property has bizProp as its assist, the
        // lambda looks up a null key, normally yielding null, and a null result is not stored.
        return qParam.getBizPropAndPropType().computeIfAbsent(bizProp, key -> {
            String associateBizProp = qParam.getBizPropAndAssistBizProp().entrySet()
                    .stream().filter(entry -> Objects.equals(entry.getValue(), bizProp))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            return qParam.getBizPropAndPropType().get(associateBizProp);
        });
    }

    /**
     * Every queried field, including id and the derived .name, .number and type fields, becomes
     * one BizProps entry even when no value is set. Multi-type base data takes its name from
     * muTypeBaseDataValMap, base data takes its id plus number when the type is NUMBER and name
     * otherwise, dates stay dates, and other present fields are read as strings.
     */
    private static BillBizInfo buildBizBillInfo(DynamicObject bizBillDy, MatchRuleBizBillQParam qParam,
                                                Set<String> queryProps,
                                                Map<String, IDataEntityProperty> allFields,
                                                Map<String, Map<Long, String>> muTypeBaseDataValMap) {
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setEntityType(qParam.getEntityType());
        billBizInfo.setBillId(bizBillDy.getLong("id"));
        List<BizProps> bizPropsList = new ArrayList<>(queryProps.size());
        for (String bizProp : queryProps) {
            BizProps bizProps = new BizProps();
            String[] split = bizProp.split("\\.");
            bizProps.setBizProp(bizProp);
            bizPropsList.add(bizProps);
            MatchPropType matchPropType = getBizPropMatchPropType(bizProp, qParam);
            IDataEntityProperty iDataEntityProperty = allFields.get(split[split.length - 1]);
            if (iDataEntityProperty instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                Object itemTypeObjKey = bizBillDy.get(itemClassProp.getTypePropName());
                // With no type value on the row, or no name map loaded for that entity, the entry
                // keeps neither value nor id.
                if (itemTypeObjKey != null) {
                    String itemTypeKey = String.valueOf(itemTypeObjKey);
                    Map<Long, String> typeMap = muTypeBaseDataValMap.get(itemTypeKey);
                    if (typeMap != null) {
                        Long baseDataId = bizBillDy.getLong(bizProp);
                        // An id missing from the loaded names gives a null value while the id is
                        // still recorded.
                        Object bizVal = typeMap.get(bizBillDy.getLong(bizProp));
                        bizProps.setValue(bizVal);
                        bizProps.setBaseDataId(baseDataId);
                    }
                }

                continue;
            }
            if (iDataEntityProperty instanceof BasedataProp) {
                Long baseDataId = bizBillDy.getLong(bizProp);
                Object bizVal = (matchPropType == MatchPropType.NUMBER) ?
                        bizBillDy.getString(bizProp + ".number") :
                        bizBillDy.getString(bizProp + ".name");
                bizProps.setValue(bizVal);
                bizProps.setBaseDataId(baseDataId);
                continue;
            }
            if (iDataEntityProperty instanceof DateProp) {
                Object bizVal = bizBillDy.getDate(bizProp);
                bizProps.setValue(bizVal);
                continue;
            }
            // Fields the row does not carry are left without a value rather than read.
            if (bizBillDy.containsProperty(bizProp)) {
                Object bizVal = bizBillDy.getString(bizProp);
                bizProps.setValue(bizVal);
            }
        }
        // Runs after the loop so the subject entry is always appended last.
        matchSubject(qParam, bizPropsList, bizBillDy);
        billBizInfo.setBizProps(bizPropsList);
        return billBizInfo;
    }

    /**
     * Appends at most one entry, and nothing at all unless a rule and a plan system are given and
     * both the rule and its subject matching are enabled.
     */
    private static void matchSubject(MatchRuleBizBillQParam qParam, List<BizProps> bizPropsList, DynamicObject bizBillDy) {
        MatchRuleDTO matchRule = qParam.getMatchRule();
        FundPlanSystem fundPlanSystem = qParam.getFundPlanSystem();
        if (EmptyUtil.isEmpty(matchRule) || EmptyUtil.isEmpty(fundPlanSystem) || !matchRule.isMatchRule() ||
                EmptyUtil.isEmpty(matchRule.getSubjectMatchRuleInfo()) ||
                !matchRule.getSubjectMatchRuleInfo().isEnable()) {
            return;
        }
        List<MatchMapping> mappings = matchRule.getMappings();
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getMainDimList()
                .stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        String subjectProp = "";
        // The first mapping whose dimension among the plan system's main dimensions is of subject
        // type names the property; with none, subjectProp stays empty and the key becomes just
        // #matchValue.
        for (MatchMapping mapping : mappings) {
            Dimension currDim = dimensionMap.get(mapping.getDimId());
            if (EmptyUtil.isNoEmpty(currDim) && currDim.getDimType() == DimensionType.SUBJECTS) {
                subjectProp = mapping.getBizProp();
                break;
            }
        }
        SubjectMatchRuleInfo subjectMatchRuleInfo = matchRule.getSubjectMatchRuleInfo();
        List<SubjectMatchRuleMapping> subjectMatchRuleMapping = subjectMatchRuleInfo.getSubjectMatchRuleMapping();
        BizProps bizProps = new BizProps();
        Long subjectMatchValue = null;
        // A missing entry number becomes an empty string so the prefixed lookups in
        // toPlainDynamicObject still form a key.
        String entryNumber = (EmptyUtil.isNoEmpty(matchRule.getMappingEntryNumber()) ?
                matchRule.getMappingEntryNumber() : "");
        // Conditions are tried in list order and the first match wins; with no match the entry is
        // still added with a null value. Example: subject property p and a second mapping that
        // matches with subject 42 give entry p#matchValue with value 42.
        for (SubjectMatchRuleMapping matchRuleMapping : subjectMatchRuleMapping) {
            if (isMatchCondition(matchRuleMapping.getCondition(), bizBillDy,
                    subjectMatchRuleInfo.getEntityType(), entryNumber)) {
                subjectMatchValue = matchRuleMapping.getSubject();
                break;
            }
        }
        bizProps.setBizProp(subjectProp + "#matchValue");
        bizProps.setValue(subjectMatchValue);
        bizPropsList.add(bizProps);
    }

    /**
     * Tests a JSON-serialized CRCondition against one row: false for an empty expression or row;
     * otherwise the factory is initialised for entityName, asked which fields the condition reads,
     * and applied to a copy holding just those fields.
     */
    public static boolean isMatchCondition(String express, DynamicObject entity, String entityName, String entryNumber) {
        if (EmptyUtil.isEmpty(express) || EmptyUtil.isEmpty(entity)) {
            return false;
        }
        ConditionFactory conditionFactory = new ConditionFactory();
        CRCondition crCondition = SerializationUtils.fromJsonString(express, CRCondition.class);
        conditionFactory.init(crCondition, entityName);
        List<String> allFields = conditionFactory.getAllFields(crCondition);
        return conditionFactory.isMatchCondition(toPlainDynamicObject(entity, entryNumber, allFields));
    }

    /**
     * 将单据中的数据拷贝到新建的动态实体对象中
     */
    private static DynamicObject toPlainDynamicObject(DynamicObject entity, String entryNumber, List<String> allFields) {
        // The copy is built on a fresh type so the factory sees plain properties named by the
        // condition's field names rather than the row's own type.
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(dt, true);
        Map<String, IDataEntityProperty> propertyMap = entity.getDynamicObjectType().getProperties().stream()
                .collect(Collectors.toMap(IMetadata::getName, Function.identity()));
        for (String field : allFields) {
            Object value;
            Class<?> propertyType;
            // Row properties are matched by full name, including dotted entry-prefixed names, so a
            // field is found under its own name or under the entry number prefix. An entry field
            // is registered twice, under the prefixed and the plain name, with the same value; a
            // field found under neither is left out of the copy.
            if (propertyMap.containsKey(field)) {
                value = entity.get(field);
                propertyType = propertyMap.get(field).getPropertyType();
            } else if (propertyMap.containsKey(entryNumber + "." + field)) {
                value = entity.get(entryNumber + "." + field);
                propertyType = propertyMap.get(entryNumber + "." + field).getPropertyType();
                DynamicSimpleProperty entryProperty = new DynamicSimpleProperty(entryNumber + "." + field, propertyType, null);
                dt.registerSimpleProperty(entryProperty);
                entryProperty.setValueFast(obj, value);
            } else {
                continue;
            }
            DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, null);
            dt.registerSimpleProperty(property);
            property.setValueFast(obj, value);
        }
        return obj;
    }
}
