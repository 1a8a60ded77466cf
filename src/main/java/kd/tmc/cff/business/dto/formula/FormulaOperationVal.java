/*
 * Cell-reference operand of a Formula: the dimension combination of the referenced cell.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

public class FormulaOperationVal implements Serializable, IFormulaOperator {

    private static final long serialVersionUID = 1L;

    private DimensionInfoBean name;

    public DimensionInfoBean getName() {
        return name;
    }

    public void setName(DimensionInfoBean name) {
        this.name = name;
    }
}
