// Stand-in for the platform class kd.bos.formula.excel.Expr: an immutable parsed formula (its text and variable names).
package kd.bos.formula.excel;

import java.util.List;

public final class Expr {

    private final String formula;
    private final List<String> variables;

    public Expr(String formula, List<String> variables) {
        this.formula = formula;
        this.variables = List.copyOf(variables);
    }

    public String getFormula() {
        return formula;
    }

    public List<String> getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return formula;
    }
}
