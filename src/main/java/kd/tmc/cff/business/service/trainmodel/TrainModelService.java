/*
 * Contract for an external prediction service: submit a prediction task, query its status, and
 * fetch its results. Each call sends a request DTO and gets back a response DTO.
 */
package kd.tmc.cff.business.service.trainmodel;

import kd.tmc.cff.business.dto.predict.PredictRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictResultRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResultResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictStatusQueryDTO;

public interface TrainModelService {

    PredictResponseDTO submitPrediction(PredictRequestDTO predictRequest);

    PredictResponseDTO queryPredictionStatus(PredictStatusQueryDTO statusQuery);

    PredictResultResponseDTO queryPredictResult(PredictResultRequestDTO resultRequest);
}
