/*
 * How a business value is matched against a dimension member.
 */
package kd.tmc.cff.common.enums;

public enum ControlMatchType {
    EQUALS,
    CONTAIN
}
