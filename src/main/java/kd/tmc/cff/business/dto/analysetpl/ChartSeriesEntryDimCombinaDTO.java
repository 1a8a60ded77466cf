/*
 * One dimension member of a chart series computation, read from the datasetting_tag JSON
 * (names dimensionId and dimensionMemberId).
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

public class ChartSeriesEntryDimCombinaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private Long dimensionMemberId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }
}
