/*
 * One element of the dimension-combination JSON array of an opening value rule
 * (cff_openingvaluerule.dimcombina); the JSON names are dimensionId and dimensionMemberId.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;

public class OpenValueRuleDimCombinaDTO implements Serializable {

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
