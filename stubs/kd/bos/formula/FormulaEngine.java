// Stand-in for the platform class kd.bos.formula.FormulaEngine: formulas evaluated with EvalEx in BigDecimal
// (DECIMAL128 context); parse errors, unbound or null variables and division by zero raise FormulaException.
package kd.bos.formula;

import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

import java.math.MathContext;
import java.util.ArrayList;
import java.util.Map;

public class FormulaEngine {

    private static final ExpressionConfiguration CONFIG = ExpressionConfiguration.builder()
            .mathContext(MathContext.DECIMAL128).stripTrailingZeros(false).build();

    public static Expr parseFormula(String formula) {
        try {
            Expression expression = new Expression(formula, CONFIG);
            expression.validate();
            return new Expr(formula, new ArrayList<>(expression.getUsedVariables()));
        } catch (Exception e) {
            throw new FormulaException("Invalid formula " + formula + ": " + e.getMessage());
        }
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        Expression expression = new Expression(expr.getFormula(), CONFIG);
        for (String name : expr.getVariables()) {
            Object value = variables == null ? null : variables.get(name);
            if (value == null) {
                throw new FormulaException("No value for variable " + name + " in " + expr.getFormula());
            }
            expression.with(name, value);
        }
        try {
            return expression.evaluate().getValue();
        } catch (Exception e) {
            throw new FormulaException("Cannot evaluate " + expr.getFormula() + ": " + e.getMessage());
        }
    }
}
