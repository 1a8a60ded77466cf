/*
 * Numeric constant operand of a Formula, kept as its text.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;

public class ConstantOperationVal implements Serializable, IFormulaOperator {

    private static final long serialVersionUID = 1L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
