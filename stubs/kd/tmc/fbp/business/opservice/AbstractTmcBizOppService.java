// Stand-in for the platform class kd.tmc.fbp.business.opservice.AbstractTmcBizOppService: the base of operation
// services. The host injects the operate key, option and operation variables, then calls process and afterProcess.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    protected Map<String, Object> operationVariable = new HashMap<>();
    protected OperationResult operationResult = new OperationResult();
    private String operateKey;
    private OperateOption option = OperateOption.create();

    /** The fields the operation needs loaded; a new mutable list that subclasses add to. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, Object> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, Object> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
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
