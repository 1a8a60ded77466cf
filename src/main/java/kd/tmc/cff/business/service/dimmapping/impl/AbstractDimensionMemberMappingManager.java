/*
 * Matches a bill's business property values against the members of a fund plan system's dimensions
 * and writes the matched member ids into a MatchInfo. Both public process methods drop parameters
 * that lack a match rule, bill business info or fund plan system, then hand the rest to the
 * subclass doProcess. A subclass first tries processDimMappingMember, which looks values up in an
 * explicit member mapping table through a DimMappingBaseDataProvider. If that fails it filters
 * dimension members with getDimensionPredicate. recordBusinessInfo then routes each hit to the
 * org, subject, currency, period or optional-dimension slot, chosen by dimension type.
 */
package kd.tmc.cff.business.service.dimmapping.impl;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.match.DimensionMemberMappingParam;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.business.dto.match.MatchInfo;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.dto.match.MatchValue;
import kd.tmc.cff.business.provider.DimMappingBaseDataProvider;
import kd.tmc.cff.business.service.dimmapping.IDimensionMemberMappingManager;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.ControlMatchType;
import kd.tmc.cff.common.enums.MatchPropType;
import kd.tmc.cff.common.helper.StringHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>维度匹配抽象类.</p>
 *
 */
public abstract class AbstractDimensionMemberMappingManager implements IDimensionMemberMappingManager {

    /**
     * Shared with subclasses, which log through it as well.
     */
    protected static final Log logger = LogFactory.getLog(AbstractDimensionMemberMappingManager.class);

