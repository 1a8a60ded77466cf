/*
 * Wraps one FormulaSymbolEnum so an operator symbol can sit in a Formula's IFormulaOperator chain
 * beside operand values, which getRightValList then skips.
 */
package kd.tmc.cff.business.dto.formula;

import kd.tmc.cff.common.enums.FormulaSymbolEnum;

/**
 * 公式运算符类型
 */
public class FormulaOperatorSymbol implements IFormulaOperator {
    private FormulaSymbolEnum opSymbol;
    public FormulaOperatorSymbol(){

    }
    public FormulaOperatorSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }
    public FormulaSymbolEnum getOpSymbol() {
        return opSymbol;
    }

    public void setOpSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }
}
