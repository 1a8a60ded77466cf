package kd.tmc.cff.business.service.formula;

import kd.tmc.cff.business.dto.formula.DAGNode;

/**
 * 自动生成金额/多选值 计算公式的接口
 *
 */
public interface DAGNodeVisitListener<T> {

    /**
     * 访问dag节点
     *
     * @param node dag节点
     */
    void visit(DAGNode<T> node);
}
