/*
 * Holds one formula as a left value plus an ordered chain of IFormulaOperator elements, which may
 * be operand values or operator symbols; getRightValList pulls the operands back out of that
 * chain.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class Formula implements Serializable {
    // 左值
    private FormulaOperationVal leftVal;
    // 运算链
    private Deque<IFormulaOperator> operator;

    public Deque<IFormulaOperator> getOperator() {
        return operator;
    }

    public void setOperator(Deque<IFormulaOperator> operator) {
        this.operator = operator;
    }

    /**
     *  获取字符串表达式
     */
    public String getFormulaString() {
        return null;
    }

    public FormulaOperationVal getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(FormulaOperationVal leftVal) {
        this.leftVal = leftVal;
    }

    /**
     * Walks the deque from head to tail keeping only FormulaOperationVal elements in chain order,
     * dropping symbols. It never returns null: a null or empty chain yields a new empty list, and
     * each call builds a fresh list.
     */
    public List<FormulaOperationVal> getRightValList(){
        List<FormulaOperationVal> rightOprationValLst = null;
        if (operator != null && !operator.isEmpty()) {
            rightOprationValLst = new ArrayList<FormulaOperationVal>(16);
            for(IFormulaOperator formulaOperator : operator){
                if(formulaOperator instanceof FormulaOperationVal){
                    FormulaOperationVal formulaOperationVal = (FormulaOperationVal)formulaOperator;
                    rightOprationValLst.add(formulaOperationVal);
                }
            }
        } else {
            rightOprationValLst = new ArrayList<FormulaOperationVal>(0);
        }
        return rightOprationValLst;
    }
}
