/*
 * Drives the multi-dimensional query analysis page with the same operate-then-update-view pattern.
 * The service builds a calculation model from the query; the model is size-checked, converted to a
 * spreadsheet Book, and its data-area metadata cached in the view under "cache_cell_meta" before
 * the Book is shown. Member scope ids and Excel export also go through the service, and the scope
 * lookup returns its ids to the caller instead of updating the view.
 */
package kd.tmc.cff.business.mvc.controller.analysereport;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportExportResultDTO;
import kd.tmc.cff.business.dto.analysereport.MultiDimSearchReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.mvc.controller.AbstractCffFormOperate;
import kd.tmc.cff.business.mvc.controller.BaseManageController;
import kd.tmc.cff.business.mvc.view.analysereport.IMultiDimSearchView;
import kd.tmc.cff.business.service.analysereport.AnalyseReportSpreadDataService;
import kd.tmc.cff.business.service.analysereport.MultiDimSearchReportService;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportSpreadDataServiceImpl;
import kd.tmc.cff.business.service.analysereport.impl.MultiDimSearchReportServiceImpl;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;

/**
 * 多维查询分析的后台逻辑类
 */
public class MultiDimSearchReportController extends BaseManageController {

    /**
     * The view owns the form operations, receives UI updates and holds the cell metadata cache.
     */
    private IMultiDimSearchView view;
    private MultiDimSearchReportService multiDimSearchReportService;
    private AnalyseReportSpreadDataService spreadDataService;

    /**
     * One query service and one spread converter are created per controller and used by every
     * operation below.
     */
    public MultiDimSearchReportController(IMultiDimSearchView reportView) {
        this.view = reportView;
        this.multiDimSearchReportService = new MultiDimSearchReportServiceImpl();
        this.spreadDataService = new AnalyseReportSpreadDataServiceImpl();
    }

    /**
     * 根据筛选界面参数组装模型数据
     */
    public void loadMultiDimAnalyseReportByParam(MultiDimSearchReportQueryDTO queryDTO) {
        // Everything from the row check to the view update runs in the success callback, after the
        // service has returned the model.
        doFormOperateOnlyWarn(new AbstractCffFormOperate<AnalyseTplReportCalcModelDTO>(view) {

            @Override
            public CffOperateResultDTO<AnalyseTplReportCalcModelDTO> doOperate() {
                AnalyseTplReportCalcModelDTO modelDTO = multiDimSearchReportService.loadMultiDimAnalyseReportWithBuildModelByParam(queryDTO);
                return CffOperateResultDTO.success(modelDTO);
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<AnalyseTplReportCalcModelDTO> result) {
                super.onOperateSuccess(result);
                // 将结果组装为表格所需的数据结构：book
                AnalyseTplReportCalcModelDTO templateModel = result.getData();
                // The largest row index among the row-dimension values stands for the row count;
                // an empty list yields 0, which passes the check.
                Integer maxRow = templateModel.getRowDimValList().stream().map(AnalyseTplReportCalcValDTO::getRow).max(Integer::compareTo).orElseGet(() -> 0);
                // The check runs before the Book is built, so a model whose largest row index is
                // 10001 is rejected without rendering while 10000 is accepted; the message asks
                // the user to narrow the dimension member range first.
                CffAssertUtil.isFalse(maxRow > 10000, ResManager.loadKDString("多维查询分析数据量行数不可大于10000行，请在表格上方先选择分析维度的成员范围后再查看。", "MultiDimSearchReportController_1", "tmc-cff-business", new Object[0]));
                // Converted by the same spread service as the analysis report tab, so both pages
                // build their Book the same way.
                Book book = spreadDataService.convertModelToBook(templateModel);

                //根据模型数据明细，组装表格数据进行缓存，便于后期界面操作取数
                List<Cell> needCacheCellList = book.getSheet().getCellList().stream()
                        .filter(item -> item.getCol() >= templateModel.getColOffset() && item.getRow() >= templateModel.getRowOffset())
                        .collect(Collectors.toList());
                // Uses the same data-area filter as the analysis report: only cells at or past
                // both the column and row offsets are cached; unlike that tab, no hidden-column
                // set is recorded on the meta.
                if (CollectionUtils.isNotEmpty(needCacheCellList)) {
                    CacheCellMeta meta = AnalyseReportModelHelper.buildMeta(needCacheCellList, templateModel);
                    // 只缓存表格非常量数据，需要通过模板模型值明细重新组装
                    view.getViewCache().put("cache_cell_meta", CffSerializeUtil.serialize(meta));
                }
                // The Book is shown after the cache write; when no cells qualified, any earlier
                // cache entry is left in place.
                view.updateReport(book);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    /**
     * Returns the member scope ids straight to the caller; nothing is shown in the view.
     */
    public List<Long> loadMemberScopeIdsByParam(MultiDimSearchReportQueryDTO queryDTO) {
        CffOperateResultDTO<List<Long>> listCffOperateResultDTO = doFormOperateOnlyWarn(new AbstractCffFormOperate<List<Long>>(view) {

            @Override
            public CffOperateResultDTO<List<Long>> doOperate() {
                List<Long> memberScope = multiDimSearchReportService.loadMemberScopeIdsByParam(queryDTO);
                return CffOperateResultDTO.success(memberScope);
            }

            // The empty override does not call super, so the base class success handling is
            // skipped for this lookup.
            @Override
            public void onOperateSuccess(CffOperateResultDTO<List<Long>> result) {
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
        // The caller receives the service's id list as the result data.
        return listCffOperateResultDTO.getData();
    }

    /**
     * Exports through the multi-dimensional service rather than the separate export service used
     * by the analysis report tab.
     */
    public void export(MultiDimSearchReportQueryDTO queryDTO) {
        doFormOperate(new AbstractCffFormOperate<String>(view) {

            @Override
            public CffOperateResultDTO<String> doOperate() {
                AnalyseReportExportResultDTO analyseReportExportResultDTO = multiDimSearchReportService.exportExcel(queryDTO);
                // A failed export becomes an error result carrying the service's message;
                // otherwise the success data is the file URL.
                if (!analyseReportExportResultDTO.isSuccess()) {
                    return CffOperateResultDTO.error(analyseReportExportResultDTO.getErrorMsg());
                }
                return CffOperateResultDTO.success(analyseReportExportResultDTO.getUrl());
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<String> result) {
                super.onOperateSuccess(result);
                // The URL from the export is passed directly to the view for download.
                view.downloadFile(result.getData());
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }
}
