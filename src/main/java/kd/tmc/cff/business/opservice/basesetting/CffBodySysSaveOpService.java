/*
 * Runs after a body system is saved and adds any preset metric members it still lacks. process
 * does nothing. afterProcess calls the base step, then savePresetCffMetric, which loads the
 * system's metric main dimension and collects the preset codes its members already carry. For each
 * preset type not yet present, it builds a cff_member with createMetricObject and fills the metric
 * fields with setDefaultMetricType. All new members are saved in one batch, so saving the same
 * system again creates no duplicates.
 */
package kd.tmc.cff.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.repository.DimensionRepository;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MemberSumEnum;
import kd.tmc.cff.common.enums.MetricMemberDataTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 体系保存事务
 * </p>
 */
public class CffBodySysSaveOpService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    /**
     * 保存后生成预置度量
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        savePresetCffMetric(dataEntities);
    }


    /**
     * 为体系生成尚未存在的预置度量
     * @param dataEntities
     */
    private void savePresetCffMetric(DynamicObject[] dataEntities) {
        // Every entity of the batch is handled in turn.
        for (DynamicObject dataEntity : dataEntities) {
            List<Dimension> metricDim = DimensionRepository
                    .loadMainDimensionBySystemId(dataEntity.getLong("id"), DimensionType.METRIC);
            // A system without a metric main dimension gets no preset metrics.
            if (EmptyUtil.isEmpty(metricDim)){
                continue;
            }
            List<TemplateMetricType> templateMetricTypes = TemplateMetricType.listCffPresetType();

            List<DynamicObject> metricModels = new ArrayList<>(8);

            // Only the first metric main dimension receives the new members.
            Dimension dimension = metricDim.get(0);
            List<MetricMember> allDimMemberList = dimension.getAllDimMemberList(MetricMember.class);
            // Codes already held by existing members, with duplicates collapsed. A preset type whose
            // code is here is skipped.
            Set<String> dbCreateCode =
                    allDimMemberList.stream().map(i -> i.getTemplateMetricType().getCode()).collect(Collectors.toSet());
            for (TemplateMetricType templateMetricType : templateMetricTypes) {
                if (dbCreateCode.contains(templateMetricType.getCode())) {
                    continue;
                }
                // The preset type's sequence becomes the numeric part of the member number.
                DynamicObject metricObject = createMetricObject(dataEntity, dimension.getId(), templateMetricType.getSeq());
                setDefaultMetricType(templateMetricType, metricObject, templateMetricType.getName());
                metricModels.add(metricObject);
            }

            // The save is skipped when every preset type already exists.
            if (EmptyUtil.isNoEmpty(metricModels)){
                TmcDataServiceHelper.save(metricModels.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 初始化记录信息
     * @param model
     */
    private DynamicObject createMetricObject(DynamicObject model,Object dimensionId,int index) {
        // The number is "M0" followed by the index padded to at least two digits. Index 3 gives
        // "M003", 12 gives "M012" and 123 gives "M0123".
        String indexStr = String.valueOf(index);
        StringBuilder number = new StringBuilder("M0");
        if (indexStr.length() >= 2) {
            number.append(indexStr);
        } else {
            number.append("0").append(indexStr);
        }
        // Each member is a top-level leaf (level 1, isleaf 1, parent 0), and its long number
        // equals its number.
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("cff_member");
        dynamicObject.set("bodysystem", model.getLong("id"));
        dynamicObject.set("number", number.toString());
        dynamicObject.set("preset", Boolean.TRUE);
        dynamicObject.set("enable", "1");
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("sumtype", MemberSumEnum.PLUS.getCode());
        dynamicObject.set("dimension", dimensionId);
        dynamicObject.set("status", "C");
        dynamicObject.set("level", 1);
        dynamicObject.set("isleaf", 1);
        dynamicObject.set("parent", 0L);
        dynamicObject.set("dimtype", CffDimensionEnum.METRIC.getNumber());
        dynamicObject.set("longnumber", number.toString());
        // The id is assigned here from the global id generator rather than at save time. serial
        // takes the current nanoTime.
        dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        dynamicObject.set("serial", System.nanoTime());

        return dynamicObject;
    }


    /**
     * Expected deviation percent becomes an analysis metric with percent data and a formula; every
     * other preset type becomes a base money metric with empty formula fields.
     */
    private void setDefaultMetricType(TemplateMetricType metricType, DynamicObject metric, String desc) {
        metric.set("metricuse", MetricMemberUseTypeEnum.FORECAST.getValue());

        String formula = "";
        String formulaDesc = "";
        if (TemplateMetricType.EXPECTED_DEVIATIONPERCENT == metricType) {
            metric.set("metrictype", MetricMemberTypeEnum.ANALYSE.getValue());
            // Formula over codes: (practical − forecast) / forecast; formulaDesc is the same
            // expression with names. With practical 120 and forecast 100, it yields (120−100)/100
            // = 0.2.
            formula = "(" + TemplateMetricType.PRACTICAL_AMT.getCode() + "-"
                    + TemplateMetricType.FORECAST_AMT.getCode() + ")" + "/" + TemplateMetricType.FORECAST_AMT.getCode();
            formulaDesc = "(" + TemplateMetricType.PRACTICAL_AMT.getName() + "-"
                    + TemplateMetricType.FORECAST_AMT.getName() + ")" + "/" + TemplateMetricType.FORECAST_AMT.getName();

        } else {
            metric.set("metrictype", MetricMemberTypeEnum.BASE.getValue());
        }
        // The same type test chooses the data type, percent or money, independently of the metric
        // type set above.
        if (TemplateMetricType.EXPECTED_DEVIATIONPERCENT == metricType) {
            metric.set("metricdatatype", MetricMemberDataTypeEnum.PERCENT.getValue());
        } else {
            metric.set("metricdatatype",MetricMemberDataTypeEnum.MONEY.getValue());
        }

        metric.set("name", metricType.getName());
        metric.set("fullname", metricType.getName());
        // The readable form goes to computeformula, and the code form to computeformulavalue_tag;
        // both stay empty for base metrics.
        metric.set("computeformula", formulaDesc);
        metric.set("computeformulavalue_tag", formula);
        metric.set("description", metricType.getDesc());
        metric.set("metricpresettype", metricType.getCode());

    }


}
