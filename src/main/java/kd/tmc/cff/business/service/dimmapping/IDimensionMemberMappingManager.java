package kd.tmc.cff.business.service.dimmapping;

import java.util.List;

import kd.tmc.cff.business.dto.match.DimensionMemberMappingParam;

/**
 * 维度成员映射接口
 */
public interface IDimensionMemberMappingManager {

    /**
     * 匹配维度
     * @param dimensionMemberMappingParamList 维度匹配参数
     */
    void process(List<DimensionMemberMappingParam> dimensionMemberMappingParamList);

    /**
     * 匹配维度
     * @param dimensionMemberMappingParamList 维度匹配参数
     * @param dimensionId 方案维度标识
     */
    void process(List<DimensionMemberMappingParam> dimensionMemberMappingParamList, List<Long> dimensionId);
}
