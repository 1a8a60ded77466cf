package kd.tmc.cff.common.enums;

/**
 * How a business value is matched against a dimension member.
 */
public enum ControlMatchType {
    EQUALS,
    CONTAIN
}
