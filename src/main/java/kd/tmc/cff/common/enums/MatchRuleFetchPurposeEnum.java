package kd.tmc.cff.common.enums;

/**
 * Purpose of a match rule: forecast data or practical (actual) data.
 */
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
