/*
 * A graph vertex holding a value, its outgoing edges, a weight that DAGManager derives from those
 * edges, and an attached Formula. With no equals or hashCode override, nodes compare by identity,
 * which DAGEdge equality and the manager's node sets rely on.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class DAGNode<T> implements Serializable {

    private T val;
	// 权重值(出边长度总和)
	private int weight;
    // 边 {DAGEdge::destNode}
    private Set<DAGEdge<T>> edges;

    // 该DAG图中对应计算公式对象
    private Formula formula;

    public DAGNode() {
        edges = new HashSet<DAGEdge<T>>();
    }

    public DAGNode(T val) {
        this();
		this.val = val;
	}

    /**
     * Stores the given set itself as the edge set, so later addEdge calls write into the caller's
     * set.
     */
    public DAGNode(T val, Set<DAGEdge<T>> edges) {
        this.val = val;
        this.edges = edges;
    }

	public T getVal() {
		return val;
	}

	public void setVal(T val) {
		this.val = val;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

    public Set<DAGEdge<T>> getEdges() {
        return edges;
    }

    public void setEdges(Set<DAGEdge<T>> edges) {
        this.edges = edges;
    }

    public void addEdge(DAGEdge<T> edge) {
        edges.add(edge);
    }

    @Override
    public String toString() {
        return Objects.toString(val);
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }
}
