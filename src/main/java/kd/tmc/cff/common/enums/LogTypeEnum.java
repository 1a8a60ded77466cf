/*
 * Type of a fetch log.
 */
package kd.tmc.cff.common.enums;

public enum LogTypeEnum {
    FORECAST("1"),
    BALANCE("2"),
    HISTORY_INOUT("3");

    /**
     * Stored string code, for example "2" for BALANCE.
     */
    private final String value;

    LogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
