/*
 * Orders and runs formula calculations for dimensions that carry several named values. The caller
 * first supplies the formula map and the data map through the setters, then calls initManager to
 * build a dependency graph, then calls visitAll. Each formula whose target has data adds edges
 * from its target node to its operand nodes. visitAll walks the graph's topological order and
 * hands each dependent node to a CalculateMultiValVisitListener. That listener overwrites amounts
 * inside the same dataMap, so the caller reads results from that map.
 */
package kd.tmc.cff.business.service.formula;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.formula.DAGEdge;
import kd.tmc.cff.business.dto.formula.DAGManager;
import kd.tmc.cff.business.dto.formula.DAGNode;
import kd.tmc.cff.business.dto.formula.Formula;
import kd.tmc.cff.business.dto.formula.FormulaOperationVal;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 现金流量预测,自动生成金额时,多选的计算维度值
 *
 */
public class MultiValueFormulaManager {

    private static final Log logger = LogFactory.getLog(MultiValueFormulaManager.class);
    /**
     * 森林管理器
     */
    private DAGManager<DimensionInfoBean> dagManager;

    /**
     * 公式, Map<目标维度, 公式DTO >
     */
    private Map<DimensionInfoBean, Formula> formulaMap;

    /**
     * 数据, Map<DimensionInfoBean(节点),Map<计算维度==字段名称，数值>>
     */
    private ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap;

    // ================================================================================================


    /**
     * 初始化
     */
    public void initManager() {
        // A new DAGManager is created on each call, so rerunning initManager discards the previous
        // graph.
        dagManager = new DAGManager<>();
        //遍历公式
        for (Map.Entry<DimensionInfoBean, Formula> formulaEntry : formulaMap.entrySet()) {
            DimensionInfoBean dimensionInfoBean = formulaEntry.getKey();
            //筛选匹配过滤后的维度, 如果没有匹配上，则有可能出现计算问题。 不计入图结构中
            if (!dataMap.containsKey(dimensionInfoBean)) {
                continue;
            }
            //初始化图
            initDAGRelation(formulaEntry.getValue());
        }
    }

    /**
     * 构建公式
     * 遍历处理所有的公式遍历
     */
    public void visitAll() {
        //计算
        CalculateMultiValVisitListener listener = new CalculateMultiValVisitListener(getDataMap(), getFormulaMap());
        //遍历,计算多选值
        List<DAGNode<DimensionInfoBean>> topoOrder = dagManager.getTopologicalOrder();
        for (DAGNode<DimensionInfoBean> node : topoOrder) {
            //没有依赖的维度,不需要计算
            if (!EmptyUtil.isEmpty(node.getEdges()) && formulaMap.containsKey(node.getVal())) {
                // Only nodes that have outgoing edges and a formula are calculated. Because each
                // visit reads operand amounts already in dataMap, the run depends on operands
                // appearing earlier in getTopologicalOrder than the nodes that use them.
                listener.visit(node);
            }
        }
    }


    // ================================================================================================

    /**
     * 初始化单个公式, 计算公式中的依赖关系
     *
     * @param formula 维度公式
     */
    private void initDAGRelation(Formula formula) {
        //左值
        FormulaOperationVal leftOperation = formula.getLeftVal();
        //右值相关集合
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();
        //左值节点, 查找有该维度。 主要是前面判断过滤后， 主维度可能不存在。过滤存在问题。 需要主维度在DAG图中存在才初始化
        DimensionInfoBean leftOperationName = leftOperation.getName();
        // When the manager returns no node for the target dimension, this formula adds no edges
        // and will not be visited.
        DAGNode<DimensionInfoBean> leftNode = dagManager.get(leftOperationName);
        if (leftNode == null) {
            return;
        }
        //循环拼接右值关系
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            // Operands with no node in the manager are left out of the graph. They are not left
            // out of the formula, where the listener reads them as zero when they have no data.
            DAGNode<DimensionInfoBean> rightNode = dagManager.get(formulaOperation.getName());
            //筛选匹配过滤后的维度, 如果没有匹配上，则有可能出现计算问题。 不计入图结构中
            if (rightNode == null) {
                continue;
            }
            //种森林
            DAGEdge<DimensionInfoBean> nodesEdge = new DAGEdge<>(rightNode);
            // An edge runs from the target to each operand, which marks the target as depending on
            // it.
            leftNode.addEdge(nodesEdge);
        }
    }

    public Map<DimensionInfoBean, Formula> getFormulaMap() {
        return formulaMap;
    }

    /**
     * 初始化 formulaMap
     *
     * @param formulaMap 公式
     */
    public void setFormulaMap(Map<DimensionInfoBean, Formula> formulaMap) {
        // Must be set before initManager and visitAll, since both iterate or look up this map.
        this.formulaMap = formulaMap;
    }

    /**
     * Returns the same map that visitAll updates in place, so after visitAll it holds the
     * calculated amounts.
     */
    public ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> getDataMap() {
        return dataMap;
    }

    /**
     * 初始化 dataMap
     *
     * @param dataMap 数据
     */
    public void setDataMap(ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap) {
        // Must be set before initManager, which checks every formula target against this map.
        this.dataMap = dataMap;
    }

}
