/*
 * Entry of a cash setting: the lower and upper capital bound of one org member.
 */
package kd.tmc.cff.business.dto.cashsetting;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Nothing checks that capitalFloor does not exceed capitalCeiling, or that either bound is set.
 */
public class CashSettingDefineEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgMember;
    /**
     * BigDecimal keeps exact decimal amounts. Compare bounds with compareTo, because equals also
     * compares scale, so 2.0 and 2.00 are not equal.
     */
    private BigDecimal capitalFloor;
    private BigDecimal capitalCeiling;

    public Long getOrgMember() {
        return orgMember;
    }

    public void setOrgMember(Long orgMember) {
        this.orgMember = orgMember;
    }

    public BigDecimal getCapitalFloor() {
        return capitalFloor;
    }

    public void setCapitalFloor(BigDecimal capitalFloor) {
        this.capitalFloor = capitalFloor;
    }

    public BigDecimal getCapitalCeiling() {
        return capitalCeiling;
    }

    public void setCapitalCeiling(BigDecimal capitalCeiling) {
        this.capitalCeiling = capitalCeiling;
    }
}
