/*
 * Parameter of the opening amount generation: the system and the date range.
 */
package kd.tmc.cff.business.dto.opening;

import java.io.Serializable;
import java.util.Date;

/**
 * Plain parameter holder with no validation: systemId and both dates may be null, and nothing here
 * checks that startDate comes before endDate.
 */
public class OpeningAmountGenerateDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;
    /**
     * Kept as a java.util.Date, so the instant includes a time of day and not only a calendar day.
     */
    private Date startDate;
    private Date endDate;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Dates print through Date.toString in the JVM's default time zone, and null fields print as
     * "null" instead of throwing.
     */
    @Override
    public String toString() {
        return "OpeningAmountGenerateDataDTO{" +
                "systemId=" + systemId +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
