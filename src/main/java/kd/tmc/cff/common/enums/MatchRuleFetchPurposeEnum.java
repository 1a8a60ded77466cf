/*
 * Purpose of a match rule: forecast data or practical (actual) data.
 */
package kd.tmc.cff.common.enums;

public enum MatchRuleFetchPurposeEnum {
    FORECAST("1"),
    PRACTICAL("2");

    private final String code;

    MatchRuleFetchPurposeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
