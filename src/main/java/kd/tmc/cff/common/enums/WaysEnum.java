/*
 * Input way of a subject for raw comparisons; values are those of ReportInputType.
 */
package kd.tmc.cff.common.enums;

public enum WaysEnum {
    MANUAL_INPUT(ReportInputType.MANUAL_INPUT),
    DETAILED_REPORT(ReportInputType.DETAILED_REPORT),
    SUMMARY_ITEM(ReportInputType.SUMMARY_ITEM),
    FORMULA_TERM(ReportInputType.FORMULA);

    private final String value;

    /**
     * The number is copied at construction, so each value always equals the matching
     * ReportInputType number; FORMULA_TERM therefore holds "4".
     */
    WaysEnum(ReportInputType type) {
        this.value = type.getNumber();
    }

    public String getValue() {
        return value;
    }

    /**
     * Comparing from the constant's value makes a null way return false instead of throwing.
     */
    public static boolean isSummaryItem(String way) {
        return SUMMARY_ITEM.value.equals(way);
    }

    /**
     * Same null-tolerant comparison, against "4".
     */
    public static boolean isFormulaTerm(String way) {
        return FORMULA_TERM.value.equals(way);
    }
}
