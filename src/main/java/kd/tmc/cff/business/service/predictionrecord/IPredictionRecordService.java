package kd.tmc.cff.business.service.predictionrecord;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cff.business.service.predictionrecord.bean.PredictionRecord;

/**
 * @Description 预测记录服务
 */
public interface IPredictionRecordService {


    /**
     * 批量保存预测记录
     */
    OperationResult batchSaveRecord(List<PredictionRecord> recordList);


}
