// Stand-in for the platform class kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator: the base of operation
// validators. Messages are collected per ExtendedDataEntity with a level and read back through getMessages().
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    /** One validation message; level is "error", "warning" or "fatal". */
    public static class Message {
        public final String level;
        public final ExtendedDataEntity entity;
        public final String text;

        public Message(String level, ExtendedDataEntity entity, String text) {
            this.level = level;
            this.entity = entity;
            this.text = text;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private String operateKey;
    private OperateOption option = OperateOption.create();

    /** The fields the validator needs loaded; a new mutable list that subclasses add to. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity entity, String text) {
        messages.add(new Message("error", entity, text));
    }

    public void addWarningMessage(ExtendedDataEntity entity, String text) {
        messages.add(new Message("warning", entity, text));
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String text) {
        messages.add(new Message("fatal", entity, text));
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** True when any message is an error or a fatal error. */
    public boolean hasErrors() {
        return messages.stream().anyMatch(m -> !"warning".equals(m.level));
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
