/*
 * Member-scope mode of a template dimension: a fixed member list, or members chosen when viewing.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum DimensionMemberScopeEnum {
    FIXED_MEMBER("1"),
    SELECT_WHEN_VIEWING("2");

    private final String value;

    DimensionMemberScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DimensionMemberScopeEnum getDimensionMemberScopeEnumByValue(String value) {
        return Arrays.stream(values()).filter(e -> e.value.equals(value)).findFirst().orElse(null);
    }

    public static boolean isSelectWhenViewing(DimensionMemberScopeEnum scopeType) {
        return scopeType == SELECT_WHEN_VIEWING;
    }
}
