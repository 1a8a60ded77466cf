// Stand-in for the platform enum kd.tmc.fbp.common.enums.BaseEnableEnum: the "enable" field values.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
