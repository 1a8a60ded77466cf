/*
 * Keeps a graph of DAGNode objects keyed by value and lazily derives facts from it: which nodes
 * have outgoing edges, that no cycle exists, each node's weight and each edge's length, and a
 * dependency-first order. put and a creating get mark the graph dirty, and getHeadSet and
 * getTopologicalOrder call reset, which recomputes only when dirty. Edges wired straight onto a
 * node with addEdge do not set the flag. Only headSet is serialized; the maps and the flag are
 * transient.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DAGManager<T> implements Serializable {
    // 保存头节点
    private Set<DAGNode<T>> headSet;
    // 逆向头结点
    private transient Set<DAGNode<T>> revertHeadSet;
    // 所有节点（不会序列化）
    private transient Map<T, DAGNode<T>> vertexMap;
    // 逆向所有节点
    private transient Map<T, DAGNode<T>> reversedMap;
    private transient List<DAGNode<T>> orderedList;
    // 是否需要重置计算内部缓存
    private transient boolean reset = false;

    public DAGManager() {
        vertexMap = new HashMap<T, DAGNode<T>>(8);
        headSet = new HashSet<>(8);
    }
    /**
     * The given map is used as the live node store, not copied; reset stays false, so nothing is
     * derived until a put, a creating get or setReset(true).
     */
    public DAGManager(Map<T, DAGNode<T>> vertexMap) {
        this.vertexMap = vertexMap;
        headSet = new HashSet<DAGNode<T>>(8);
    }

    /**
     *  放入新的节点
     * @param node
     */
    public void put(DAGNode<T> node) {
        vertexMap.put(node.getVal(), node);
        // 触发重置
        reset = true;
    }

    /**
     *  获取节点对象，如果不存在，则创建放入并返回
     * @param val
     * @return
     */
    public DAGNode<T> get(T val) {
        DAGNode<T> node = vertexMap.get(val);
        if (node == null) {
            node = new DAGNode<T>(val);
            vertexMap.put(node.getVal(), node);
            reset = true;
        }
        return node;
    }

    /**
     * 返回所有节点的只读视图
     */
    public Map<T, DAGNode<T>> getVertexMap() {
        return Collections.unmodifiableMap(vertexMap);
    }


    /**
     * 对图进行重新计算
     * 每次使用计算前,检测是否需要重新计算
     */
    private void reset() {
        if (!reset) {
            return;
        }
        reset = false;

        // 重置头节点
        headSet.clear();
        // headSet takes every node with at least one outgoing edge, not only nodes nothing points
        // to; leaf nodes are left out.
        for (DAGNode<T> node : vertexMap.values()) {
            Set<DAGEdge<T>> edges = node.getEdges();
            if (edges != null && edges.size() != 0) {
                headSet.add(node);
            }
        }

        // 检测是否存在环
        checkCycle();

        // 计算权重(统计同一结点出度长度总和)
        HashSet<T> visitedSet = new HashSet<>();
        // Weights are computed only after the cycle check has passed, because this recursion has
        // no guard for a node still in progress and would not end on a cycle.
        for (DAGNode<T> node : vertexMap.values()) {
            calcNodeWeightAndEdgeLen(node, visitedSet);
        }
    }

	/**
	 *  检测有向无环图是否存在环路(以头结点为开始检测一遍，看看是否存在环路)
	 */
	private void checkCycle() {
		Set<DAGNode<T>> memSet = new HashSet<>(8);
        for (DAGNode<T> head : headSet) {
            checkCycle(head, memSet);
        }
	}

    /**
     * 检测当前头结点是否存在环路
     * @param headNode
     * @param memSet
     */
    private void checkCycle(DAGNode<T> headNode, Set<DAGNode<T>> memSet) {
		// 已经确认过没有环路的
		if (memSet.contains(headNode)) {
			return;
		}
		
		checkCycle(new HashSet<DAGNode<T>>(8), memSet, headNode);
    }

	/**
	 * 递归过程查看是否存在环路
	 * @param visitedNodeSet 当前路径访问过的节点
	 * @param memSet 已经确认过不存在环路的节点
	 * @param node
	 */
    private void checkCycle(Set<DAGNode<T>> visitedNodeSet, Set<DAGNode<T>> memSet, DAGNode<T> node) {
		// visitedNodeSet holds only the current path, since each node is removed after its
		// children; starting at A with A→B and B→A, the path A, B, A throws with A's value.
		if (visitedNodeSet.contains(node)) {
			throw new DAGCircleException(Objects.toString(node.getVal()));
		}

		// 访问节点
		visitedNodeSet.add(node);
		// 遍历下一个节点
        for (DAGEdge<T> edge : node.getEdges()) {
            checkCycle(visitedNodeSet, memSet, edge.getDestNode());
        }
		visitedNodeSet.remove(node);
		memSet.add(node);
    }

    /**
     * 计算当前节点权重和边权重
     * @param node
     */
    private void calcNodeWeightAndEdgeLen(DAGNode<T> node, HashSet<T> visitedSet) {
        // visitedSet is keyed by value and a node enters it only once its weight is final, so a
        // node shared by several parents is computed once.
        if (visitedSet.contains(node.getVal())) {
            return;
        }
        // 计算当前节点的权重
        Set<DAGEdge<T>> edges = node.getEdges();
        int edgeLenSum = 0;
        for (DAGEdge<T> edge : edges) {
            DAGNode<T> destNode = edge.getDestNode();
            // 邻居节点的权重(对引用边设置属性)
            calcNodeWeightAndEdgeLen(destNode, visitedSet);
            // 边的权重
            edge.setLen(destNode.getWeight() + 1);
            edgeLenSum += edge.getLen();
        }
        // Weight is the sum of target weight plus one over outgoing edges. Example: A→B, A→C, B→C
        // gives C 0, B 1, edges A→B 2 and A→C 1, so A gets 3; a leaf gets 0.
        node.setWeight(edgeLenSum);

        // 将当前层级遍历完成后加入, 不提前加入, 避免导致父层级出现问题
        visitedSet.add(node.getVal());
    }

    /**
     * 拓扑排序
     * @return
     */
    public List<DAGNode<T>> getTopologicalOrder() {
        reset();

        // 计算入度
        Map<T, Integer> inDegreeMap = new HashMap<>(vertexMap.size());
        for (T key : vertexMap.keySet()) {
            inDegreeMap.put(key, 0);
        }
        for (DAGNode<T> node : vertexMap.values()) {
            for (DAGEdge<T> edge : node.getEdges()) {
                T destVal = edge.getDestNode().getVal();
                inDegreeMap.merge(destVal, 1, Integer::sum);
            }
        }

        // 寻找入度为 0 的节点
        Deque<DAGNode<T>> queue = new ArrayDeque<>();
        for (Map.Entry<T, DAGNode<T>> entry : vertexMap.entrySet()) {
            if (inDegreeMap.getOrDefault(entry.getKey(), 0) == 0) {
                queue.offer(entry.getValue());
            }
        }

        // 拓扑排序
        List<DAGNode<T>> result = new ArrayList<DAGNode<T>>(vertexMap.size());
        // Kahn's algorithm: a node is emitted once all its incoming edges are removed, so sources
        // come out before what they point to.
        while (!queue.isEmpty()) {
            DAGNode<T> node = queue.poll();
            result.add(node);

            for (DAGEdge<T> edge : node.getEdges()) {
                DAGNode<T> destNode = edge.getDestNode();
                int newDegree = inDegreeMap.merge(destNode.getVal(), -1, Integer::sum);
                if (newDegree == 0) {
                    queue.offer(destNode);
                }
            }
        }

        // 倒序一下, 使被依赖的节点排在前面
        Collections.reverse(result);
        // After the reversal edge targets precede their sources; for A→B→C the queue yields A, B,
        // C and the returned list is C, B, A.
        return result;
    }

    public void setVertexMap(Map<T, DAGNode<T>> vertexMap) {
        this.vertexMap = vertexMap;
    }

    public Map<T, DAGNode<T>> getReversedMap() {
        return reversedMap;
    }

    public void setReversedMap(Map<T, DAGNode<T>> reversedMap) {
        this.reversedMap = reversedMap;
    }

    public void setOrderedList(List<DAGNode<T>> orderedList) {
        this.orderedList = orderedList;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public Set<DAGNode<T>> getHeadSet() {
        // The live set is returned, so changes to it alter the manager's state until the next
        // recompute clears it.
        reset();
        return headSet;
    }

    public void setHeadSet(Set<DAGNode<T>> headSet) {
        this.headSet = headSet;
    }

    public Set<DAGNode<T>> getRevertHeadSet() {
        return revertHeadSet;
    }

    public void setRevertHeadSet(Set<DAGNode<T>> revertHeadSet) {
        this.revertHeadSet = revertHeadSet;
    }
}
