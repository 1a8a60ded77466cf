/*
 * Enum whose value is stored in a data field as a number and read back generically.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public interface ITypeEnum {

    String getNumber();

    /**
     * The constant of {@code clazz} whose number equals {@code number}; null for null or unknown input.
     */
    static ITypeEnum getByNumber(String number, Class<? extends ITypeEnum> clazz) {
        return Arrays.stream(clazz.getEnumConstants()).filter(e -> e.getNumber().equals(number))
                .findFirst().orElse(null);
    }
}
