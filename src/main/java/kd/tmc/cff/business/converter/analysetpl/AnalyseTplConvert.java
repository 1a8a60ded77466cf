/*
 * Builds analysis-template chart DTOs from the component rows of a large board. convertLargeBoard
 * reads each component's type and sends the component to one of four converters, adding the result
 * to the matching list held by the board DTO. The line, cycle and combination converters copy the
 * name, the use type and, where it applies, the series dimension. They also turn each series-value
 * entry row into a ChartSeriesEntryDTO. The business-chart converter also deserializes a JSON data
 * setting and builds metric members from multi-select base data; for the total-funds-gap use type
 * it may take its data setting from a series row instead.
 */
package kd.tmc.cff.business.converter.analysetpl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartCycleDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartLineDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplChartMetricDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricDataType;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds only static methods, and no state is shared between calls.
 */
public class AnalyseTplConvert {

    /**
     * @Title convertLargeBoard
     * @Description 将数据库商机转换为服务层DTO
     * @Params 组件集合
     * @Return 看板DTO
     */
    public static AnalyseTplLargeBoardDTO convertLargeBoard(List<DynamicObject> chartComponentList) {
        AnalyseTplLargeBoardDTO largeBoardDTO = new AnalyseTplLargeBoardDTO();
        // The four lists come from the board's getters and are filled in place. Those getters must
        // therefore return the board's own mutable lists, or the converted charts will not appear
        // in the returned board.
        List<AnalyseTplChartMetricDTO> bizCharts = largeBoardDTO.getDataMetrics();
        List<AnalyseTplChartLineDTO> lineCharts = largeBoardDTO.getChartLineDTO();
        List<AnalyseTplChartCombinaDTO> chartCombinaDTO = largeBoardDTO.getChartCombinaDTO();
        List<AnalyseTplChartCycleDTO> chartCycleDTO = largeBoardDTO.getChartCycleDTO();

        // Within each list, components keep their input order. The list and its items must be
        // non-null, because each component is read before any check.
        for (DynamicObject component : chartComponentList) {
            String componentType = component.getString("componenttype");

            // Components without a type, or whose type matches none of the four kinds, are dropped
            // silently.
            if (EmptyUtil.isEmpty(componentType)) {
                continue;
            }

            // The checks run in this order and the first match wins, so a type accepted by several
            // predicates goes to the earliest branch.
            if (ComponentTypeEnum.isBizChart(componentType)) { // 商机图表
                AnalyseTplChartMetricDTO metricDTO = AnalyseTplConvert.convertBizChart(component);
                // The converters return null only for a null component, and this check keeps such
                // nulls out of the lists.
                if (EmptyUtil.isNoEmpty(metricDTO)) {
                    bizCharts.add(metricDTO);
                }
            } else if (ComponentTypeEnum.isLineChart(componentType)) { // 折线图

                AnalyseTplChartLineDTO metricDTO = AnalyseTplConvert.convertLineChart(component);
                if (EmptyUtil.isNoEmpty(metricDTO)) {
                    lineCharts.add(metricDTO);
                }
            } else if (ComponentTypeEnum.isCombinaChart(componentType)) { // 组合图

                AnalyseTplChartCombinaDTO metricDTO = AnalyseTplConvert.convertCombinaChart(component);
                if (EmptyUtil.isNoEmpty(metricDTO)) {
                    chartCombinaDTO.add(metricDTO);
                }
            } else if (ComponentTypeEnum.isCircleChart(componentType)) { // 环图

                AnalyseTplChartCycleDTO metricDTO = AnalyseTplConvert.convertCycleChart(component);
                if (EmptyUtil.isNoEmpty(metricDTO)) {
                    chartCycleDTO.add(metricDTO);
                }
            }
        }

        return largeBoardDTO;
    }

    public static AnalyseTplChartLineDTO convertLineChart(DynamicObject component) {
        // A null component gives null, which convertLargeBoard skips.
        if (Objects.isNull(component)) {
            return null;
        }

        AnalyseTplChartLineDTO metricDTO = new AnalyseTplChartLineDTO();
        metricDTO.setName(component.getString("name"));
        metricDTO.setUseType(component.getString("usetype"));
        // 设置纵坐标维度
        metricDTO.setLeftSeriesDim(component.getString("leftseriesdim"));
        // 设置柱状集合
        DynamicObjectCollection seriesEntry = component.getDynamicObjectCollection("seriesvalueentry");
        // Each series row becomes one ChartSeriesEntryDTO, in row order. With no rows the setter
        // is not called, and the DTO keeps whatever series list it starts with.
        if (EmptyUtil.isNoEmpty(seriesEntry)) {
            List<ChartSeriesEntryDTO> seriesEntryDTOS = seriesEntry.stream()
                    .map(ChartSeriesEntryDTO::convertDbDTO).collect(Collectors.toList());
            metricDTO.setSeriesEntries(seriesEntryDTOS);
        }

        return metricDTO;
    }


    public static AnalyseTplChartCycleDTO convertCycleChart(DynamicObject component) {
        if (Objects.isNull(component)) {
            return null;
        }

        // Unlike the line and combination charts, a cycle chart reads no series dimension; only
        // the name, the use type and the series rows are copied.
        AnalyseTplChartCycleDTO metricDTO = new AnalyseTplChartCycleDTO();
        metricDTO.setName(component.getString("name"));
        metricDTO.setUseType(component.getString("usetype"));

        // 设置柱状集合
        DynamicObjectCollection seriesEntry = component.getDynamicObjectCollection("seriesvalueentry");
        if (EmptyUtil.isNoEmpty(seriesEntry)) {
            List<ChartSeriesEntryDTO> seriesEntryDTOS = seriesEntry.stream()
                    .map(ChartSeriesEntryDTO::convertDbDTO).collect(Collectors.toList());
            metricDTO.setSeriesEntries(seriesEntryDTOS);
        }

        return metricDTO;
    }


