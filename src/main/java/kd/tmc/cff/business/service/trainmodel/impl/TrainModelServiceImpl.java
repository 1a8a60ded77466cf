/*
 * Implements the prediction service contract as HTTP POST calls to a host read from the predicturl
 * parameter. Each method reads the parameter again on every call and adds a fixed submit, query or
 * result path. HttpClientUtil then posts the request DTO and maps the reply to the response class.
 * An IOException is logged and rethrown wrapped in a RuntimeException, so callers only ever see
 * unchecked failures.
 */
package kd.tmc.cff.business.service.trainmodel.impl;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.predict.PredictRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictResultRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResultResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictStatusQueryDTO;
import kd.tmc.cff.business.helper.CffParamConfigHelper;
import kd.tmc.cff.business.service.trainmodel.TrainModelService;
import kd.tmc.cff.business.utils.HttpClientUtil;

public class TrainModelServiceImpl implements TrainModelService {

    private static final Log logger = LogFactory.getLog(TrainModelServiceImpl.class);

    @Override
    public PredictResponseDTO submitPrediction(PredictRequestDTO predictRequestDTO){

        try {

            // 获取预测服务的URL配置
            String predicturl = CffParamConfigHelper.getStringConfigByKey("predicturl");
            // The scheme is added here, so the predicturl parameter must hold only host and port.
            // A value that already includes a scheme would produce a doubled prefix.
            String httpUrl = "http://" + predicturl + "/predict/submit";

            // 调用预测服务
            logger.info("预测任务提交REQ，任务信息: {}", predictRequestDTO);
            PredictResponseDTO responseDTO = HttpClientUtil.doPost(httpUrl, predictRequestDTO, PredictResponseDTO.class);
            logger.info("预测任务提交成功，任务INFO: {}", responseDTO);
            return responseDTO;
        } catch (IOException e) {
            logger.error("提交预测任务失败", e);
            throw new RuntimeException("提交预测任务失败", e);
        }

    }


    @Override
    public PredictResponseDTO queryPredictionStatus(PredictStatusQueryDTO predictRequestDTO){

        try {

            // 获取预测服务的URL配置
            String predicturl = CffParamConfigHelper.getStringConfigByKey("predicturl");
            // A status query uses PredictResponseDTO as its reply type, the same type returned by
            // submission.
            String httpUrl = "http://" + predicturl + "/predict/query";

            // 调用预测服务
            return HttpClientUtil.doPost(httpUrl, predictRequestDTO, PredictResponseDTO.class);
        } catch (IOException e) {
            logger.error("查询预测任务状态失败", e);
            throw new RuntimeException("查询预测任务状态失败", e);
        }
    }

    @Override
    public PredictResultResponseDTO queryPredictResult(PredictResultRequestDTO requestDTO) {
        try {
            // 获取预测服务的URL配置
            String predicturl = CffParamConfigHelper.getStringConfigByKey("predicturl");
            String httpUrl = "http://" + predicturl + "/predict/result";

            PredictResultResponseDTO responseDTO = HttpClientUtil.doPost(httpUrl, requestDTO, PredictResultResponseDTO.class);
            // Only the task id is logged, not the whole result payload.
            logger.info("预测结果查询成功，任务ID: {}", requestDTO.getTask_id());
            return responseDTO;
        } catch (IOException e) {
            logger.error("查询预测结果失败，任务ID: {}", requestDTO.getTask_id(), e);
            throw new RuntimeException("查询预测结果失败", e);
        }
    }
}
