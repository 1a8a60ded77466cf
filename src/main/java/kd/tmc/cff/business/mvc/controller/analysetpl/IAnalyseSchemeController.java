package kd.tmc.cff.business.mvc.controller.analysetpl;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;

/**
 * <p>
 * 分析方案控制器接口
 * </p>
 */
public interface IAnalyseSchemeController {

    /**
     * 分析方案预览
     * @param template
     */
    void perViewReport(AnalyseTplTemplateDTO template);

    /**
     * 预览大屏
     * @param schemeId
     */
    void preViewLargeBoard(Long schemeId);

}
