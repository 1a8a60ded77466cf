/*
 * Analysis template type.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum TemplateTypeEnum {
    FIXED("1"),
    DETAIL("2");

    private final String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the constant whose value equals the argument, e.g. "2" gives DETAIL; null or
     * unmatched input gives null, so callers must handle absence.
     */
    public static TemplateTypeEnum get(String value) {
        return Arrays.stream(values()).filter(e -> e.value.equals(value)).findFirst().orElse(null);
    }
}