    public static AnalyseTplChartCombinaDTO convertCombinaChart(DynamicObject component) {
        if (Objects.isNull(component)) {
            return null;
        }

        // The combination chart reads the same leftseriesdim field and series rows as the line
        // chart. It stores them as its Y-axis dimension and Y-axis series entries.
        AnalyseTplChartCombinaDTO metricDTO = new AnalyseTplChartCombinaDTO();
        metricDTO.setName(component.getString("name"));
        metricDTO.setUseType(component.getString("usetype"));
        // 纵坐标维度
        metricDTO.setYAxisSeriesDim(component.getString("leftseriesdim"));
        // 设置柱状集合
        DynamicObjectCollection seriesEntry = component.getDynamicObjectCollection("seriesvalueentry");
        if (EmptyUtil.isNoEmpty(seriesEntry)) {
            List<ChartSeriesEntryDTO> seriesEntryDTOS = seriesEntry.stream()
                    .map(ChartSeriesEntryDTO::convertDbDTO).collect(Collectors.toList());
            metricDTO.setYAxisSeriesEntries(seriesEntryDTOS);
        }

        return metricDTO;
    }

    public static AnalyseTplChartMetricDTO convertBizChart(DynamicObject component) {
        if (Objects.isNull(component)) {
            return null;
        }

        AnalyseTplChartMetricDTO metricDTO = new AnalyseTplChartMetricDTO();
        metricDTO.setName(component.getString("name"));
        metricDTO.setUseType(component.getString("usetype"));
        metricDTO.setMainDim(component.getString("maindim"));
        metricDTO.setIndexItem(component.getString("indexitem_head"));
        metricDTO.setPeriodValType(component.getString("periodvaltype"));
        // Missing showpercent or cashflow values are taken as false through
        // CommonUtils.getOrDefault.
        metricDTO.setShowPercent(CommonUtils.getOrDefault(component.getBoolean("showpercent"), false));
        metricDTO.setConsiderCashFlow(CommonUtils.getOrDefault(component.getBoolean("cashflow"), false));

        String dataSetting = component.getString("datasetting_head_tag");
        // The header data setting is JSON text deserialized into ChartSeriesEntryDimInfoDTO, and
        // an empty string leaves the setting unset. The total-funds-gap block below may later
        // replace it.
        if (EmptyUtil.isNoEmpty(dataSetting)) {
            ChartSeriesEntryDimInfoDTO chartSeriesEntryDimInfoDTO = (ChartSeriesEntryDimInfoDTO) CffSerializeUtil.deserializeJson(dataSetting, ChartSeriesEntryDimInfoDTO.class);
            metricDTO.setDataSetting(chartSeriesEntryDimInfoDTO);
        }

        DynamicObjectCollection metricColl = component.getDynamicObjectCollection("metrictypes");
        if (EmptyUtil.isNoEmpty(metricColl)) {
            // Each metric row's fbasedataid base data becomes a MetricMember, and every row must
            // reference base data because nothing filters out nulls. The preset type, data type
            // and metric use are resolved from their stored numbers through ITypeEnum.getByNumber.
            List<MetricMember> metricMembers = metricColl.stream()
                    .map(i -> i.getDynamicObject("fbasedataid"))
                    .map(i -> {
                        MetricMember member = new MetricMember();
                        member.setId(i.getLong("id"));
                        member.setName(i.getString("name"));
                        member.setDimensionId(i.getLong("dimension.id"));
                        member.setEnable(i.getBoolean("enable"));
                        member.setTemplateMetricType((TemplateMetricType) ITypeEnum.getByNumber(i.getString("metricpresettype"), TemplateMetricType.class));
                        member.setDataType((TemplateMetricDataType) ITypeEnum.getByNumber(i.getString("metricdatatype"), TemplateMetricDataType.class));
                        member.setMetricUseType((MetricMemberUseTypeEnum) ITypeEnum.getByNumber(i.getString("metricuse"), MetricMemberUseTypeEnum.class));
                        return member;
                    }).collect(Collectors.toList());

            metricDTO.setMetricMembers(metricMembers);
        }

        // 兼容老模式，使用场景为资金缺口时从系列值分录读取数据设置
        String useType = component.getString("usetype");
        boolean totalFundsGaps = UseTypeEnum.isTotalFundsGaps(useType);
        if (totalFundsGaps) {
            DynamicObjectCollection seriesValueEntry = component.getDynamicObjectCollection("seriesvalueentry");
            if (EmptyUtil.isNoEmpty(seriesValueEntry)) {
                for (DynamicObject seriesRow : seriesValueEntry) {
                    String indexItem = seriesRow.getString("indexitems");
                    IndexItemEnum anEnum = IndexItemEnum.getEnum(indexItem);
                    if (!EmptyUtil.isEmpty(anEnum) && anEnum == IndexItemEnum.TOTAL_FUNDS) {
                        String setting = seriesRow.getString("datasetting_tag");
                        if (EmptyUtil.isEmpty(setting)) {
                            continue;
                        }
                        ChartSeriesEntryDimInfoDTO chartSeriesEntryDimInfoDTO = (ChartSeriesEntryDimInfoDTO) CffSerializeUtil.deserializeJson(setting, ChartSeriesEntryDimInfoDTO.class);
                        metricDTO.setDataSetting(chartSeriesEntryDimInfoDTO);
                        // The break keeps the first qualifying row, so later total-funds rows
                        // cannot override it.
                        break;
                    }
                }
            }
        }
        return metricDTO;
    }
}
