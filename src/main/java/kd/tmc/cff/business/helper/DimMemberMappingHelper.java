/*
 * Finds the stored dimension-member mapping that matches a bill's business values. The bill's
 * properties are gathered into a name-to-value map. Each stored mapping is then tested in order
 * against an optional member scope, the assist entity's property and the main entity's property,
 * read from base data that the provider supplies. The first mapping that passes every test is
 * returned, and null means no rule or no match.
 */
package kd.tmc.cff.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.match.BillBizInfo;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.provider.DimMappingBaseDataProvider;
import kd.tmc.cff.common.enums.MatchPropType;
import kd.tmc.cff.common.helper.StringHelper;

public class DimMemberMappingHelper {
    /**
     * 根据业务对象及匹配规则，获取对应的维度成员映射关系
     * @param matchMapping 匹配规则
     * @param billBizInfo 单据业务数据
     * @param enableOptionalMember 启用可选成员（启用时，只在可选成员范围进行匹配）
     * @param optionalMemberScope 可选成员范围（启用可选成员时，只在该范围内进行维度成员匹配）
     * @param dimMappingBaseDataProvider 维度成员基础资料缓存提供者
     * @return MappingInfo 维度成员映射关系
     */
    public static MappingInfo getMappingInfo(MatchMapping matchMapping, BillBizInfo billBizInfo,
                                             boolean enableOptionalMember, Set<Long> optionalMemberScope,
                                             DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        if (Objects.isNull(matchMapping.getDimMapping())) {
            return null;
        }

        // Built with a HashMap collector rather than Collectors.toMap, so null property values are
        // kept instead of throwing. If a property appears twice, the later value wins.
        Map<String, Object> bizPropsMap =
                billBizInfo.getBizProps().stream()
                        .collect(HashMap<String, Object>::new,
                                (m, v) -> m.put(v.getBizProp(), v.getValue()),
                                HashMap::putAll);
        DimMemberMapping dimMapping = matchMapping.getDimMapping();
        if (Objects.isNull(dimMapping)) {
            return null;
        }
        String bizProp = matchMapping.getBizProp();
        String assistBizProp = matchMapping.getAssistBizProp();
        Object bizPropValue = bizPropsMap.get(bizProp);
        Object assistBizValue = bizPropsMap.get(assistBizProp);

        // 匹配方式，默认对应名称
        MatchPropType matchPropType =
                Objects.isNull(matchMapping.getMatchPropType()) ? MatchPropType.NAME : matchMapping.getMatchPropType();
        // 历史映射信息
        List<MappingInfo> mappings = dimMapping.getMappings();
        // 目标映射信息
        for (MappingInfo mappingInfo : mappings) {
            // 可选成员筛选
            if (enableOptionalMember && !optionalMemberScope.contains(mappingInfo.getMemberId())) {
                continue;
            }

            Long assistId = mappingInfo.getAssistId();
            Long mainId = mappingInfo.getMainId();
            // 校验辅助维度成员是否对应
            if (dimMapping.isAssistEntity()) {
                String assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId)
                        .getString(matchPropType.getProp());
                // Objects.equals makes a missing business value match only a null base-data
                // property. The business value passes through StringHelper.trimIfString before the
                // comparison.
                if (!Objects.equals(StringHelper.trimIfString(assistBizValue), assistName)) {
                    continue;
                }
            }
            // 校验主维度成员是否对应
            String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId)
                    .getString(matchPropType.getProp());
            if (!Objects.equals(StringHelper.trimIfString(bizPropValue), mainName)) {
                continue;
            }
            // 主维度成员、辅助维度成员均校验成功，记录映射关系
            return mappingInfo;
        }
        return null;
    }
}
