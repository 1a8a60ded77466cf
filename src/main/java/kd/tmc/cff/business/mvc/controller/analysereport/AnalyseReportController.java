/*
 * Drives the statistical analysis report tab. Each public method wraps its work in an anonymous
 * AbstractCffFormOperate and hands it to doFormOperate or doFormOperateOnlyWarn; doOperate calls a
 * service and builds a CffOperateResultDTO, and the overridden callbacks push the outcome to the
 * view. Loading turns the service's calculation model into a spreadsheet Book, stores serialized
 * metadata for the data area in the view cache under "cache_cell_meta", then refreshes the report,
 * tab name and warning text. Export, drill-through to stock balances or forecast details, and the
 * large board follow the same operate-then-update-view path, and beforeLoadParamCheck alone
 * returns a value to its caller.
 */
package kd.tmc.cff.business.mvc.controller.analysereport;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportExportResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportLinkQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryResultDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.mvc.controller.AbstractCffFormOperate;
import kd.tmc.cff.business.mvc.controller.BaseManageController;
import kd.tmc.cff.business.mvc.view.analysereport.IAnalyseReportView;
import kd.tmc.cff.business.service.analysereport.AnalyseReportExportService;
import kd.tmc.cff.business.service.analysereport.AnalyseReportLinkQueryService;
import kd.tmc.cff.business.service.analysereport.AnalyseReportQueryService;
import kd.tmc.cff.business.service.analysereport.AnalyseReportSpreadDataService;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportExportServiceImpl;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportLinkQueryServiceImpl;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportQueryServiceImpl;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportSpreadDataServiceImpl;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 统计分析报表tab页面的后台逻辑类
 */
public class AnalyseReportController extends BaseManageController {

    /**
     * The view owns the form operations, receives every UI update and holds the cell metadata
     * cache.
     */
    private IAnalyseReportView view;
    private AnalyseReportQueryService reportQueryService;
    private AnalyseReportLinkQueryService linkQueryService;
    private AnalyseReportSpreadDataService spreadDataService;
    private AnalyseReportExportService exportService;

    /**
     * Each controller creates its own service implementations, so no service instance is shared
     * between controller instances.
     */
    public AnalyseReportController(IAnalyseReportView reportView) {
        this.view = reportView;
        this.reportQueryService = new AnalyseReportQueryServiceImpl();
        this.linkQueryService = new AnalyseReportLinkQueryServiceImpl();
        this.spreadDataService = new AnalyseReportSpreadDataServiceImpl();
        this.exportService = new AnalyseReportExportServiceImpl();
    }


