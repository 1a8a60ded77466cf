// Stand-in for the platform class kd.bos.formula.excel.FormulaException: an unchecked formula parse/evaluation failure.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException(String message) {
        super(message);
    }
}
