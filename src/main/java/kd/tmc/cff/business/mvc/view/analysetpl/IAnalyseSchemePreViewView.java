package kd.tmc.cff.business.mvc.view.analysetpl;

import kd.tmc.cff.business.mvc.view.ICffFormView;
import kd.tmc.cff.spread.widget.core.Book;

/**
 * <p>
 * 分析方案预览
 * </p>
 */
public interface IAnalyseSchemePreViewView extends ICffFormView {

    /**
     * 全量更新分析表
     * @param book
     */
    void updateReport(Book book);
}
