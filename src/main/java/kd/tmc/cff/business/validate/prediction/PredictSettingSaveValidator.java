/*
 * Checks a smart prediction scheme before save in a fixed order: applicable organisations, then
 * parameter items, then prediction model. Each failure records a fatal error and continues to the
 * next entity, so at most one message is produced per scheme. The authorised system id list is
 * fetched once, before the loop, and shared by every entity.
 */
package kd.tmc.cff.business.validate.prediction;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 智能预测方案保存校验器
 */
public class PredictSettingSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // These are the system ids ModelHelper returns for the CFF app code. A scheme whose
        // bodysys id is in this list may be saved without organisation rows.
        List<Long> systemIds = ModelHelper.getAuthModelId(AppTypeEnum.CFF.getCode());

        for(ExtendedDataEntity dataEntity: dataEntities) {

            DynamicObject dynamicObject=dataEntity.getDataEntity();
            //先判断体系
            long sysId=dynamicObject.getLong("bodysys.id");
            DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection("orgentry");
            // Only schemes outside the listed systems must have orgentry rows. For a listed
            // system, an empty orgentry passes on to the parameter check.
            if(!systemIds.contains(sysId)) {
                if(EmptyUtil.isEmpty(orgEntry)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请设置智能预测方案的适用预测组织。","PredictSettingSaveValidator_0","tmc-cff-business",new Object[]{}));
                    continue;
                }
            }

            //判断是否选中预测参数项
            DynamicObjectCollection paramEntry=dynamicObject.getDynamicObjectCollection("paramentry");
            if (EmptyUtil.isEmpty(paramEntry)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("保存失败。尚未设置智能预测参数项，请确认。","PredictSettingSaveValidator_1","tmc-cff-business",new Object[]{}));
                continue;
            }

            //预测模型不能为空
            Object predictModelObj=dynamicObject.get("predictionmodel");
            // Reached only after both earlier checks passed, so a scheme missing several parts
            // reports just the first one found.
            if(EmptyUtil.isEmpty(predictModelObj)) {
                this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("体系下尚未设置预测模型，请先前往“资金预测>预测模型>预测模型”进行配置。","PredictSettingSaveValidator_2","tmc-cff-business",new Object[]{}));
                continue;
            }
        }

    }
}
