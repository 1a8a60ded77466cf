/*
 * One chart data point, pairing a category with its numeric value; a series holds these in a list.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.math.BigDecimal;

public class AnalyseTplChartPointDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private AnalyseTplChartSeriesCategoryDTO category;

    /**
     * Starts null. BigDecimal keeps exact amounts, free of floating-point rounding.
     */
    private BigDecimal val;

    public AnalyseTplChartSeriesCategoryDTO getCategory() {
        return category;
    }

    public void setCategory(AnalyseTplChartSeriesCategoryDTO category) {
        this.category = category;
    }

    public BigDecimal getVal() {
        return val;
    }

    public void setVal(BigDecimal val) {
        this.val = val;
    }
}
