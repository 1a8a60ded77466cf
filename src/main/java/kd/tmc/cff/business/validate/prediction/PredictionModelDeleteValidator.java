/*
 * Stops deletion of prediction models that other objects still reference. validate gathers the id
 * of every entity and asks ReferenceServiceHelper once for all of them. It indexes the results by
 * source id, and addErrorMsg turns each referencing entity type into a message naming the model
 * and that type. getSelector adds id and name so both are loaded for these steps.
 */
package kd.tmc.cff.business.validate.prediction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cff.common.helper.ReferenceServiceHelper;
import kd.tmc.cff.common.result.ReferenceResult;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 预测模型删除校验器
 */
public class PredictionModelDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 已经被引用的预测模型，不允许删除
        List<Long> idList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(i -> i.getLong("id"))
                .collect(Collectors.toList());

        List<ReferenceResult> referenceResults = ReferenceServiceHelper.listPredictionModelReference(idList);
        // If the helper returns two results for one source id, the merge function keeps the first
        // one instead of throwing on the duplicate key.
        Map<Object, ReferenceResult> referenceResultMap = referenceResults.stream()
                .collect(Collectors.toMap(ReferenceResult::getSourceId, Function.identity(), (k1, k2) -> k1));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity =  extendedDataEntity.getDataEntity();
            Long id = dataEntity.getLong("id");
            // A model with no result, or with a result whose reference map is empty, counts as
            // unreferenced and produces no error.
            if (!referenceResultMap.containsKey(id)) {
                continue;
            }

            if (referenceResultMap.get(id).getReferenceObjIdMap().isEmpty()) {
                continue;
            }

            addErrorMsg(extendedDataEntity,referenceResultMap.get(id));
        }
    }

    private void addErrorMsg(ExtendedDataEntity extendedDataEntity, ReferenceResult referenceResult) {
        String name = extendedDataEntity.getDataEntity().getString("name");
        // One message is added per referencing entity type, so a model used by two different
        // entity types gets two errors.
        for (String entityId : referenceResult.getReferenceObjIdMap().keySet()) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
            // %1$s is filled with the model name and %2$s with the display name of the referencing
            // entity's type.
            String errorMsg = String.format(
                    ResManager.loadKDString("“%1$s”已被“%2$s”引用，不允许删除。",
                                            "CFF-E-568222",
                                            "tmc-cff-business",
                                            new Object[0]),
                    name,
                    mainEntityType.getDisplayName());
            addErrorMessage(extendedDataEntity, errorMsg);
        }
    }
}
