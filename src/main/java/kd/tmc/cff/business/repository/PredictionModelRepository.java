/*
 * Loads prediction models from cff_predictionmodel through the cached data helper, either for a
 * list of ids or as the enabled models of one system. PredictionModelConverter turns the loaded
 * objects into DTOs.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.converter.PredictionModelConverter;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测模型资源库
 */
public class PredictionModelRepository {

    public static List<PredictionModelDTO> loadModels(List<Long> predictionModelIdList) {
        // Loading by primary keys applies no enable filter, unlike loadModelBySystemId, so
        // disabled models are returned too. Ids with no record yield no DTO.
        DynamicObject[] dbDataArray = TmcDataServiceHelper.loadFromCache(predictionModelIdList.toArray(), "cff_predictionmodel").values()
                .toArray(new DynamicObject[0]);
        return PredictionModelConverter.convertToPredictionModel(dbDataArray);
    }

    public static PredictionModelDTO loadModel(Long predictionModelId) {
        // Single-id wrapper around loadModels that returns the first DTO, or null when the model
        // is not found.
        List<PredictionModelDTO> predictionModelDTOS = loadModels(Collections.singletonList(predictionModelId));
        if (EmptyUtil.isNoEmpty(predictionModelDTOS)) {
            return predictionModelDTOS.get(0);
        }
        return null;
    }

    public static List<PredictionModelDTO> loadModelBySystemId(Long systemId) {
        Map<Object, DynamicObject> loadResultMap = TmcDataServiceHelper.loadFromCache(
                "cff_predictionmodel",
                new QFilter[]{new QFilter("bodysys", "=", systemId), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())}
        );
        // A system with no enabled model gets a new empty list without calling the converter.
        if (EmptyUtil.isEmpty(loadResultMap)) {
            return new ArrayList<>(0);
        }
        DynamicObject[] dynamicObjects = loadResultMap.values().toArray(new DynamicObject[0]);
        return PredictionModelConverter.convertToPredictionModel(dynamicObjects);
    }
}
