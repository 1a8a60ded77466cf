/*
 * Match property of an opening-value match rule.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum MatchRuleMatchPropEnum {
    NAME("name"),
    NUMBER("number");

    /**
     * Has no getter, so this lookup is the only place the code is read.
     */
    private final String code;

    MatchRuleMatchPropEnum(String code) {
        this.code = code;
    }

    /**
     * Case-sensitive: "number" gives NUMBER, while "Number" or null gives null.
     */
    public static MatchRuleMatchPropEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
