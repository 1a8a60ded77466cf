/*
 * Builds two unsaved cff_chart_components objects for a prediction model, one for total inflow and
 * one for total outflow, and returns them for the caller to persist. Both take their metrics from
 * the enabled metric members of the given body system, chosen by preset type through
 * getMetricType. Both are pointed at the cff_forecast_detail entity object as their data source
 * when that entity can be found.
 */
package kd.tmc.cff.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.PeriodValEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * cff_chart_componentslist列表默认创建收入支出
 */
public class CffChartComponentsUtil {

    /**
     * 创建预测模型默认的累计流入总额、累计流出总额业务图表组件
     *
     * @param predictId 预测模型id
     * @param systemId  主体体系id
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> createDefaultComponents(Long predictId, Long systemId){

        // Only id and metricpresettype are read; the rows are later keyed by metricpresettype to
        // pick the metrics each component uses.
        String prop = "id,metricpresettype";
        DynamicObjectCollection metricCollDbRes = QueryServiceHelper.query("cff_member", prop,
                new QFilter[]{
                        new QFilter("bodysystem", "=", systemId),
                        new QFilter("dimtype", "=", CffDimensionEnum.METRIC.getNumber()),
                        new QFilter("enable", "=", "1")
                });

        List<DynamicObject> result = new ArrayList<>(10);
        //预测模型
        DynamicObject predictModel = BusinessDataServiceHelper.newDynamicObject("cff_predictionmodel");
        // A new prediction model object with only its id set is enough to reference the existing
        // model from both components.
        predictModel.set("id", predictId);

        /**********累计流入总额-业务图表组件******************/

        DynamicObject totalInFlow = BusinessDataServiceHelper.newDynamicObject("cff_chart_components");
        totalInFlow.set("predictionmodel", predictModel);
        // number and usetype both take the use type's value, so the component number doubles as
        // its use-type code.
        totalInFlow.set("number", UseTypeEnum.TOTAL_INFLOW.getValue());
        totalInFlow.set("name", UseTypeEnum.TOTAL_INFLOW.getName());
        totalInFlow.set("componenttype", ComponentTypeEnum.BIZ_CHART.getValue());
        totalInFlow.set("usetype", UseTypeEnum.TOTAL_INFLOW.getValue());
        totalInFlow.set("status", "A");
        totalInFlow.set("enable", "1");
        totalInFlow.set("indexitem_head", IndexItemEnum.INFLOW.getValue());
        totalInFlow.set("periodvaltype", PeriodValEnum.TOTAL_AMOUNT.getValue());
        totalInFlow.set("maindim", CffDimensionEnum.SUBJECT.getNumber());

        // The same localized text fills both express and expressText, which are stored together as
        // a JSON string in datasetting_head_tag.
        String express = ResManager.loadKDString("累计流入总额", "ChartBizItemsEditPlugin_1", "tmc-cff-formplugin", new Object[0]);
        Map<String, String> totalInFlowDimInfo = new HashMap<>(2);
        totalInFlowDimInfo.put("express", express);
        totalInFlowDimInfo.put("expressText", express);
        totalInFlow.set("datasetting_head_tag", SerializationUtils.toJsonString(totalInFlowDimInfo));

        // For TOTAL_INFLOW this yields the member whose preset type is the forecast amount code.
        List<DynamicObject> totalInMetricTypes = getMetricType(metricCollDbRes,UseTypeEnum.TOTAL_INFLOW);

        DynamicObjectCollection totalInMetricColl = totalInFlow.getDynamicObjectCollection("metrictypes");
        for (DynamicObject dynamicObject : totalInMetricTypes) {
            DynamicObject tempDyObj = totalInMetricColl.addNew();
            // Each metric becomes a row of the metrictypes collection, referenced by member id.
            tempDyObj.set("fbasedataid_id", (Long) dynamicObject.getLong("id"));
        }
        totalInFlow.set("metrictypes",totalInMetricColl);
        result.add(totalInFlow);

        /******************累计流出总额-业务图表组件***************************/

        DynamicObject totalOutFlow = BusinessDataServiceHelper.newDynamicObject("cff_chart_components");
        // Mirrors the inflow component field by field, differing only in the use type, the OUTFLOW
        // index item and the expression text.
        totalOutFlow.set("predictionmodel", predictModel);
        totalOutFlow.set("number", UseTypeEnum.TOTAL_OUTFLOW.getValue());
        totalOutFlow.set("name", UseTypeEnum.TOTAL_OUTFLOW.getName());
        totalOutFlow.set("componenttype", ComponentTypeEnum.BIZ_CHART.getValue());
        totalOutFlow.set("status", "A");
        totalOutFlow.set("enable", "1");
        totalOutFlow.set("indexitem_head", IndexItemEnum.OUTFLOW.getValue());
        totalOutFlow.set("periodvaltype", PeriodValEnum.TOTAL_AMOUNT.getValue());
        totalOutFlow.set("maindim", CffDimensionEnum.SUBJECT.getNumber());
        totalOutFlow.set("usetype", UseTypeEnum.TOTAL_OUTFLOW.getValue());
        Map<String, String> totalOutFlowDimInfo = new HashMap<>(2);
        totalOutFlowDimInfo.put("express", ResManager.loadKDString("累计流出总额", "ChartBizItemsEditPlugin_2", "tmc-cff-formplugin", new Object[0]));
        totalOutFlowDimInfo.put("expressText",ResManager.loadKDString("累计流出总额", "ChartBizItemsEditPlugin_2", "tmc-cff-formplugin", new Object[0]) );
        totalOutFlow.set("datasetting_head_tag", SerializationUtils.toJsonString(totalOutFlowDimInfo));

