/*
 * Builds the spreadsheet preview for an analysis template and looks up the template a scheme and
 * prediction model may use. perViewReport wraps the service call in an anonymous form operation,
 * and doFormOperate runs it and then calls either the success or the error callback. On success,
 * generate turns the calculated model into a one-sheet Book, which is pushed to the preview view.
 * loadAnalyseTemplateByParam checks the loaded model and the returned template with asserts, so
 * any failure surfaces as an assertion message. The preview path uses preViewView, which only the
 * one-argument constructor sets.
 */
package kd.tmc.cff.business.mvc.controller.analysetpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cff.business.converter.spread.CellDataConverterFactory;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplSettingDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.mvc.controller.AbstractCffFormOperate;
import kd.tmc.cff.business.mvc.view.analysetpl.IAnalyseSchemePreViewView;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysetpl.AnalyseSchemeService;
import kd.tmc.cff.business.service.analysetpl.impl.AnalyseSchemeServiceImpl;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Sheet;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalyseSchemeController  implements IAnalyseSchemeController {

    /**
     * One service instance per controller serves both the preview and the template lookup.
     */
    private AnalyseSchemeService analyseSchemeService = new AnalyseSchemeServiceImpl();
    private  IAnalyseSchemePreViewView preViewView;


    public AnalyseSchemeController(){}

    public AnalyseSchemeController( IAnalyseSchemePreViewView preViewView){
        this.preViewView = preViewView;
    }

    @Override
    public void perViewReport(AnalyseTplTemplateDTO template) {
        // The anonymous operation bundles the service call with its result handling; doFormOperate
        // calls doOperate first and then exactly one callback.
        doFormOperate(new AbstractCffFormOperate<AnalyseTplReportCalcModelDTO>(preViewView) {
            @Override
            public CffOperateResultDTO<AnalyseTplReportCalcModelDTO> doOperate() {
                return analyseSchemeService.preViewReport(template);
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<AnalyseTplReportCalcModelDTO> result) {
                // Base success handling runs before the sheet is built and handed to the view.
                super.onOperateSuccess(result);
                AnalyseTplReportCalcModelDTO templateModel = result.getData();
                Book book = generate(templateModel);
                preViewView.updateReport(book);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    public AnalyseTplTemplateDTO loadAnalyseTemplateByParam(Long schemeId, Long modelId) {
        CffAssertUtil.isNotNull(schemeId,"scheme id is null");
        // modelId gets no guard of its own; the asserts on the loaded model below are what reject
        // a missing or disabled one.
        CffAssertUtil.isTrue(EmptyUtil.isNoEmpty(schemeId),"scheme id is empty");

        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(modelId);
        CffAssertUtil.isNotNull(predictionModelDTO,ResManager.
                loadKDString("请先配置体系下的预测模型。","AnalyseReportQueryServiceImpl_5",
                        "tmc-cff-business"));
        CffAssertUtil.isTrue(predictionModelDTO.isEnable(),ResManager.
                loadKDString("请先配置体系下的预测模型。","AnalyseReportQueryServiceImpl_5",
                        "tmc-cff-business"));
        // The setting object carries the scheme id, the checked model and the default-filter flag
        // to the service.
        AnalyseTplSettingDTO settingDTO = new AnalyseTplSettingDTO();
        settingDTO.setSchemeId(schemeId);
        settingDTO.setModelDTO(predictionModelDTO);
        settingDTO.setUseDefaultFilter(true);

        AnalyseTplTemplateDTO template = analyseSchemeService.getAnalyseTemplateByParam(settingDTO);
        CffAssertUtil.isNotNull(template,ResManager.
                loadKDString("请先配置体系下的分析方案。","AnalyseReportQueryServiceImpl_5",
                        "tmc-cff-business"));
        // Checks run in order: exists, enabled, released. An unreleased but enabled template
        // therefore gets the specific "not released" message.
        CffAssertUtil.isTrue(template.isEnable(),ResManager.
                loadKDString("请先配置体系下的分析方案。","AnalyseReportQueryServiceImpl_5",
                        "tmc-cff-business"));
        CffAssertUtil.isTrue(template.isReleaseStatus(),ResManager.
                loadKDString("当前所选择的分析方案未发布，请重新选择。","AnalyseReportQueryServiceImpl_5",
                        "tmc-cff-business"));
        return template;
    }

    @Override
    public void preViewLargeBoard(Long schemeId) {

    }

    /**
     * Sheet extents come only from the header dimension lists. Row end is the largest row among
     * row-dimension values plus one, and column end is the largest column among column-dimension
     * values plus one. For example, row headers ending on row 11 give rowEndInx 12, and an empty
     * list gives 0.
     */
    private Book generate(AnalyseTplReportCalcModelDTO reportCalcModel) {
        Sheet sheet = new Sheet();
        Optional<AnalyseTplReportCalcValDTO> rowEndInxOp = reportCalcModel.getRowDimValList()
                .stream().max(Comparator.comparing(AnalyseTplReportCalcValDTO::getRow));

        Optional<AnalyseTplReportCalcValDTO> colEndInxOp = reportCalcModel.getColDimValList()
                .stream().max(Comparator.comparing(AnalyseTplReportCalcValDTO::getCol));

        sheet.setColEndInx(colEndInxOp.map(o -> o.getCol() + 1).orElseGet(() -> 0));
        sheet.setRowEndInx(rowEndInxOp.map(o -> o.getRow() + 1).orElseGet(() -> 0));
        // Cells are gathered in a fixed order (column dims, row dims, data, ext), each tagged with
        // its dimension type for the converter.
        List<Cell> cells = new ArrayList<Cell>(10) {{
            addAll(convertToCell(reportCalcModel.getColDimValList(), CellDimTypeEnum.COLDIMS));
            addAll(convertToCell(reportCalcModel.getRowDimValList(), CellDimTypeEnum.ROWDIMS));
            addAll(convertToCell(reportCalcModel.getDataValList(), CellDimTypeEnum.DATADIMS));
            addAll(convertToCell(reportCalcModel.getExtValList(), CellDimTypeEnum.EXTDIMS));
        }};
        sheet.setCellList(cells);
        return new Book(sheet);
    }

    /**
     * 维值List转格子数据
     * @param reportCalcValCol
     * @param cellDimType
     * @return
     */
    private List<Cell> convertToCell(List<AnalyseTplReportCalcValDTO> reportCalcValCol, CellDimTypeEnum cellDimType) {
        // A null or empty list becomes an empty list, so the addAll calls in generate never
        // receive null.
        if (reportCalcValCol == null || reportCalcValCol.size() == 0) {
            return new ArrayList<>(0);
        }
        // Null entries are dropped first, so the single-value overload's null return is never
        // reached from this path.
        List<Cell> cells = reportCalcValCol.stream()
                .filter(Objects::nonNull)
                .map(calcVal -> convertToCell(calcVal, cellDimType))
                .collect(Collectors.toList());
        return cells;
    }

    /**
     * 转换数值对象
     * @param reportCalcVal
     * @param cellDimType
     * @return
     */
    private Cell convertToCell(AnalyseTplReportCalcValDTO reportCalcVal, CellDimTypeEnum cellDimType) {
        if (null == reportCalcVal) {
            return null;
        }
        // The value type decides the cell type, and the factory picks a converter from that cell
        // type and the dimension type.
        ReportCellTypeEnum type = reportCalcVal.getValueType().getReportCellType();
        return CellDataConverterFactory.createCellConverter(type, reportCalcVal, cellDimType).convert();
    }

    /**
     * Runs the operation and branches only on isSuccess, so doOperate must return a non-null
     * result.
     */
    private <T> void doFormOperate(AbstractCffFormOperate<T> formOperate) {
        CffOperateResultDTO<T> result = formOperate.doOperate();
        if (result.isSuccess()) {
            formOperate.onOperateSuccess(result);
        } else {
            formOperate.onOperateError(result);
        }
    }
}
