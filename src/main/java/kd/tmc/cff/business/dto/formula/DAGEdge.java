/*
 * A directed edge that stores only its target node and a length; the source is whichever DAGNode
 * holds it in its edge set. DAGManager sets len to the target's weight plus one, and DAGVisit uses
 * len to order its traversal.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;
import java.util.Objects;

public class DAGEdge<T> implements Serializable {

    // 目的节点
    private DAGNode<T> destNode;

    // 路径长度
    private int len;

    public DAGEdge() {
    }

    public DAGEdge(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public DAGEdge(DAGNode<T> destNode, int len) {
        this.destNode = destNode;
        this.len = len;
    }

    public DAGNode<T> getDestNode() {
        return destNode;
    }

    public void setDestNode(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    /**
     * Edges compare by target node only, so a node's HashSet keeps one edge per target, and adding
     * a second edge to the same target with another len is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DAGEdge<?> edge = (DAGEdge<?>) o;
        return Objects.equals(destNode, edge.destNode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destNode);
    }

    @Override
    public String toString() {
        return destNode + ":" + len;
    }
}
