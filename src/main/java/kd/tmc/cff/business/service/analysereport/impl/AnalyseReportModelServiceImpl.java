/*
 * Builds the in-memory calculation model behind an analysis report by running an ordered chain of
 * report-processing actions against one shared, initially empty model object. The full build needs
 * a forecast system and at least one prediction model configured under it. The template build and
 * the column-hiding step come first, and structure, data fix-up and formula steps follow. The
 * empty-model variant runs only the first two steps.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysereport.AnalyseReportModelService;
import kd.tmc.cff.business.service.analysereport.IReportDataProcessAction;
import kd.tmc.cff.business.service.analysetpl.AnalyseTplReportTemplateBuildAction;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;

public class AnalyseReportModelServiceImpl implements AnalyseReportModelService {
    @Override
    public AnalyseTplReportCalcModelDTO buildModelByReport(AnalyseReportDTO reportDTO) {
        FundPlanSystem system = reportDTO.getSystem();
        CffAssertUtil.isNotNull(system, ResManager.loadKDString("请先选择预测分析体系。", "AnalyseReportModelServiceImpl_0", "tmc-cff-business", new Object[0]));
        // Stops with a localized message if the system has no prediction models, because the
        // formula step below needs one.
        List<PredictionModelDTO> predictionModelDTOS = PredictionModelRepository.loadModelBySystemId(system.getId());
        CffAssertUtil.isNotEmpty(predictionModelDTOS, ResManager.loadKDString("请先配置体系下的预测模型。", "AnalyseReportModelServiceImpl_1", "tmc-cff-business", new Object[0]));

        AnalyseTplTemplateDTO template = reportDTO.getAnalyseTplTemplateDTO();
        // Only the first model returned by the repository is used, even when several are
        // configured under the system.
        PredictionModelDTO predictionModelDTO = predictionModelDTOS.get(0);
        // Level display order passed to the template build: subject first, then organization.
        List<CffDimensionEnum> levelShowList = new ArrayList<>();
        levelShowList.add(CffDimensionEnum.SUBJECT);
        levelShowList.add(CffDimensionEnum.ORG);

        List<IReportDataProcessAction> actionList = new ArrayList<>();
        actionList.add(new AnalyseTplReportTemplateBuildAction(system, template, levelShowList));
        // HideColAction reads the column tree and row dimension list from the model, so it has to
        // run after the template build step.
        actionList.add(new HideColAction(system, template));
        actionList.add(new ReportStructBuildAction(system, reportDTO));
        actionList.add(new ReportDataProcessFixAction(system, reportDTO));
        actionList.add(new FormulaProcessV3Action(system, predictionModelDTO, reportDTO));

        AnalyseTplReportCalcModelDTO modelDTO = new AnalyseTplReportCalcModelDTO();
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(modelDTO);
        }
        return modelDTO;
    }

    /**
     * 构建空的报表动态模型
     */
    @Override
    public AnalyseTplReportCalcModelDTO buildEmptyDataModelByParam(AnalyseReportDTO reportDTO) {
        // Unlike the full build, this path does not look up prediction models, so a system with
        // none configured still produces a layout-only model.
        FundPlanSystem system = reportDTO.getSystem();
        CffAssertUtil.isNotNull(system, ResManager.loadKDString("请先选择预测分析体系。", "AnalyseReportModelServiceImpl_0", "tmc-cff-business", new Object[0]));

        AnalyseTplTemplateDTO template = reportDTO.getAnalyseTplTemplateDTO();
        List<CffDimensionEnum> levelShowList = new ArrayList<>();
        levelShowList.add(CffDimensionEnum.SUBJECT);
        levelShowList.add(CffDimensionEnum.ORG);

        // No structure, data-fix or formula actions run here, so the result carries only template
        // layout with hidden columns applied.
        List<IReportDataProcessAction> actionList = new ArrayList<>();
        actionList.add(new AnalyseTplReportTemplateBuildAction(system, template, levelShowList));
        actionList.add(new HideColAction(system, template));

        AnalyseTplReportCalcModelDTO modelDTO = new AnalyseTplReportCalcModelDTO();
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(modelDTO);
        }
        return modelDTO;
    }
}
