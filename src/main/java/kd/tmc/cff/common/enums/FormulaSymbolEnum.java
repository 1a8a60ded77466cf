/*
 * Operators and brackets of report and metric formulas.
 */
package kd.tmc.cff.common.enums;

public enum FormulaSymbolEnum {
    PLUS("+"),
    MINUS("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    LEFT_BRACKET("("),
    RIGHT_BRACKET(")");

    private final String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
