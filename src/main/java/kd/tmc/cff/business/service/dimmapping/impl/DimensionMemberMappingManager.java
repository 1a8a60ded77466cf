/*
 * Matches a batch of parameters against the requested dimensions using one base data provider,
 * built once from every member mapping the batch's rules use for those dimensions. For each
 * parameter and each requested dimension it takes the first rule mapping for that dimension and
 * tries the mapping table. If that fails, it filters all members of the dimension with the rule's
 * predicate. Every matching member is recorded. A non-system dimension with no matching member
 * gets an unmatched MatchValue.
 */
package kd.tmc.cff.business.service.dimmapping.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.match.BillMatchRule;
import kd.tmc.cff.business.dto.match.BizProps;
import kd.tmc.cff.business.dto.match.DimensionMemberMappingParam;
import kd.tmc.cff.business.dto.match.MatchInfo;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.dto.match.MatchValue;
import kd.tmc.cff.business.provider.DimMappingBaseDataProvider;
import kd.tmc.cff.common.helper.StringHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 维度成员匹配器
 */
public class DimensionMemberMappingManager extends AbstractDimensionMemberMappingManager {


    /**
     * 匹配维度
     * @param dimensionMemberMappingParamList 维度匹配参数
     * @param matchDimensionId 方案维度标识
     */
    @Override
    public void doProcess(List<DimensionMemberMappingParam> dimensionMemberMappingParamList, List<Long> matchDimensionId) {
        // Removes duplicate ids. Iteration follows hash order, not the caller's order, so
        // dimensions are processed in an unspecified sequence.
        Set<Long> dimensionIds = new HashSet<>(matchDimensionId);
        // 获取所有维度成员映射
        List<DimMemberMapping> dimMemberMappingList = dimensionMemberMappingParamList.stream()
                .map(DimensionMemberMappingParam::getBillMatchRule)
                .filter(Objects::nonNull)
                .map(BillMatchRule::getMappings)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(matchMapping -> dimensionIds.contains(matchMapping.getDimId()))
                .map(MatchMapping::getDimMapping)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // 维度成员映射基础值提供方
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);
        // 匹配维度
        for (DimensionMemberMappingParam dimensionMemberMappingParam : dimensionMemberMappingParamList) {
            // Every parameter shares the same provider, so base data is collected once per batch
            // rather than per bill.
            doProcess(dimensionMemberMappingParam, dimMappingBaseDataProvider, dimensionIds);
        }
    }

    private void doProcess(DimensionMemberMappingParam dimensionMemberMappingParam, DimMappingBaseDataProvider dimMappingBaseDataProvider, Set<Long> dimensionIds){
        BillMatchRule matchRule = dimensionMemberMappingParam.getBillMatchRule();
        if (matchRule == null) {
            return;
        }
        List<MatchMapping> mappings = matchRule.getMappings();
        FundPlanSystem system = dimensionMemberMappingParam.getFundPlanSystem();
        // When a bill repeats a property key, the first value is kept.
        Map<String, Object> billBizPropMap = dimensionMemberMappingParam.getBillBizInfo()
                .getBizProps()
                .stream()
                .collect(HashMap::new, (map, prop) -> {
                    if (!map.containsKey(prop.getBizProp())) {
                        map.put(prop.getBizProp(), prop.getValue());
                    }
                }, HashMap::putAll);
        MatchInfo businessDTO = dimensionMemberMappingParam.getBusinessDTO();
        for (Long dimensionId : dimensionIds) {
            // Requested dimensions that are not main dimensions of this parameter's fund plan
            // system are skipped.
            Dimension dimension = system.getMainDimensionByDimensionId(dimensionId);
            if(EmptyUtil.isEmpty(dimension)){
                continue;
            }
            // Only the first mapping for a dimension is used; any later mappings for the same
            // dimension id are ignored.
            Optional<MatchMapping> first = mappings.stream()
                    .filter(matchMapping -> Objects.equals(matchMapping.getDimId(), dimensionId))
                    .findFirst();
            if(!first.isPresent()){
                continue;
            }
            MatchMapping dimensionMatchMapping = first.get();
            // A mapping-table hit settles the dimension, so neither predicate matching nor failure
            // recording runs for it.
            boolean matchDimMapping = processDimMappingMember(businessDTO, dimension, dimensionMatchMapping, billBizPropMap, dimMappingBaseDataProvider);
            if(matchDimMapping){
                continue;
            }

            String bizProp = dimensionMatchMapping.getBizProp();
            Object bizPropValue = billBizPropMap.get(bizProp);
            Predicate<DimMember> reportOrgPredicate = getDimensionPredicate(dimensionMatchMapping, bizPropValue);

            // Scans every member of the dimension, so several members can match. Each is recorded
            // below: period dimensions keep them all, while org, subject and currency keep only
            // the last one written.
            List<DimMember> dimMemberList = dimension.getAllDimMemberList().stream().filter(reportOrgPredicate).collect(Collectors.toList());

            // No member matched, so a non-system dimension is recorded as unmatched, keeping the
            // bill's original text.
            if(EmptyUtil.isEmpty(dimMemberList)){
                recordOptionalMatchInfo(false, businessDTO, dimension, StringHelper.getStringValue(bizPropValue), dimensionMatchMapping);
                continue;
            }
            for (DimMember dimMember: dimMemberList) {
                recordBusinessInfo(businessDTO, dimension, dimMember.getId(), dimensionMatchMapping);
            }
            // With success true this call adds nothing; the matches were already recorded in the
            // loop above.
            recordOptionalMatchInfo(true, businessDTO, dimension, StringHelper.getStringValue(bizPropValue), dimensionMatchMapping);
        }
    }

    /**
     * Only failures on non-system dimensions are written. They become a MatchValue with an empty
     * member, the bill's original string and the rule's skip-null flag, marked not matched. A null
     * or non-MatchInfo target is ignored.
     */
    private void recordOptionalMatchInfo(boolean success, Object businessDTO, Dimension dimension, String originalStringValue, MatchMapping matchMapping){
        if(Objects.isNull(businessDTO) || !(businessDTO instanceof MatchInfo)){
            return;
        }
        MatchInfo matchInfo = (MatchInfo) businessDTO;
        if(!success && !dimension.getDimType().isSystemDim()){
            MatchValue controlMatchVal = new MatchValue(dimension, "", originalStringValue, null, matchMapping.isSkipNullVal());
            controlMatchVal.setMatched(false);
            matchInfo.getOptionalDimMatchValues().add(controlMatchVal);
        }
    }

}
