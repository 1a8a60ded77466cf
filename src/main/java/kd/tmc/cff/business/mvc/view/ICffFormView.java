/*
 * Base view contract whose message and page-id hooks default to no-ops, so views override only
 * what they show.
 */
package kd.tmc.cff.business.mvc.view;

import java.util.List;

/**
 * <p>
 * CFF Form View
 * </p>
 */
public interface ICffFormView {


    default void showErrMessage(List<String> errMessageList) {}


    default void showSuccessMessage(String successMessage) {}


    default void showWarnMessage(String warnMessage) {}

    /**
     * 获取当前组件页面ID
     * @return
     */
    default String getPageId() {return "";}

}
