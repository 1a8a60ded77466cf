/*
 * Maps metric members. After the base fields it resolves the preset type, data type and use
 * scenario by number through ITypeEnum, and the metric type by code through its own enum. It also
 * copies the preset flag and the optional compute formula.
 */
package kd.tmc.cff.business.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.MetricMemberTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricDataType;
import kd.tmc.cff.common.enums.TemplateMetricType;

public class MetricMemberConverter extends AbstractMemberConverter {
    @Override
    protected DimMember createMember() {
        return new MetricMember();
    }

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        MetricMember metricMember = (MetricMember) super.convertToMember(memberPO);
        metricMember.setTemplateMetricType((TemplateMetricType) ITypeEnum.getByNumber(memberPO.getString("metricpresettype"), TemplateMetricType.class));
        metricMember.setDataType((TemplateMetricDataType) ITypeEnum.getByNumber(memberPO.getString("metricdatatype"),TemplateMetricDataType.class));
        metricMember.setPreSet(memberPO.getBoolean("preset"));
        // Read only when the record carries this property, so records loaded without it leave the
        // value string unset.
        if (memberPO.containsProperty("computeformulavalue_tag")) {
            metricMember.setValStr(memberPO.getString("computeformulavalue_tag"));
        }
        // 映射指标类型
        metricMember.setMetricType(MetricMemberTypeEnum.getEnumByCode(memberPO.getString("metrictype")));
        // 映射使用场景
        metricMember.setMetricUseType((MetricMemberUseTypeEnum) ITypeEnum.getByNumber(memberPO.getString("metricuse"), MetricMemberUseTypeEnum.class));
        return metricMember;
    }
}
