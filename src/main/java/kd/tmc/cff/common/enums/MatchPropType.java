/*
 * Property of a member or base data that a match rule compares.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum MatchPropType {
    NAME("name"),
    NUMBER("number");

    private final String number;

    MatchPropType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getProp() {
        return number;
    }

    public static MatchPropType getByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
