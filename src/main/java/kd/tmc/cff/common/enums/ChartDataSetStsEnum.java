/*
 * Data-setting status of a chart row of an analysis scheme.
 */
package kd.tmc.cff.common.enums;

public enum ChartDataSetStsEnum {
    WAIT("0"),
    COMPLETED("1");

    private final String value;

    ChartDataSetStsEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
