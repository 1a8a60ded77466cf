/*
 * Depth-first walk from a start node that tells each registered DAGNodeVisitListener about every
 * reachable node exactly once. Nodes are tracked by value, and children are taken in descending
 * edge length, which DAGManager fills in during its reset; before that all lengths may be 0 and
 * the order follows the edge set. Manager and listeners are transient.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.cff.business.service.formula.DAGNodeVisitListener;

public class DAGVisit<T> implements Serializable {

    private transient DAGManager<T> manager;
    private transient List<DAGNodeVisitListener<T>> listeners;

    public DAGVisit(DAGManager<T> dagManager) {
        this.manager = dagManager;
        this.listeners = new ArrayList<>();
    }

    public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
        this.listeners.add(listener);
    }

    public void visitNode(DAGNode<T> startNode, boolean isFirstVisit) {
        visitNode(startNode, new HashSet<>(), isFirstVisit, listeners);
    }

    /**
     * Sharing one set across several calls skips nodes already reached from an earlier start node,
     * so each is reported once over the whole batch.
     */
    public void visitNodeWithSharedVisited(DAGNode<T> startNode, Set<T> sharedVisitedNode, boolean isFirstVisit) {
        visitNode(startNode, sharedVisitedNode, isFirstVisit, listeners);
    }

    /**
     * 统一获取匹配的节点
     * @param val
     * @return
     */
    public DAGNode<T> get(T val) {
        // The manager creates and registers a node for an unknown value here, marking its graph
        // for recompute.
        return manager.get(val);
    }

    /**
     *  遍历当前开始结点
     * @param node 开始结点
     * @param visitedNode 已经访问的结点 (多条不同的路径经过同一个结点时只访问一次)
     * @param isFirstVisit (true 先序遍历) (false 后序遍历)
     * @param listeners 监听器
     */
    private void visitNode(DAGNode<T> node, Set<T> visitedNode, boolean isFirstVisit, List<DAGNodeVisitListener<T>> listeners) {
        if (visitedNode.contains(node.getVal())) {
            return;
        }
        visitedNode.add(node.getVal());

        if (isFirstVisit) {
            notifyNodeVisited(listeners, node);
        }
        // 访问他的边是否存在连接的点
        Set<DAGEdge<T>> edges = node.getEdges();
        if (edges != null && edges.size() > 0) {
            // 按边长度从大到小遍历邻接节点
            List<DAGEdge<T>> sortedList = new ArrayList<>(edges);
            sortedList.sort((o1, o2) -> o2.getLen() - o1.getLen());
            for (DAGEdge<T> edge : sortedList) {
                DAGNode<T> destNode = edge.getDestNode();
                visitNode(destNode, visitedNode, isFirstVisit, listeners);
            }
        }
        // In post-order a node is reported after every node it reaches, so for A→B→C listeners see
        // C, B, A; pre-order gives A, B, C.
        if (!isFirstVisit) {
            notifyNodeVisited(listeners, node);
        }
    }

    /**
     *  通知结点被访问
     * @param listeners 监听者
     * @param node 通知节点
     */
    private void notifyNodeVisited(List<DAGNodeVisitListener<T>> listeners, DAGNode<T> node) {
        if (listeners != null) {
            for (DAGNodeVisitListener<T> listener : listeners) {
                listener.visit(node);
            }
        }
    }

    public List<DAGNodeVisitListener<T>> getListeners() {
        return listeners;
    }

    public void setListeners(List<DAGNodeVisitListener<T>> listeners) {
        this.listeners = listeners;
    }
}
