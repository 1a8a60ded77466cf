package kd.tmc.cff.business.service.historyinout;

import java.util.List;

import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;

/**
 * <p>
 * 历史收支明细-查询接口
 * </p>
 */
public interface HistoryInOutDetailQueryService {

    /**
     * 按预测方案加载历史收支明细数据
     * @param queryDTO 查询参数
     * @param predictSettingDTO 预测方案
     * @param templateDTO 分析模板
     * @return 查询结果
     */
    CffOperateResultDTO<List<ReportDataDTO>> loadDetailDataByPredictSetting(AnalyseReportQueryDTO queryDTO, PredictSettingDTO predictSettingDTO, AnalyseTplTemplateDTO templateDTO);


}
