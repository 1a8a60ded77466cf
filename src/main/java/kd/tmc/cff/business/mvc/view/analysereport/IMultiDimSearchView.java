package kd.tmc.cff.business.mvc.view.analysereport;

import kd.bos.form.IPageCache;
import kd.tmc.cff.business.mvc.view.ICffFormView;
import kd.tmc.cff.spread.widget.core.Book;

/**
 * <p>
 * 多维查询视图
 * </p>
 */
public interface IMultiDimSearchView extends ICffFormView {

    /**
     * 全量更新分析表
     * @param book
     */
    void updateReport(Book book);

    /**
     * 缓存
     *
     * @return
     */
    IPageCache getViewCache();

    /**
     * 下载
     *
     * @param filePath
     */
    void downloadFile(String filePath);

}
