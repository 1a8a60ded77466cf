package kd.tmc.cff.common.enums;

/**
 * Enum whose value is stored in a data field as a number and read back generically.
 */
public interface ITypeEnum {

    String getNumber();

    /**
     * The constant of {@code clazz} whose number equals {@code number}; null for null or unknown input.
     */
    static ITypeEnum getByNumber(String number, Class<? extends ITypeEnum> clazz) {
        if (number == null || clazz == null || clazz.getEnumConstants() == null) {
            return null;
        }
        for (ITypeEnum type : clazz.getEnumConstants()) {
            if (number.equals(type.getNumber())) {
                return type;
            }
        }
        return null;
    }
}
