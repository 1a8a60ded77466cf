/*
 * Base for a form operation. Subclasses supply doOperate, while this class keeps the view and the
 * success, failure and warning message settings and turns each result into a message on that view.
 * BaseManageController calls doOperate, then one of onOperateSuccess, onOperateWarn or
 * onOperateError, then afterDoThings. Whether a success message appears depends on
 * showSuccessMessage, which the constructors and the message setters switch.
 */
package kd.tmc.cff.business.mvc.controller;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.service.pa.util.StringUtil;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.mvc.view.ICffFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 处理菜单、按钮操作的抽象类
 */
public abstract  class AbstractCffFormOperate<T> implements ICffFormOperate<T> {


    /**
     * 必要的视图，每个操作中都需要用到表单交互。
     */
    private ICffFormView view;

    /**
     * 操作名称。
     */
    private String operateName;

    /**
     * 操作成功消息，当doOperate方法执行成功，且不提供自定义成功消息时，会显示这个消息提示。
     */
    private String successMessage;

    /**
     * 操作默认错误消息，当doOperate方法执行失败，且不提供具体错误消息时，会显示这个错误提示消息。
     */
    private String defaultErrMessage;

    /**
     * 操作警告消息
     */
    private String warnMessage;

    /**
     * The view-only constructor leaves this false and its messages null, so no success message is
     * shown until setShowSuccessMessage or setSuccessMessage turns display on.
     */
    private boolean showSuccessMessage;

    public AbstractCffFormOperate(ICffFormView view) {
        this.view = view;
        this.showSuccessMessage = false;
    }

    public AbstractCffFormOperate(ICffFormView view, String operateName) {
        this.view = view;
        // A null or empty name becomes "", so the formatted messages never contain the text null.
        operateName = StringUtil.isEmpty(operateName) ? "" : operateName;
        this.operateName = operateName;
        // The success and failure texts are localized templates from ResManager, filled in with
        // the operate name.
        this.successMessage = String.format(ResManager.loadKDString("%1$s成功。", "AbstractFpmFormOperate_0", "tmc-fpm-business", new Object[0]), operateName);
        this.defaultErrMessage = String.format(ResManager.loadKDString("%1$s失败。", "AbstractFpmFormOperate_1", "tmc-fpm-business", new Object[0]), operateName);
        this.showSuccessMessage = true;
    }

    public AbstractCffFormOperate(ICffFormView view, String operateName, Boolean showSuccessMessage) {
        this.view = view;
        operateName = StringUtil.isEmpty(operateName) ? "" : operateName;
        this.operateName = operateName;
        this.successMessage = String.format(ResManager.loadKDString("%1$s成功。", "AbstractFpmFormOperate_2", "tmc-fpm-business", new Object[0]), operateName);
        this.defaultErrMessage = String.format(ResManager.loadKDString("%1$s失败。", "AbstractFpmFormOperate_3", "tmc-fpm-business", new Object[0]), operateName);
        // The Boolean is unboxed into the primitive field, so it must not be null.
        this.showSuccessMessage = showSuccessMessage;
    }

    public boolean isShowSuccessMessage() {
        return showSuccessMessage;
    }

    /**
     * 设置是否在onOperateSuccess方法内显示成功提示
     * @param showSuccessMessage
     */
    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }

    public String getOperateName() {
        return this.operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        // Supplying a success message also turns its display on.
        this.showSuccessMessage = Boolean.TRUE;
        this.successMessage = successMessage;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        // Setting a warning turns success display off, so a later onOperateSuccess shows nothing.
        this.showSuccessMessage = Boolean.FALSE;
        this.warnMessage = warnMessage;
    }

    public String getDefaultErrMessage() {
        return defaultErrMessage;
    }

    public void setDefaultErrMessage(String defaultErrMessage) {
        this.defaultErrMessage = defaultErrMessage;
    }

    @Override
    public void onOperateSuccess(CffOperateResultDTO<T> result) {

        // A non-empty message from the result replaces the stored one and stays for later calls.
        // The stored message is shown only when it is non-null and display is on.
        this.successMessage = EmptyUtil.isNoEmpty(result.getSuccessMessage()) ? result.getSuccessMessage() : successMessage;
        if (successMessage != null && showSuccessMessage) {
            this.view.showSuccessMessage(this.successMessage);
        }
    }

    @Override
    public void onOperateError(CffOperateResultDTO<T> result) {
        List<String> messageList = result.getMessageList();
        // Messages from the result take precedence and the default text is the fallback. With the
        // view-only constructor that default is null, so nothing is shown.
        if (messageList != null && messageList.size() > 0) {
            this.view.showErrMessage(result.getMessageList());
        } else if (this.defaultErrMessage != null) {
            this.view.showErrMessage(Collections.singletonList(this.defaultErrMessage));
        }
    }

    @Override
    public void afterDoThings(CffOperateResultDTO<T> result) {

    }

    @Override
    public void onOperateWarn(CffOperateResultDTO<T> result) {
        String warnMessage = result.getWarnMessage();
        if (EmptyUtil.isNoEmpty(warnMessage)) {
            this.view.showWarnMessage(warnMessage);
        }
    }
}