    /**
     * Defaults the dimensions to match to every main dimension id of each parameter's fund plan
     * system. Ids repeat when several parameters share a dimension; the subclass collapses them
     * into a set.
     */
    @Override
    public void process(List<DimensionMemberMappingParam> dimensionMemberMappingParamList) {
        // A null or empty list ends the call before any dimension ids are collected.
        if(EmptyUtil.isEmpty(dimensionMemberMappingParamList)){
            return;
        }
        List<Long> dimIds = dimensionMemberMappingParamList.stream()
                .map(DimensionMemberMappingParam::getFundPlanSystem)
                .filter(Objects::nonNull)
                .map(FundPlanSystem::getMainDimList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(Dimension::getId)
                .collect(Collectors.toList());
        process(dimensionMemberMappingParamList, dimIds);
    }

    @Override
    public void process(List<DimensionMemberMappingParam> dimensionMemberMappingParamList, List<Long> matchDimensionId) {
        // An empty dimension list means there is nothing to match, so the parameter list is left
        // untouched.
        if(EmptyUtil.isEmpty(dimensionMemberMappingParamList) || EmptyUtil.isEmpty(matchDimensionId)){
            return;
        }
        logger.info("匹配维度:{}",matchDimensionId);
        // Removal goes through the iterator and changes the caller's list in place, so the list
        // must be modifiable. After this loop doProcess can read the rule, business info and fund
        // plan system without null checks.
        Iterator<DimensionMemberMappingParam> iterator = dimensionMemberMappingParamList.iterator();
        while(iterator.hasNext()){
            DimensionMemberMappingParam next = iterator.next();
            if(Objects.isNull(next.getBillMatchRule())){
                iterator.remove();
                continue;
            }
            if(Objects.isNull(next.getBillBizInfo())){
                iterator.remove();
                continue;
            }
            if(Objects.isNull(next.getFundPlanSystem())){
                iterator.remove();
                continue;
            }
        }
        doProcess(dimensionMemberMappingParamList, matchDimensionId);
    }

    /**
     * Receives only the parameters that survived the null filtering in process.
     */
    protected abstract void doProcess(List<DimensionMemberMappingParam> dimensionMemberMappingParamList, List<Long> dimensionId);

    /**
     * 获取维度过滤器
     * @param dimensionMatchMapping 维度匹配规则
     * @param bizPropValue 单据属性值
     * @return 过滤器
     */
    protected Predicate<DimMember> getDimensionPredicate(MatchMapping dimensionMatchMapping, Object bizPropValue){
        // Read once, outside the lambda, so every member tested by the returned predicate uses the
        // same rule settings.
        MatchPropType matchPropType = dimensionMatchMapping.getMatchPropType();
        ControlMatchType matchType = dimensionMatchMapping.getMatchType();
        return dimMember ->{
            // With no property type the member object itself is compared. This is the only path
            // where a PeriodMember reaches the date-range branch of matchContains.
            if(matchPropType == null){
                if (matchType == ControlMatchType.EQUALS) {
                    return Objects.equals(StringHelper.getStringValue(bizPropValue), StringHelper.trimIfString(dimMember));
                }
                if (matchType == ControlMatchType.CONTAIN) {
                    return matchContains(StringHelper.getStringValue(bizPropValue), dimMember);
                }
            }
            // When a property type is set, the compared text is the member's name or number,
            // chosen by that type.
            String value = "";
            if(matchPropType == MatchPropType.NAME){
                value = dimMember.getName();
            }
            if(matchPropType == MatchPropType.NUMBER){
                value = dimMember.getNumber();
            }

            if (matchType == ControlMatchType.EQUALS) {
                return Objects.equals(StringHelper.getStringValue(bizPropValue), value);
            }
            if (matchType == ControlMatchType.CONTAIN) {
                return matchContains(StringHelper.getStringValue(bizPropValue), value);
            }
            // Match types other than EQUALS and CONTAIN never match, so the predicate rejects
            // every member.
            return false;
        };
    }

    /**
     * 匹配维度
     * @param businessDTO 匹配上下文
     * @param dimension 维度
     * @param matchMapping 匹配规则映射
     * @param bizPropsMap 业务字段属性map
     * @param dimMappingBaseDataProvider 维度映射基础数据提供者
     * @return 是否匹配成功
     */
    protected boolean processDimMappingMember(MatchInfo businessDTO, Dimension dimension, MatchMapping matchMapping, Map<String, Object> bizPropsMap, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        DimMemberMapping dimMapping = matchMapping.getDimMapping();
        // Without a mapping table this returns false, which makes the caller fall back to
        // predicate matching.
        if(Objects.isNull(dimMapping)){
            return false;
        }
        ControlMatchType matchType = matchMapping.getMatchType();
        String bizProp = matchMapping.getBizProp();
        String assistBizProp = matchMapping.getAssistBizProp();
        // Either value is null when the bill carries no such property.
        Object bizPropValue = bizPropsMap.get(bizProp);
        Object assistBizValue = bizPropsMap.get(assistBizProp);

        // Defaults to NAME. The enum's number, lowercased, is the field name read from each loaded
        // base data object.
        MatchPropType matchPropType = CommonUtils.getOrDefault(matchMapping.getMatchPropType(), MatchPropType.NAME);

        List<MappingInfo> mappings = dimMapping.getMappings();

        // Rows are tried in list order, and the first row that passes every check wins and returns
        // true at once.
        for (MappingInfo mappingInfo : mappings) {
            Long assistId = mappingInfo.getAssistId();
            Long mainId = mappingInfo.getMainId();

            // For mappings with an assist entity, a row must also match the assist bill value.
            // Rows whose assist base data cannot be loaded are skipped rather than failing the
            // call.
            if(dimMapping.isAssistEntity()){
                DynamicObject assistBaseData = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId);
                if(Objects.isNull(assistBaseData)){
                    continue;
                }
                boolean matchResult = false;
                String assistName = assistBaseData.getString(matchPropType.getNumber().toLowerCase());
                if (matchType == ControlMatchType.EQUALS) {
                    matchResult = Objects.equals(StringHelper.getStringValue(assistBizValue), assistName);
                } else if (matchType == ControlMatchType.CONTAIN) {
                    matchResult = matchContains(StringHelper.getStringValue(assistBizValue), assistName);
                }
                if(!matchResult){
                    continue;
                }
            }
            // Rows whose main base data is not available from the provider are skipped.
            DynamicObject baseData = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId);
            if(Objects.isNull(baseData)){
                continue;
            }
            String mainName = baseData.getString(matchPropType.getNumber().toLowerCase());
            boolean matchResult = false;
            if (matchType == ControlMatchType.EQUALS) {
                matchResult = Objects.equals(StringHelper.getStringValue(bizPropValue), mainName);
            } else if (matchType == ControlMatchType.CONTAIN) {
                matchResult = matchContains(StringHelper.getStringValue(bizPropValue), mainName);
            }
            if(!matchResult){
                continue;
            }
            Long memberId = mappingInfo.getMemberId();
            logger.info("按维度成员映射匹配到维度:{}，业务单据字段:{},维度成员映射：{}，主业务单据字段:{}", memberId, bizProp, dimMapping.getName() , mainName);
            // A row with an empty member id still counts as a match and returns true, but nothing
            // is recorded except, for currency dimensions, the source id below.
            if(EmptyUtil.isNoEmpty(memberId)){
                recordBusinessInfo(businessDTO, dimension, memberId, matchMapping);
            }
            // Stores the id of the matched main base data record, not the dimension member id.
            if(dimension.getDimType().isCurrencyDim()){
                businessDTO.setCurrencySourceId(mainId);
            }
            return true;
        }
        return false;
    }

    /**
     * A null matchInfo is ignored. The type checks run in order (org, subject, currency, period),
     * and the first true one wins. Org, subject and currency overwrite a single field, so a later
     * call replaces an earlier value. Period ids are appended. Any other dimension adds a
     * MatchValue carrying the rule's skip-null flag.
     */
    protected void recordBusinessInfo(MatchInfo matchInfo, Dimension dimension, Long value, MatchMapping matchMapping){
        if(Objects.nonNull(matchInfo)){
            if(dimension.getDimType().isOrgDim()){
                matchInfo.setReportOrgId(value);
                return;
            }
            if(dimension.getDimType().isSubjectDim()){
                matchInfo.setSubjectId(value);
                return;
            }
            if(dimension.getDimType().isCurrencyDim()){
                matchInfo.setCurrencyId(value);
                return;
            }
            if(dimension.getDimType().isPeriodDim()){
                matchInfo.getPeriodMemIds().add(value);
                return;
            }
            MatchValue controlMatchVal = new MatchValue(dimension, value, matchMapping.isSkipNullVal());
            matchInfo.getOptionalDimMatchValues().add(controlMatchVal);
        }
    }

    /**
     * An empty source never matches. For a PeriodMember the source must parse as yyyy-MM-dd, and
     * the period's start and end are cut to whole days by formatting and re-parsing. The range is
     * inclusive: a source equal to the end day matches, because both sides are compared at
     * midnight. Unparsable input or a missing bound gives false.
     */
    private boolean matchContains(String source, Object target) {
        if(EmptyUtil.isEmpty(source)){
            return false;
        }
        if(target instanceof PeriodMember){
            PeriodMember periodMember = (PeriodMember) target;
            Date date = DateUtils.stringToDate(StringHelper.getStringValue(source), "yyyy-MM-dd");
            if(date == null){
                return false;
            }
            Date startDate = periodMember.getStartDate();
            Date endDate = periodMember.getEndDate();
            if(Objects.isNull(startDate) || Objects.isNull(endDate)){
                return false;
            }
            startDate = DateUtils.stringToDate(DateUtils.formatString(startDate, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
            endDate = DateUtils.stringToDate(DateUtils.formatString(endDate, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
            if(date.before(startDate)){
                return false;
            }
            if(date.after(endDate)){
                return false;
            }
            return true;
        }
        // The member text must contain the bill value, not the reverse. For example, source "Bank"
        // and target "City Bank" match, but source "City Bank" and target "Bank" do not.
        return StringHelper.getStringValue(target).contains(StringHelper.getStringValue(source));
    }
}
