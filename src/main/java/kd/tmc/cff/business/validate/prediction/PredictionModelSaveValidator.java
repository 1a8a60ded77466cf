/*
 * Save-time validator for prediction models that asks the framework to load each entity's system
 * id. A helper gathers those ids and returns the systems that already own at least one
 * cff_predictionmodel record.
 */
package kd.tmc.cff.business.validate.prediction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PredictionModelSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adding "bodysys.id" to the base selector makes the field readable through getLong on
        // each data entity during validation.
        List<String> selector = super.getSelector();
        selector.add("bodysys.id");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
    }

    /**
     * Collects the distinct system ids of the given entities and queries prediction models in
     * those systems with a single "in" filter.
     */
    private Set<Long> loadExistPredictionModelSystemSet(ExtendedDataEntity[] extendedDataEntities) {
        // A null or empty array returns an empty set without running any query.
        if (EmptyUtil.isEmpty(extendedDataEntities)) {
            return new HashSet<>(0);
        }

        Set<Long> systemIdSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("bodysys.id"))
                .collect(Collectors.toSet());

        DynamicObjectCollection existPredictionModelColl = QueryServiceHelper.query("cff_predictionmodel",
                String.join(",", "id", "bodysys.id"),
                new QFilter("bodysys", "in", systemIdSet).toArray());

        // The result holds each system id once, even if several models share that system.
        Set<Long> existPredictionModelSystemSet = new HashSet<>(systemIdSet.size());
        for (DynamicObject predictionModelDy : existPredictionModelColl) {
            Long systemId = predictionModelDy.getLong("bodysys.id");
            existPredictionModelSystemSet.add(systemId);
        }
        return existPredictionModelSystemSet;
    }
}
