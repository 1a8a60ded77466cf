/*
 * Runs report formulas in dependency order over the rows of one analysis report. The constructor
 * indexes the report's rows by dimension. initManager stores the formulas and builds a graph in
 * which each formula target points to its operand dimensions. visitAll walks the graph's
 * topological order and lets a CalculateReportDataValVisitListener set each dependent row's value
 * on the same ReportDataDTO objects the report holds. initManager must run before visitAll, which
 * needs both the graph and the formula map.
 */
package kd.tmc.cff.business.service.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.formula.DAGEdge;
import kd.tmc.cff.business.dto.formula.DAGManager;
import kd.tmc.cff.business.dto.formula.DAGNode;
import kd.tmc.cff.business.dto.formula.Formula;
import kd.tmc.cff.business.dto.formula.FormulaOperationVal;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 现金流量预测分析分析报表,计算公式
 * 骨架方案使用
 *
 */
public class ReportFormulaManager {

    private static final Log logger = LogFactory.getLog(ReportFormulaManager.class);
    /**
     * 森林管理器
     */
    private DAGManager<DimensionInfoBean> dagManager;

    /**
     * 公式, Map<目标维度, 公式DTO >
     */
    private Map<DimensionInfoBean, Formula> formulaMap;

    /**
     * 数据, Map<DimensionInfoBean(现金流量预测分析分析数据节点信息集合维度),ReportDataDTO>
     */
    private Map<DimensionInfoBean, ReportDataDTO> reportDataMap;

    // ================================================================================================

    public ReportFormulaManager(AnalyseReportDTO report) {
        // Rows that share a DimensionInfoBean collapse to one entry, and the later row in list
        // order wins. For example, rows r1 and r2 with the same dimension leave only r2 to be read
        // and calculated.
        reportDataMap = report.getReportDataList().stream().collect(Collectors.toMap(
                ReportDataDTO::getDimensionInfoBean, Function.identity(), (a, b) -> b, HashMap::new));

    }
    /**
     * 初始化
     */
    public void initManager(Map<DimensionInfoBean, Formula> formulaMap) {
        //计算公式
        this.formulaMap = formulaMap;
        //初始化图和图关系
        initDAGManager(formulaMap);
    }


    /**
     * 构建公式
     * 遍历处理所有的公式遍历
     */
    public void visitAll() {
        //计算
        CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
        //遍历,计算报表数据
        List<DAGNode<DimensionInfoBean>> topoOrder = dagManager.getTopologicalOrder();
        // A fresh listener per call also means a fresh expression cache for each run.
        for (DAGNode<DimensionInfoBean> node : topoOrder) {
            //没有依赖的维度,不需要计算
            if (!EmptyUtil.isEmpty(node.getEdges()) && formulaMap.containsKey(node.getVal())) {
                // Only nodes that have edges and a formula are calculated. Each visit reads
                // operand values already stored on the rows, so operands must come earlier in
                // getTopologicalOrder.
                listener.visit(node);
            }
        }
    }


    // ================================================================================================

    /**
     * 初始化DAGManager
     * 1.初始化dagManager
     * 2.初始化图的节点关系
     */
    private void initDAGManager(Map<DimensionInfoBean, Formula> formulaMap) {
        // The graph is rebuilt from scratch each time, so formulas from an earlier initManager
        // call no longer add edges.
        dagManager = new DAGManager<>();
        //遍历公式
        for (Map.Entry<DimensionInfoBean, Formula> formulaEntry : formulaMap.entrySet()) {
            DimensionInfoBean dimensionInfoBean = formulaEntry.getKey();
            //筛选匹配过滤后的维度, 如果没有匹配上，则有可能出现计算问题。 不计入图结构中
            if (!reportDataMap.containsKey(dimensionInfoBean)) {
                continue;
            }
            //初始化图
            initDAGRelation(formulaEntry.getValue());
        }
    }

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
        // and is never visited.
        DAGNode<DimensionInfoBean> leftNode = dagManager.get(leftOperationName);
        if (leftNode == null) {
            return;
        }
        //循环拼接右值关系
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            DAGNode<DimensionInfoBean> rightNode = dagManager.get(formulaOperation.getName());
            //筛选匹配过滤后的维度, 如果没有匹配上，则有可能出现计算问题。 不计入图结构中
            if (rightNode == null) {
                continue;
            }
            //种森林
            DAGEdge<DimensionInfoBean> nodesEdge = new DAGEdge<>(rightNode);
            // An edge goes from the target node to each operand node found in the manager.
            // Operands without a node are skipped here but are still read as values when the
            // formula runs.
            leftNode.addEdge(nodesEdge);
        }
    }

}
