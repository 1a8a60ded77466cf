/*
 * Begin/end mark values for raw comparisons; numbers are those of PeriodDirection.
 */
package kd.tmc.cff.common.enums;

public enum PeriodDirectionEnum {
    BEGINNING(PeriodDirection.BEGINNING);

    private final String number;

    PeriodDirectionEnum(PeriodDirection direction) {
        this.number = direction.getNumber();
    }

    public String getNumber() {
        return number;
    }
}
