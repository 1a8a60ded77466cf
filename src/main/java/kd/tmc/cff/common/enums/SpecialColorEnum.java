/*
 * Highlight background colours of report cells; the module names none (ordinal()+1 is packed into 4 bits).
 */
package kd.tmc.cff.common.enums;

public enum SpecialColorEnum {
    ;

    private final String color;

    SpecialColorEnum(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
