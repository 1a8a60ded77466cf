/*
 * Finds the stored objects that refer to given objects.
 */
package kd.tmc.cff.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.result.ReferenceResult;

public final class ReferenceServiceHelper {

    /** Entity number to the id path of its prediction model reference (single or multi-select). */
    private static final String[][] PREDICTION_MODEL_REFS = {
            {"cff_predictsetting", "predictionmodel.id"},
            {"cff_analyse_scheme", "predictionmodel.id"},
            {"cff_chart_components", "predictionmodel.id"},
            {"cff_forecast_detail", "predictionmodel.id"},
            {"cff_cashflow_setting", "predictionmodel.fbasedataid.id"},
            {"cff_openingamount", "predictionmodel.fbasedataid.id"}};

    private ReferenceServiceHelper() {
    }

    /**
     * One result per prediction model id, holding the referencing entities and their ids.
     */
    public static List<ReferenceResult> listPredictionModelReference(List<Long> modelIds) {
        // The LinkedHashMap keeps the order of modelIds in the result, and seeding it first gives
        // every requested id a result even when nothing refers to it; duplicate ids collapse to
        // one.
        Map<Long, ReferenceResult> results = new LinkedHashMap<>();
        modelIds.forEach(id -> results.put(id, new ReferenceResult(id)));
        for (String[] ref : PREDICTION_MODEL_REFS) {
            // One query per referencing entity, six in all; the reference path is aliased to
            // modelid so single and multi-select references are read the same way.
            QFilter filter = new QFilter(ref[1], "in", modelIds);
            for (DynamicObject row : QueryServiceHelper.query(ref[0], "id," + ref[1] + " as modelid", filter.toArray())) {
                ReferenceResult result = results.get(row.getLong("modelid"));
                // Guards against a row whose model id has no seeded result.
                if (result == null) {
                    continue;
                }
                // An entity number is added only once a row refers to the model, so an
                // unreferenced model keeps an empty map.
                List<Object> ids = result.getReferenceObjIdMap().computeIfAbsent(ref[0], k -> new ArrayList<>());
                Object id = row.getLong("id");
                // Rows from a multi-select reference can repeat a record id; the contains check
                // keeps each id once per entity.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return new ArrayList<>(results.values());
    }
}
