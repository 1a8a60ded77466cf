package kd.tmc.cff.business.service.analysetpl;

import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplSettingDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;

/**
 * 分析模板相关接口 包括：
 * 根据分析方案，获取大屏数据
 * 根据分析参数，获取分析结果以及分析数据
 *
 */
public interface AnalyseSchemeService {

    /**
     * 根据分析方案id，获取大屏数据
     * @param schemeId 分析方案id
     * @return 大屏模型对象
     */
    AnalyseTplLargeBoardDTO loadLargeBoardAnalyseSchemeByNumber(Long schemeId);

    /**
     * 根据分析报表内容，获取分析结果 包括：
     * 1、分析数据，各个分析指标的分析数据，包括文字、图表数据
     * 2、资金口径下，返回分析的计算方式
     * @param tplSetting 公共参数设置 + 分析指标设置
     * @return 分析结果
     */
    CffOperateResultDTO<AnalyseTplReportCalcModelDTO> preViewReport(AnalyseTplTemplateDTO tplSetting);

    /**
     * 根据分析设置模型对象，获取分析方案
     * @param analyseTplSetting 分析设置模型对象
     * @return 分析方案
     */
    AnalyseTplTemplateDTO getAnalyseTemplateByParam(AnalyseTplSettingDTO analyseTplSetting);
}
