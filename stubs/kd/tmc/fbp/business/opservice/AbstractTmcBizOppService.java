// Stand-in for the platform class kd.tmc.fbp.business.opservice.AbstractTmcBizOppService: the base of operation
// services. The host injects the operation variables, then calls process and afterProcess.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    protected Map<String, Object> operationVariable = new HashMap<>();
    protected OperationResult operationResult = new OperationResult();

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
}
