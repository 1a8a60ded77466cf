package kd.tmc.cff.common.enums;

/**
 * Highlight background colours of report cells (ordinal()+1 is packed into 4 bits: keep the order).
 */
public enum SpecialColorEnum {
    GRAY("#F2F2F2"),
    YELLOW("#FFF2CC"),
    RED("#FCE4D6"),
    GREEN("#E2EFDA"),
    BLUE("#DDEBF7");

    private final String color;

    SpecialColorEnum(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
