/*
 * Computes formula-driven amounts for dimension nodes that carry several named values, writing
 * each result back into the shared data map. A manager calls visit once per graph node. For that
 * node the listener turns the formula's operator deque into one expression string with placeholder
 * variables x0, x1 and so on, and parses it once. It then evaluates the expression once per value
 * name, reading each operand's amount under that same name from the operand's own inner map.
 * Because results replace the input amounts in place, operands must already be computed when a
 * node is visited.
 */
package kd.tmc.cff.business.service.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.formula.ConstantOperationVal;
import kd.tmc.cff.business.dto.formula.DAGNode;
import kd.tmc.cff.business.dto.formula.Formula;
import kd.tmc.cff.business.dto.formula.FormulaOperationVal;
import kd.tmc.cff.business.dto.formula.FormulaOperatorSymbol;
import kd.tmc.cff.business.dto.formula.IFormulaOperator;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 现金流量预测,自动生成金额时,多选的计算维度值
 */
public class CalculateMultiValVisitListener implements DAGNodeVisitListener<DimensionInfoBean> {

    private static final Log logger = LogFactory.getLog(CalculateMultiValVisitListener.class);

    /**
     * 数据
     *
     * Map<DimensionInfoBean(节点),Map<valueName(计算维度==字段名称)，数值>>
     */
    private ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap;
    /**
     * 公式, Map<DimensionInfoBean(节点),公式>
     */
    private Map<DimensionInfoBean, Formula> formulaMap;

    /**
     * Both maps are kept by reference. Results written in visit therefore land in the caller's
     * dataMap, and later visits in the same traversal read them.
     */
    public CalculateMultiValVisitListener(ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap, Map<DimensionInfoBean, Formula> formulaMap) {
        super();
        this.dataMap = dataMap;
        this.formulaMap = formulaMap;
    }


    @Override
    public void visit(DAGNode<DimensionInfoBean> node) {

        // The node value is the key into both maps. A node with no formula or no data entries is
        // left unchanged.
        DimensionInfoBean dimensionInfoBean = node.getVal();
        //数据
        ConcurrentMap<String, BigDecimal> data = dataMap.get(dimensionInfoBean);
        //公式
        Formula formula = formulaMap.get(dimensionInfoBean);
        // 为空, 无需进行公式运行
        if (formula == null || EmptyUtil.isEmpty(data)) {
            return;
        }
        //公式运算符
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        // A formula with an empty operator deque produces nothing, and the stored amounts stay as
        // they were.
        if (EmptyUtil.isEmpty(rightOperators)) {
            return;
        }
        //构建表达式中的公式
        //变量符号--"x" + 序号 拼接，如 x0
        StringBuilder formulaBuilder = new StringBuilder();

        // symbolList and operandDimList are parallel: entry i of one is the placeholder and entry
        // i of the other is the dimension it reads, so they must only be appended together.
        List<String> symbolList = new ArrayList<>();

        List<DimensionInfoBean> operandDimList = new ArrayList<>();
        boolean hasConstant = false;
        int idx = 0;
        // Walks the operators in deque order. For example, operand A, symbol +, operand B, symbol
        // *, constant 2 gives the script x0+x1*2, with x0 bound to A and x1 bound to B.
        for (Iterator<IFormulaOperator> iterator = rightOperators.iterator(); iterator.hasNext(); ) {
            IFormulaOperator rightOperator = iterator.next();
            if (rightOperator instanceof FormulaOperationVal) {
                String symbol = "x" + idx++;
                formulaBuilder.append(symbol);
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                symbolList.add(symbol);
                operandDimList.add(formulaOp.getName());
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                formulaBuilder.append(((FormulaOperatorSymbol) rightOperator).getOpSymbol().getSymbol());
            } else if (rightOperator instanceof ConstantOperationVal) {
                // Constants go into the script as literal text rather than as variables, and they
                // switch off the all-zero shortcut in executeFormula.
                formulaBuilder.append(((ConstantOperationVal) rightOperator).getValue());
                hasConstant = true;
            }
        }
        // All spaces are removed before parsing. A script that ends up empty is skipped without
        // touching the data.
        String amtExpressScript = formulaBuilder.toString().trim().replace(" ", "");
        if (EmptyUtil.isEmpty(amtExpressScript)) {
            return;
        }
        //解析表达式
        Expr expr;
        try {
            // The expression is parsed only once per node and reused for every value name below.
            expr = FormulaEngine.parseFormula(amtExpressScript);
        } catch (Exception e) {
            logger.error("公式解析失败: {}", amtExpressScript, e);
            // A parse failure is logged with the script and aborts the whole traversal as a
            // KDBizException.
            throw new KDBizException(e.getMessage());
        }

        final boolean finalHasConstant = hasConstant;
        // Each value name of this node gets its own evaluation, and its result overwrites the
        // input amount stored under that name.
        for (Map.Entry<String, BigDecimal> dataEntry : data.entrySet()) {
            //计算维度的值名称
            String valueName = dataEntry.getKey();
            //公式运算
            BigDecimal result = executeFormula(expr, symbolList, operandDimList, valueName, finalHasConstant);
            data.put(valueName, result);
        }
    }

    /**
     * 执行公式运算
     */
    private BigDecimal executeFormula(Expr expr, List<String> symbolList, List<DimensionInfoBean> operandDimList, String valueName, boolean hasConstant) {
        // Binds each placeholder to the operand's amount for the same value name. An operand with
        // no dimension, or whose dimension has no data, counts as zero.
        Map<String, Object> variableMap = new HashMap<>(symbolList.size());
        boolean allZero = true;
        for (int i = 0; i < symbolList.size(); i++) {
            String symbol = symbolList.get(i);
            DimensionInfoBean dimensionInfo = operandDimList.get(i);
            BigDecimal value;
            //从数据集中获取
            if (EmptyUtil.isEmpty(dimensionInfo)) {
                value = BigDecimal.ZERO;
            } else {
                Map<String, BigDecimal> dimData = dataMap.get(dimensionInfo);
                if (EmptyUtil.isEmpty(dimData)) {
                    value = BigDecimal.ZERO;
                } else {
                    // For example, with valueName "v", A mapping "v" to 10 and B mapping "v" to 3,
                    // the script x0+x1*2 is evaluated with x0=10 and x1=3.
                    value = CommonUtils.getBigDecimalValue(dimData.get(valueName));
                }
            }
            variableMap.put(symbol, value);
            // Stays true only while every bound operand compares equal to zero, regardless of
            // scale.
            if (allZero && value.compareTo(BigDecimal.ZERO) != 0) {
                allZero = false;
            }
        }

        // 只要不包含常数项且所有引用的维度都为0，我们就认为结果为0
        if (allZero && !hasConstant) {
            // When nothing but zero operands is present, the engine is skipped and zero is
            // returned.
            return BigDecimal.ZERO;
        }

        try {
            Object result = FormulaEngine.execExcelFormula(expr, variableMap);
            // A non-BigDecimal engine result is converted through its string form.
            return result instanceof BigDecimal ? (BigDecimal) result : new BigDecimal(result.toString());
        } catch (ArithmeticException | FormulaException e) {
            logger.warn("公式计算异常，返回零。异常: {}", e.getMessage());
            // Arithmetic and formula errors make this value zero, so the other value names are
            // still computed.
            return BigDecimal.ZERO;
        } catch (Exception e) {
            logger.error("公式计算未处理异常", e);
            // Any other failure stops the traversal as a KDBizException.
            throw new KDBizException(e.getMessage());
        }
    }
}
