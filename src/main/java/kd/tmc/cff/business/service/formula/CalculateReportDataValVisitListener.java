/*
 * Computes the single amount of each report row whose dimension has a formula, and stores the
 * result in that row's ReportDataDTO. visit is called per graph node; calculate reads operand
 * amounts from other rows in the same map. This means rows must already hold their final values
 * when a dependent node is visited. Formulas made only of operands joined by plus are summed
 * directly. All other formulas are turned into a placeholder expression, parsed through a
 * per-instance cache keyed by script text, and run by the formula engine.
 */
package kd.tmc.cff.business.service.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.formula.ConstantOperationVal;
import kd.tmc.cff.business.dto.formula.DAGNode;
import kd.tmc.cff.business.dto.formula.Formula;
import kd.tmc.cff.business.dto.formula.FormulaOperationVal;
import kd.tmc.cff.business.dto.formula.FormulaOperatorSymbol;
import kd.tmc.cff.business.dto.formula.IFormulaOperator;
import kd.tmc.cff.common.enums.FormulaSymbolEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 现金流量预测-方案制定--自动生成金额
 *
 */
public class CalculateReportDataValVisitListener implements DAGNodeVisitListener<DimensionInfoBean> {

    private static final Log logger = LogFactory.getLog(CalculateReportDataValVisitListener.class);

    /**
     * 数据
     * Map<DimensionInfoBean(节点),ReportDataDTO>
     */
    private Map<DimensionInfoBean, ReportDataDTO> reportDataMap;
    /**
     * 公式, Map<DimensionInfoBean(节点),公式>
     */
    private Map<DimensionInfoBean, Formula> formulaMap;
    /**
     * 公式表达式缓存
     */
    private final Map<String, Expr> exprCache = new HashMap<>();

    /**
     * The maps are kept by reference, so values set on the DTOs here are what the caller's report
     * holds afterwards.
     */
    public CalculateReportDataValVisitListener(Map<DimensionInfoBean, ReportDataDTO> reportDataMap, Map<DimensionInfoBean, Formula> formulaMap) {
        super();
        this.reportDataMap = reportDataMap;
        this.formulaMap = formulaMap;
    }


    @Override
    public void visit(DAGNode<DimensionInfoBean> node) {
        // A node with no formula or no report row is skipped, and its value stays as loaded.
        DimensionInfoBean dimensionInfoBean = node.getVal();
        //数据
        ReportDataDTO reportData = reportDataMap.get(dimensionInfoBean);
        //公式
        Formula formula = formulaMap.get(dimensionInfoBean);
        // 为空, 无需进行公式运行
        if (formula == null || reportData == null) {
            return;
        }
        //公式计算
        BigDecimal calculate = calculate(formula);
        // Storing the result on the DTO lets nodes visited later use it as an operand.
        reportData.setValue(calculate);
    }

