/*
 * Member of the org dimension, with its enable and disable dates (null disable date = never
 * disabled) and whether it is a summary org. create() makes copy() return an OrgMember; as for the
 * other members, copy() sets only the DimMember fields.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.util.Date;

public class OrgMember extends DimMember {

    private static final long serialVersionUID = 1L;
    private Date enableDate;
    private Date disableDate;
    private boolean sum;

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public boolean isSum() {
        return sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    @Override
    protected DimMember create() {
        return new OrgMember();
    }
}
