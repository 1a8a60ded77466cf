/*
 * Execution status of a fetch log.
 */
package kd.tmc.cff.common.enums;

public enum FetchLogExecStatusEnum {
    PROGRESSING("0"),
    SUCCESS("1"),
    FAILURE("2"),
    PARTIALLY("3");

    private final String value;

    FetchLogExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null returns false. "0" (PROGRESSING) and "3" (PARTIALLY) fail both this check and
     * isFailure, so code that needs those states must test for them directly.
     */
    public static boolean isSuccess(String status) {
        return SUCCESS.value.equals(status);
    }

    public static boolean isFailure(String status) {
        return FAILURE.value.equals(status);
    }
}