    /**
     * 公式计算
     */
    private BigDecimal calculate(Formula formula) {
        //公式运算符
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        if (EmptyUtil.isEmpty(rightOperators)) {
            // An empty operator deque yields zero, which then overwrites the row's value.
            return BigDecimal.ZERO;
        }

        // 检查是否为纯加法（用于优化）
        boolean isPureAddition = true;
        boolean hasConstant = false;
        // The scan stops at the first operator symbol other than PLUS or the first constant.
        // Either one sends the formula to the engine path; constants after the stop are noted
        // while the script is built below.
        for (IFormulaOperator op : rightOperators) {
            if (op instanceof FormulaOperatorSymbol) {
                if (((FormulaOperatorSymbol) op).getOpSymbol() != FormulaSymbolEnum.PLUS) {
                    isPureAddition = false;
                    break;
                }
            } else if (op instanceof ConstantOperationVal) {
                hasConstant = true;
                isPureAddition = false;
                break;
            }
        }

        // Fast path example: A + B + C with values 10, null and 5 returns 15. Operands with no row
        // or a null value are simply left out.
        if (isPureAddition && !hasConstant) {
            BigDecimal sum = BigDecimal.ZERO;
            for (IFormulaOperator op : rightOperators) {
                if (op instanceof FormulaOperationVal) {
                    DimensionInfoBean dimensionInfo = ((FormulaOperationVal) op).getName();
                    if (EmptyUtil.isNoEmpty(dimensionInfo)) {
                        ReportDataDTO data = reportDataMap.get(dimensionInfo);
                        if (data != null && data.getValue() != null) {
                            sum = sum.add(data.getValue());
                        }
                    }
                }
            }
            return sum;
        }

        //构建表达式中的公式
        StringBuilder formulaBuilder = new StringBuilder();
        // 使用 Map 存储变量名和对应的值
        Map<String, Object> variableMap = new HashMap<>(rightOperators.size());
        // Tracks whether every non-null operand value is zero. A null value does not clear the
        // flag.
        boolean allZero = true;
        int idx = 0;
        for (Iterator<IFormulaOperator> iterator = rightOperators.iterator(); iterator.hasNext(); ) {
            IFormulaOperator rightOperator = iterator.next();
            if (rightOperator instanceof FormulaOperationVal) {
                // Placeholders are numbered by operand position, so a given formula shape always
                // yields the same script and can share a cached parse.
                String symbol = "x" + idx++;
                formulaBuilder.append(symbol);
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                DimensionInfoBean dimensionInfo = formulaOp.getName();
                BigDecimal value;
                if (EmptyUtil.isEmpty(dimensionInfo)) {
                    value = BigDecimal.ZERO;
                } else {
                    ReportDataDTO data = reportDataMap.get(dimensionInfo);
                    // A missing row binds zero, but a row whose value is null binds null into the
                    // variable map.
                    value = data != null ? data.getValue() : BigDecimal.ZERO;
                }
                // 直接将变量放入 Map
                variableMap.put(symbol, value);
                if (allZero && value != null && value.compareTo(BigDecimal.ZERO) != 0) {
                    allZero = false;
                }
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                formulaBuilder.append(((FormulaOperatorSymbol) rightOperator).getOpSymbol().getSymbol());
            } else if (rightOperator instanceof ConstantOperationVal) {
                formulaBuilder.append(((ConstantOperationVal) rightOperator).getValue());
                hasConstant = true;
            }
        }

        //全部为0时, 直接返回0
        if (allZero && !hasConstant) {
            // When all operands are zero and no constant was found, the engine is skipped and zero
            // is returned.
            return BigDecimal.ZERO;
        }
        // Spaces are stripped so that the cache key and the parse input are the same text. An
        // empty script gives zero.
        String amtExpressScript = formulaBuilder.toString().trim().replace(" ", "");
        if (EmptyUtil.isEmpty(amtExpressScript)) {
            return BigDecimal.ZERO;
        }
        //解析表达式
        //如果缓存不存在,会使用lambda调用parseFormula解析
        try {
            // A script text is parsed only the first time it is seen by this listener instance.
            // Parse errors are handled by the same catch blocks as execution errors.
            Expr expr = exprCache.computeIfAbsent(amtExpressScript, FormulaEngine::parseFormula);
            Object result = FormulaEngine.execExcelFormula(expr, variableMap);
            // A non-BigDecimal engine result is converted through its string form.
            return result instanceof BigDecimal ? (BigDecimal) result : new BigDecimal(result.toString());
        } catch (ArithmeticException | FormulaException e) {
            logger.warn("公式计算异常，返回零。异常: {}", e.getMessage());
            // Arithmetic and formula errors make this row zero rather than stopping the other
            // rows.
            return BigDecimal.ZERO;
        } catch (Exception e) {
            logger.error("公式计算未处理异常", e);
            // Any other failure ends the whole traversal as a KDBizException.
            throw new KDBizException(e.getMessage());
        }
    }
}
