/*
 * Applications that can own a body system; a system's apptypevalue is the sum of its apps' values.
 */
package kd.tmc.cff.common.enums;

public enum AppTypeEnum {
    FPM("fpm", 1),
    CFF("cff", 2);

    private final String code;
    private final Integer value;

    AppTypeEnum(String code, Integer value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public Integer getValue() {
        return value;
    }
}
