/*
 * Fields of the history in/out detail entity (cff_history_inout_dtl).
 */
package kd.tmc.cff.common.property;

public final class HistoryInOutDetailProp {

    /** Fields read when history details are converted to report data. */
    public static final String SELECT_FIELDS = "id,bodysys,sourcebill,org,bizdate,entry.subject,entry.subject.flow,"
            + "entry.actualamt,entry.currencymember,entry.settlement,entry.company,"
            + "entry.custom1,entry.custom2,entry.custom3";

    private HistoryInOutDetailProp() {
    }
}