    /**
     * 查询前的参数检查
     */
    public Boolean beforeLoadParamCheck(AnalyseReportQueryDTO queryDTO) {
        // The wrapper returns the result object and it is read afterwards, which is how the
        // check's outcome reaches the caller.
        CffOperateResultDTO<Boolean> resultDTO = doFormOperateOnlyWarn(new AbstractCffFormOperate<Boolean>(view) {

            @Override
            public CffOperateResultDTO<Boolean> doOperate() {
                // The service's Boolean is wrapped as a success; a rejection the service reports
                // as a warning is turned into FALSE by the override below.
                return CffOperateResultDTO.success(reportQueryService.beforeLoadAnalyseReport(queryDTO));
            }

            @Override
            public void onOperateWarn(CffOperateResultDTO<Boolean> result) {
                // Setting FALSE after the base warning handling means a warned check always
                // reports failure to the caller, whatever data the result held before.
                super.onOperateWarn(result);
                result.setData(Boolean.FALSE);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });

        // Returns the result's data: the service value on success, or FALSE if the warning
        // callback ran.
        return resultDTO.getData();
    }

    /**
     * 根据筛选界面参数组装模型数据
     */
    public void loadAnalyseReport(AnalyseReportQueryDTO queryDTO) {
        doFormOperateOnlyWarn(new AbstractCffFormOperate<AnalyseReportQueryResultDTO>(view) {

            @Override
            public CffOperateResultDTO<AnalyseReportQueryResultDTO> doOperate() {
                // The service both queries and builds the calculation model; the result also
                // carries the report definition, used for the tab name, and a warning message
                // shown after rendering.
                AnalyseReportQueryResultDTO resultDTO = reportQueryService.loadAnalyseReportWithBuildModelByParam(queryDTO);
                return CffOperateResultDTO.success(resultDTO);
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<AnalyseReportQueryResultDTO> result) {
                super.onOperateSuccess(result);
                // 将结果组装为表格所需的数据结构：book
                AnalyseReportQueryResultDTO resultDTO = result.getData();
                AnalyseTplReportCalcModelDTO templateModel = resultDTO.getCalcModelDTO();
                // The Book is built from the whole model, including the header area, while only
                // its data area is cached below.
                Book book = spreadDataService.convertModelToBook(templateModel);

                //根据模型数据明细，组装表格数据进行缓存，便于后期界面操作取数
                List<Cell> needCacheCellList = book.getSheet().getCellList().stream()
                        .filter(item -> item.getCol() >= templateModel.getColOffset() && item.getRow() >= templateModel.getRowOffset())
                        .collect(Collectors.toList());
                // Cells are kept only when both column and row are at or beyond the model offsets;
                // with colOffset 2 and rowOffset 3, the cell at row 3, column 1 is dropped and row
                // 3, column 2 kept. When none remain no metadata is written, so an entry from an
                // earlier load stays in the cache.
                if (CollectionUtils.isNotEmpty(needCacheCellList)) {
                    // buildMeta pairs the data-area cells with the same model that produced the
                    // Book, so cache and display agree.
                    CacheCellMeta meta = AnalyseReportModelHelper.buildMeta(needCacheCellList, templateModel);
                    // 设置需要隐藏的列
                    Set<Integer> needHideCol = templateModel.getDataValList().stream()
                            .filter(AnalyseTplReportCalcValDTO::isHide)
                            .filter(Objects::nonNull)
                            .map(AnalyseTplReportCalcValDTO::getCol)
                            .collect(Collectors.toSet());
                    // Hidden columns are the set of column indexes of value entries flagged as
                    // hidden, so several entries in one column collapse to a single index.
                    meta.setHideColSet(needHideCol);

                    // 只缓存表格非常量数据，需要通过模板模型值明细重新组装
                    view.getViewCache().put("cache_cell_meta", CffSerializeUtil.serialize(meta));
                }
                // The Book is shown after the cache write, so the cached metadata already matches
                // the report on screen.
                view.updateReport(book);
                view.updateTabName(resultDTO.getAnalyseReportDTO().getName());
                // The warning is shown after a successful load, so a report can render and still
                // carry a service warning.
                view.showWarnMessage(resultDTO.getWarnMsg());
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    /**
     * Does no server work: doOperate returns an empty success so the board opens through the same
     * operation flow, receiving the query unchanged.
     */
    public void loadAnalyseLargeBoard(AnalyseReportQueryDTO queryDTO) {
        doFormOperate(new AbstractCffFormOperate<Void>(view) {

            @Override
            public CffOperateResultDTO<Void> doOperate() {
                return CffOperateResultDTO.success();
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<Void> result) {
                super.onOperateSuccess(result);
                view.showLargeBoard(queryDTO);
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    /**
     * Export goes through doFormOperate rather than the warn-only variant used by the loading
     * methods.
     */
    public void export(AnalyseReportQueryDTO queryDTO) {
        doFormOperate(new AbstractCffFormOperate<String>(view) {

            @Override
            public CffOperateResultDTO<String> doOperate() {
                AnalyseReportExportResultDTO analyseReportExportResultDTO = exportService.exportExcel(queryDTO);
                // A failed export is returned as an error result with the service's message
                // instead of a success holding the file URL.
                if (!analyseReportExportResultDTO.isSuccess()) {
                    return CffOperateResultDTO.error(analyseReportExportResultDTO.getErrorMsg());
                }
                return CffOperateResultDTO.success(analyseReportExportResultDTO.getUrl());
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<String> result) {
                super.onOperateSuccess(result);
                // The success data is the URL from the export service, passed straight to the view
                // for download.
                view.downloadFile(result.getData());
            }

            @Override
            public boolean isShowSuccessMessage() {
                return false;
            }
        });
    }

    /**
     * Drills from a report cell to stock balance records; the service builds the whole result,
     * including any error, and it is passed on unchanged.
     */
    public void linkSearchStockBalance(AnalyseReportLinkQueryDTO queryDTO) {
        doFormOperate(new AbstractCffFormOperate<List<Long>>(view) {

            @Override
            public CffOperateResultDTO<List<Long>> doOperate() {
                return linkQueryService.linkSearchStockBalanceIds(queryDTO);
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<List<Long>> result) {
                super.onOperateSuccess(result);
                view.showStockBalanceList(result.getData());
            }
        });
    }

    /**
     * Drills to forecast details; the two view actions in the callback are independent, so one
     * call may open the forecast list, the prediction record, both or neither.
     */
    public void linkSearchForecastDetail(AnalyseReportLinkQueryDTO queryDTO) {
        doFormOperate(new AbstractCffFormOperate<List<Long>>(view) {

            @Override
            public CffOperateResultDTO<List<Long>> doOperate() {
                return linkQueryService.loadSearchForecastDetailIds(queryDTO);
            }

            @Override
            public void onOperateSuccess(CffOperateResultDTO<List<Long>> result) {
                super.onOperateSuccess(result);
                // 打开资金流量预测单列表
                if (EmptyUtil.isNoEmpty(result.getData())) {
                    // The forecast list opens only when the service found at least one id.
                    view.showForecastList(result.getData());
                }
                // 打开资金预测记录
                if (EmptyUtil.isNoEmpty(queryDTO.getPredictionRecordId())) {
                    // The prediction record id comes from the query itself, not the service
                    // result, so it opens even when no forecast ids were found.
                    view.showPredictRecord(queryDTO.getPredictionRecordId());
                }
            }
        });
    }
}
