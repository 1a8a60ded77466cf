/*
 * Describes a metric member. It adds a preset flag, the value type and value string, the template
 * metric type and data type, and the metric's use type and type. Its create() override makes the
 * inherited copy() return a MetricMember, but that copy sets none of these added fields.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import kd.tmc.cff.common.enums.MetricMemberTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.MetricValType;
import kd.tmc.cff.common.enums.TemplateMetricDataType;
import kd.tmc.cff.common.enums.TemplateMetricType;

public class MetricMember extends DimMember {

    private boolean preSet;
    private MetricValType valType;
    private String valStr;
    private TemplateMetricType templateMetricType;
    private TemplateMetricDataType dataType;
    private MetricMemberUseTypeEnum metricUseType;
    private MetricMemberTypeEnum metricType;

    public TemplateMetricDataType getDataType() {
        return dataType;
    }

    public void setDataType(TemplateMetricDataType dataType) {
        this.dataType = dataType;
    }

    public boolean isPreSet() {
        return preSet;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public MetricValType getValType() {
        return valType;
    }

    public void setValType(MetricValType valType) {
        this.valType = valType;
    }

    public String getValStr() {
        return valStr;
    }

    public void setValStr(String valStr) {
        this.valStr = valStr;
    }

    public TemplateMetricType getTemplateMetricType() {
        return templateMetricType;
    }

    public void setTemplateMetricType(TemplateMetricType templateMetricType) {
        this.templateMetricType = templateMetricType;
    }

    public MetricMemberTypeEnum getMetricType() {
        return metricType;
    }

    public void setMetricType(MetricMemberTypeEnum metricType) {
        this.metricType = metricType;
    }

    public MetricMemberUseTypeEnum getMetricUseType() {
        return metricUseType;
    }

    public void setMetricUseType(MetricMemberUseTypeEnum metricUseType) {
        this.metricUseType = metricUseType;
    }

    /**
     * Makes DimMember.copy() build a MetricMember.
     */
    @Override
    protected DimMember create() {
        return new MetricMember();
    }
}
