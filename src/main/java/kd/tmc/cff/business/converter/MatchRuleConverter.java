/*
 * Converts match-rule records, held as DynamicObjects, into MatchRuleDTO objects, together with
 * their field-mapping entry rows and an optional linked subject match rule. convertToMatchRule
 * first scans every rule's entry rows to collect dimension-member-mapping ids. It loads all those
 * mappings in one repository call and groups them by id. It then passes the array and that lookup
 * map to the batch and single converters, so each entry row resolves its mapping from the shared
 * map instead of querying again. The subject match rule is reloaded from cache once per rule by
 * convertToSubjectMatchRule.
 */
package kd.tmc.cff.business.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.dto.match.MatchRuleDTO;
import kd.tmc.cff.business.dto.match.SubjectMatchRuleInfo;
import kd.tmc.cff.business.dto.match.SubjectMatchRuleMapping;
import kd.tmc.cff.business.repository.DimensionMemberMappingRepository;
import kd.tmc.cff.common.enums.ControlMatchType;
import kd.tmc.cff.common.enums.MatchPropType;
import kd.tmc.cff.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 匹配规则转换类
 */
public class MatchRuleConverter {


    /**
     * 单据匹配规则转为dto
     */
    public static List<MatchRuleDTO> convertToMatchRule(DynamicObject[] matchRules) {
        // Ids from all rules are gathered before any conversion, so the mapping repository is
        // called once for the whole array rather than once per entry row.
        List<Long> memberIds = new ArrayList<>(10);
        // 获取单据匹配规则字段映射分录的维度成员映射Id
        for (DynamicObject matchRule : matchRules) {
            DynamicObjectCollection matchRuleMappingEntrys = matchRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject matchRuleMappingEntry : matchRuleMappingEntrys) {
                Long memberId = matchRuleMappingEntry.getLong(
                        String.join(".", "entry_dimensionmembermap", "id")
                );
                // Rows whose referenced mapping id is empty are skipped, so only real references
                // reach the bulk load; duplicates are not removed, so the same id can appear more
                // than once in the list.
                if (EmptyUtil.isEmpty(memberId)) {
                    continue;
                }
                memberIds.add(memberId);
            }
        }
        List<DimMemberMapping> memberMappings = DimensionMemberMappingRepository.loadDimMemberMapping(memberIds);
        // Null mappings are dropped before grouping; grouping by id gives a list per id, and
        // getMemberMMappingById later uses only the first element of each list.
        Map<Long, List<DimMemberMapping>> memberMappingInfoMaps = memberMappings.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(DimMemberMapping::getId));
        return batchConvertToBillMatchRule(matchRules, memberMappingInfoMaps);
    }


    /**
     * 批量转化单据匹配规则
     */
    private static List<MatchRuleDTO> batchConvertToBillMatchRule(DynamicObject[] matchRules,
                                                                  Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        // Capacity matches the input, but null array elements produce no DTO, so the result can be
        // shorter than matchRules; it keeps the order of the non-null inputs.
        List<MatchRuleDTO> matchRuleList = new ArrayList<>(matchRules.length);
        for (DynamicObject matchRuleDy : matchRules) {
            MatchRuleDTO matchRule = singleConvertToBillMatchRule(matchRuleDy, memberMappingInfoMaps);
            if (matchRule != null) {
                matchRuleList.add(matchRule);
            }
        }
        return matchRuleList;
    }


    /**
     * 转化单据匹配规则
     */
    private static MatchRuleDTO singleConvertToBillMatchRule(DynamicObject matchRuleDy,
                                                             Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        if (matchRuleDy == null) {
            return null;
        }
        MatchRuleDTO matchRule = new MatchRuleDTO();
        Long id = matchRuleDy.getLong("id");
        // When the id field reads as 0, the primary key value is parsed as a long instead, e.g. a
        // pk whose text is "1001" gives id 1001.
        if (id.equals(0L)) {
            id = Long.valueOf(matchRuleDy.getPkValue().toString());
        }
        matchRule.setId(id);
        matchRule.setSystemId(matchRuleDy.getLong(String.join(".", "bodysys", "id")));
        // 名称
        matchRule.setName(matchRuleDy.getString("name"));
        // 编号
        matchRule.setNumber(matchRuleDy.getString("number"));
        // 单据类型
        matchRule.setEntityType(matchRuleDy.getString("businessbill.number"));
        // 取数用途
        matchRule.setFetchPurpose(matchRuleDy.getString("fetchpurpose"));
        // 异常条件
        matchRule.setExtraCondition(matchRuleDy.getString("abnormalcondition_real_TAG"));
        // 关联实体
        matchRule.setMappingEntryNumber(matchRuleDy.getString("linkentity"));
        // 适用条件
        matchRule.setApplyCondition(matchRuleDy.getString("applycondition_real_TAG"));
        // 可用标识
        matchRule.setEnable(matchRuleDy.getBoolean("enable"));

        DynamicObjectCollection mappingEntrys = matchRuleDy.getDynamicObjectCollection("entryentity");
        // Stays null rather than an empty list when the rule has no entry rows, so getMappings on
        // the DTO returns null in that case.
        List<MatchMapping> matchMappings = null;
        if (null != mappingEntrys && mappingEntrys.size() > 0) {
            // 单据字段匹配分录
            matchMappings = new ArrayList<>(mappingEntrys.size());
            for (DynamicObject mappingEntryDy : mappingEntrys) {
                MatchMapping matchMapping = new MatchMapping();
                matchMapping.setDimId(mappingEntryDy.getLong(String.join(".", "entry_dimensiondetail", "id")));
                matchMapping.setBizProp(mappingEntryDy.getString("entry_businessbillfield"));
                matchMapping.setAssistBizProp(mappingEntryDy.getString("entry_secondbusinessbill"));
                matchMapping.setSkipNullVal(mappingEntryDy.getBoolean("entry_allowempty"));
                // 维度成员映射
                DimMemberMapping dimMemberMapping = Optional.ofNullable(mappingEntryDy
                                .getDynamicObject("entry_dimensionmembermap")).map(
                                o -> getMemberMMappingById(memberMappingInfoMaps, (Long) o.getPkValue()))
                        .orElse(null);
                // The mapping comes from the map built in convertToMatchRule, looked up by the
                // referenced object's pk; null is stored when the row has no reference or that id
                // was not loaded.
                matchMapping.setDimMapping(dimMemberMapping);
                String matchProp = mappingEntryDy.getString("entry_matchprop");
                // The match prop type is left unset when the field is empty.
                if (EmptyUtil.isNotEmpty(matchProp)) {
                    matchMapping.setMatchPropType(MatchPropType.getByNumber(matchProp));
                }
                // 默认值
                DynamicObject defMember = mappingEntryDy.getDynamicObject("entry_defmember");
                if (EmptyUtil.isNoEmpty(defMember)) {
                    matchMapping.setDefMember(defMember.getLong("id"));
                }
                // 关系
                String mapRelation = mappingEntryDy.getString("entry_maprelation");
                // Only the EQUALS and CONTAINS relation codes are translated; any other code, or
                // an empty one, leaves the match type unset.
                if (MatchRuleMapRelationEnum.EQUALS.getCode().equals(mapRelation)) {
                    matchMapping.setMatchType(ControlMatchType.EQUALS);
                } else if (MatchRuleMapRelationEnum.CONTAINS.getCode().equals(mapRelation)) {
                    matchMapping.setMatchType(ControlMatchType.CONTAIN);
                }
                matchMappings.add(matchMapping);
            }
        }
        // 单据字段匹配分录
        matchRule.setMappings(matchMappings);
        // 启用科目匹配规则
        matchRule.setMatchRule(matchRuleDy.getBoolean("ismatchrule"));
        // 科目匹配规则
        DynamicObject subjectMatchRule = matchRuleDy.getDynamicObject("subjectmatchrule");
        // A rule without a linked subject match rule gets null here.
        matchRule.setSubjectMatchRuleInfo(convertToSubjectMatchRule(subjectMatchRule));
        return matchRule;
    }

    /**
     * Returns null for an empty reference; otherwise it reloads the cff_subjectmatchrule record by
     * pk from cache, so the fields read below come from that cached record rather than from the
     * reference passed in.
     */
    public static SubjectMatchRuleInfo convertToSubjectMatchRule(DynamicObject subjectMatchRule) {
        if (EmptyUtil.isEmpty(subjectMatchRule)) {
            return null;
        }
        subjectMatchRule = TmcDataServiceHelper.loadSingleFromCache(subjectMatchRule.getPkValue(), "cff_subjectmatchrule");
        SubjectMatchRuleInfo subjectMatchRuleInfo= new SubjectMatchRuleInfo();
        //subjectMatchRuleInfo主体
        subjectMatchRuleInfo.setId(subjectMatchRule.getLong("id"));
        // businessbill, bodysys and defsubject are dereferenced without null checks, so the cached
        // record must have all three set.
        subjectMatchRuleInfo.setEntityType(subjectMatchRule.getDynamicObject("businessbill").getString("id"));
        subjectMatchRuleInfo.setSystemId(subjectMatchRule.getDynamicObject("bodysys").getLong("id"));
        subjectMatchRuleInfo.setDefSubject(subjectMatchRule.getDynamicObject("defsubject").getLong("id"));
        subjectMatchRuleInfo.setEnable(subjectMatchRule.getBoolean("enable"));
        //subjectMatchRuleInfo分录
        DynamicObjectCollection entry = subjectMatchRule.getDynamicObjectCollection("entry");
        List<SubjectMatchRuleMapping> mappings = new ArrayList<>();
        // Each entry row becomes one condition-to-subject pair, in row order; every row must have
        // a subject, because its id is read directly.
        for (DynamicObject entryRow : entry) {
            String condition = entryRow.getString("conditiondata_tag");
            DynamicObject subject = entryRow.getDynamicObject("subject");
            mappings.add(new SubjectMatchRuleMapping(condition, subject.getLong("id")));
        }
        subjectMatchRuleInfo.setSubjectMatchRuleMapping(mappings);
        return subjectMatchRuleInfo;
    }



    /**
     * Returns the first mapping grouped under the id, or null when the id is absent or its list is
     * empty.
     */
    private static DimMemberMapping getMemberMMappingById(Map<Long, List<DimMemberMapping>> memberMappingInfoMaps,
                                                          Long memberId) {
        List<DimMemberMapping> dimMemberMappings = memberMappingInfoMaps.get(memberId);
        if (dimMemberMappings == null || dimMemberMappings.size() == 0) {
            return null;
        }
        return dimMemberMappings.get(0);
    }
}