        List<DynamicObject> totalOutTypes = getMetricType(metricCollDbRes,UseTypeEnum.TOTAL_OUTFLOW);

        DynamicObjectCollection totalOutMetricColl = totalOutFlow.getDynamicObjectCollection("metrictypes");
        for (DynamicObject dynamicObject : totalOutTypes) {
            DynamicObject tempDyObj = totalOutMetricColl.addNew();
            tempDyObj.set("fbasedataid_id", (Long) dynamicObject.getLong("id"));
        }
        totalOutFlow.set("metrictypes",totalOutMetricColl);

        result.add(totalOutFlow);

        /*****************设置数据源***********************/
        QFilter qFilter = new QFilter("number", "in", Arrays.asList("cff_forecast_detail", "cff_cashflow_setting"));
        // Both cff_forecast_detail and cff_cashflow_setting are queried, but only the
        // cff_forecast_detail row is attached as a data source to either component.
        DynamicObjectCollection entityColl = QueryServiceHelper.query("bos_entityobject", "id,number", new QFilter[]{qFilter});
        // If neither entity object exists, both components are returned with no data source rows.
        if (EmptyUtil.isNoEmpty(entityColl)) {
            //累计流入总额-业务图表组件 > 数据源设置
            DynamicObjectCollection totalInFlowDataSource = totalInFlow.getDynamicObjectCollection("datasouce");
            for(DynamicObject entity:entityColl){

                if(EmptyUtil.equals(entity.getString("number"),"cff_forecast_detail")){
                    DynamicObject tempDyObj = totalInFlowDataSource.addNew();
                    tempDyObj.set("fbasedataid_id", entity.getString("id"));
                }

            }

            totalInFlow.set("datasouce", totalInFlowDataSource);

            //累计流出总额-业务图表组件 > 数据源设置
            DynamicObjectCollection totalOutFlowDataSource = totalOutFlow.getDynamicObjectCollection("datasouce");
            for(DynamicObject entity:entityColl){

                if(EmptyUtil.equals(entity.getString("number"),"cff_forecast_detail")){
                    DynamicObject tempDyObj = totalOutFlowDataSource.addNew();
                    tempDyObj.set("fbasedataid_id", entity.getString("id"));
                }

            }

            totalOutFlow.set("datasouce", totalOutFlowDataSource);

        }

        // The list holds inflow first and outflow second; nothing here writes to the database.
        return result;
    }

    /**
     * Maps a use type to the metric members it needs, looked up by preset type code in the rows
     * queried by createDefaultComponents.
     */
    private static List<DynamicObject> getMetricType(DynamicObjectCollection metricCollDbRes, UseTypeEnum useType) {
        // When several members share a preset type, the merge function keeps the first row; the
        // map is rebuilt on every call.
        Map<String, DynamicObject> metricMap = metricCollDbRes.stream().collect(Collectors.toMap(k -> k.getString("metricpresettype"), Function.identity(), (a, b) -> a));
        List<DynamicObject> metricIds = new ArrayList<>(6);
        switch (useType){
            // Gap analysis and the two total flow types use only the forecast amount. Revenue and
            // position analysis use both the forecast and the practical amount. Total funds uses
            // only the practical amount, and any other use type gets an empty list. A code absent
            // from the map adds nothing to the list.
            case LIQUIDITY_GAP_ANALYSE:
            case TOTAL_INFLOW:
            case TOTAL_OUTFLOW:
                metricIds.add(metricMap.get(TemplateMetricType.FORECAST_AMT.getCode()));
                break;
            case REVENUE_ANALYSE:
            case POSITION_ANALYSE:
                metricIds.add(metricMap.get(TemplateMetricType.FORECAST_AMT.getCode()));
                metricIds.add(metricMap.get(TemplateMetricType.PRACTICAL_AMT.getCode()));
                break;
            case TOTAL_FUNDS:
                metricIds.add(metricMap.get(TemplateMetricType.PRACTICAL_AMT.getCode()));
                break;
            default:
                break;

        }
        metricIds.removeIf(m -> m == null);
        return metricIds;
    }

}
