/*
 * Declares an empty utility class with no members or behaviour.
 */
package kd.tmc.cff.business.utils;

public class LogFormatUtil {
}
