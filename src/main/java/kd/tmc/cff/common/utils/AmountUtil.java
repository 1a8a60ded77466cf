/*
 * Amount unit conversion.
 */
package kd.tmc.cff.common.utils;

import java.math.BigDecimal;

import kd.tmc.cff.common.enums.AmountUnitEnum;

public final class AmountUtil {

    private AmountUtil() {
    }

    /**
     * Converts a value given in unit {@code from} to unit {@code to}; a null value or unit leaves it unchanged.
     */
    public static BigDecimal convert(AmountUnitEnum from, AmountUnitEnum to, BigDecimal value) {
        if (value == null || from == null || to == null || from == to) {
            return value;
        }
        return value.multiply(from.getMultiple()).divide(to.getMultiple());
    }
}
