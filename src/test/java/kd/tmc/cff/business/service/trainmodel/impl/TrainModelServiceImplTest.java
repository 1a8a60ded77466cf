/*
 * Drives TrainModelService through call-style runs with JSON argument files. It follows one
 * submitted series from submission to status query to result. It also checks that a prediction
 * request carrying an algorithm config can be Java-serialized.
 */
package kd.tmc.cff.business.service.trainmodel.impl;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.tmc.cff.business.dto.predict.FAgorithmConfigDTO;
import kd.tmc.cff.business.dto.predict.PredictRequestDTO;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import org.junit.jupiter.api.Test;

class TrainModelServiceImplTest {

    /**
     * Argument file names are resolved against this directory.
     */
    private static final String ARGS = "stubs/host/args/";

    @Test
    void submittedSeriesIsForecastAndReturnedByQueryAndResult() {
        assertTrue(run("call", "TrainModelService", "submitPrediction", ARGS + "train-submit.json")
                .contains("\"status\":\"SUCCESS\",\"message\":\"submitted\""));
        assertTrue(run("call", "TrainModelService", "queryPredictionStatus", ARGS + "train-task.json")
                .contains("\"status\":\"SUCCESS\",\"message\":\"finished\""));
        // Moving average of the last three values: (950 + 1200 + 1300) / 3 = 1150, then onwards.
        String result = run("call", "TrainModelService", "queryPredictResult", ARGS + "train-task.json");
        // Three monthly forecast points follow the series, 2027-01 to 2027-03.
        assertTrue(result.contains("\"fpredtime\":[\"2027-01\",\"2027-02\",\"2027-03\"]"));
        assertTrue(result.contains("\"ftargetfield\":\"CF0101\""));
        // Each step averages the three latest values, including earlier forecasts: (1200 + 1300 +
        // 1150) / 3 = 1216.666667, then (1300 + 1150 + 1216.666667) / 3 = 1222.222222.
        assertTrue(result.contains("\"fpred\":[1150,1216.666667,1222.222222]"));
    }

    @Test
    void requestWithAnAlgorithmConfigIsJavaSerializable() {
        PredictRequestDTO request = new PredictRequestDTO();
        request.setFalgorithmconfig(new FAgorithmConfigDTO());
        // Only a non-empty serialized form is checked, so serialize must handle the nested
        // FAgorithmConfigDTO without throwing.
        assertTrue(!CffSerializeUtil.serialize(request).isEmpty());
    }
}
