package kd.tmc.cff.business.mvc.view.analysereport;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.mvc.view.ICffFormView;
import kd.tmc.cff.spread.widget.core.Book;

/**
 * <p>
 * 分析表台帐动态表单
 * </p>
 */
public interface IAnalyseReportView extends ICffFormView {

    /**
     * 全量更新分析表
     * @param book
     */
    void updateReport(Book book);

    /**
     * 更新tab名称
     * @param tabName tab名称
     */
    void updateTabName(String tabName);

    /**
     * 弹出上游现金预测查询列表
     * @param forecastIds
     */
    void showForecastList(List<Long> forecastIds);

    /**
     * 弹出预测表台帐单据
     * @param predictId
     */
    void showPredictRecord(Long predictId);

    /**
     * 弹出下游资金余额表
     * @param stockBalanceIds
     */
    void showStockBalanceList(List<Long> stockBalanceIds);

    /**
     * 预览或者查看大屏看板
     * @param queryDTO
     */
    void showLargeBoard(AnalyseReportQueryDTO queryDTO);

    /**
     * 下载
     *
     * @param filePath
     */
    void downloadFile(String filePath);

    /**
     * 缓存
     *
     * @return
     */
    IPageCache getViewCache();


}
