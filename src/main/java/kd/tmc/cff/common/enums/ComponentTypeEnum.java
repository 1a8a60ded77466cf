/*
 * Kind of analysis-board chart component.
 */
package kd.tmc.cff.common.enums;

public enum ComponentTypeEnum {
    BIZ_CHART("1"),
    LINE_CHART("2"),
    COMBINA_CHART("3"),
    CIRCLE_CHART("4");

    /**
     * Stored codes are the strings "1" to "4", kept in declaration order.
     */
    private final String value;

    ComponentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each is-check calls equals on the constant's value, so a null componentType returns false
     * instead of throwing; isCombinaChart("3") is true and isCombinaChart("4") is false.
     */
    public static boolean isBizChart(String componentType) {
        return BIZ_CHART.value.equals(componentType);
    }

    public static boolean isLineChart(String componentType) {
        return LINE_CHART.value.equals(componentType);
    }

    public static boolean isCombinaChart(String componentType) {
        return COMBINA_CHART.value.equals(componentType);
    }

    public static boolean isCircleChart(String componentType) {
        return CIRCLE_CHART.value.equals(componentType);
    }
}
