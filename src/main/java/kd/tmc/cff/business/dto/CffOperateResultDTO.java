/*
 * Carries the outcome of an operation: a success flag, a warning flag with its message, error
 * messages, informational tips, an optional success message and a typed payload. Static factories
 * build the common shapes, and addErrMessage, addTipsMessage and the setters adjust a result
 * afterwards. isSuccess combines the flag with the error list, so any recorded error message makes
 * a result unsuccessful whatever the flag says.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CffOperateResultDTO<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean warning;
    private boolean success;
    private List<String> messageList;
    private List<String> tipsInfoList;
    private String warnMessage;
    private String successMessage;
    private T data;

    /**
     * Both lists start empty and mutable, so addErrMessage and addTipsMessage can append at once;
     * success starts true and turns false only through addErrMessage or setSuccess.
     */
    public CffOperateResultDTO() {
        this.success = true;
        this.warning = false;
        this.tipsInfoList = new ArrayList<>();
        this.messageList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list by reference, not a copy; a null list is replaced by an empty one,
     * so after this constructor the message list is never null.
     */
    public CffOperateResultDTO(boolean success, List<String> message, T data) {
        this.success = success;
        this.warning = false;
        this.messageList = message;
        this.tipsInfoList = new ArrayList<>();
        this.data = data;
        if (Objects.isNull(this.messageList)) {
            this.messageList = new ArrayList<>(1);
        }
    }


    /**
     * Used by the warn factories; the message list stays empty, so a warning counts as
     * unsuccessful only because its flag is false.
     */
    public CffOperateResultDTO(boolean success, boolean warning, String warnMessage, T data) {
        this.warning = warning;
        this.success = success;
        this.messageList = new ArrayList<>();
        this.tipsInfoList = new ArrayList<>();
        this.warnMessage = warnMessage;
        this.data = data;
    }

    /**
     * 返回错误结果
     */
    public static <T> CffOperateResultDTO<T> error(String errMessage) {
        // The singleton list is wrapped in an ArrayList because Collections.singletonList is
        // immutable and addErrMessage must still be able to append to it.
        return new CffOperateResultDTO<>(false, new ArrayList<>(Collections.singletonList(errMessage)), null);
    }

    /**
     * 返回错误结果
     */
    public static <T> CffOperateResultDTO<T> error(List<String> errMessage) {
        return new CffOperateResultDTO<>(false, errMessage, null);
    }

    /**
     * 返回警告结果
     */
    public static <T> CffOperateResultDTO<T> warn(String warnMessage) {
        return new CffOperateResultDTO<>(false, true, warnMessage, null);
    }

    /**
     * 返回警告结果
     */
    public static <T> CffOperateResultDTO<T> warn() {
        return new CffOperateResultDTO<>(false, true, null, null);
    }

    /**
     * 返回成功结果
     */
    public static <T> CffOperateResultDTO<T> success() {
        // Passing null lets the constructor create an empty list, so isSuccess() on this result
        // returns true.
        return new CffOperateResultDTO<>(true, null, null);
    }

    /**
     * 返回成功结果
     */
    public static <T> CffOperateResultDTO<T> success(T data) {
        return new CffOperateResultDTO<>(true, null, data);
    }

    /**
     * Clears the flag and records the text, so the result stays unsuccessful even if
     * setSuccess(true) is called later, as long as the message remains.
     */
    public void addErrMessage(String errMsg) {
        this.success = false;
        this.messageList.add(errMsg);
    }

    /**
     * Needs both an empty or null message list and a true flag. Example: success(data) then
     * addErrMessage("x") leaves flag false and one message, so false; a later setSuccess(true)
     * still gives false because the list holds one entry.
     */
    public boolean isSuccess() {
        return (messageList==null || messageList.size()==0) && success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public List<String> getTipsInfoList() {
        return tipsInfoList;
    }

    public void setTipsInfoList(List<String> tipsInfoList) {
        this.tipsInfoList = tipsInfoList;
    }

    public void addTipsMessage(String tipInfo) {
        this.tipsInfoList.add(tipInfo);
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
