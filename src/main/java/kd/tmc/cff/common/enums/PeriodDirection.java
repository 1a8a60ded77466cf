/*
 * Begin/end mark of a subject: period-begin or period-end.
 */
package kd.tmc.cff.common.enums;

/**
 * The numbers "1" and "2" are the stored values; PeriodDirectionEnum copies BEGINNING's number, so
 * changing it here changes both.
 */
public enum PeriodDirection implements ITypeEnum {
    BEGINNING("1"),
    ENDING("2");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Identity comparison is enough because enum constants are singletons.
     */
    public boolean isBeginning() {
        return this == BEGINNING;
    }

    public boolean isEnding() {
        return this == ENDING;
    }
}
