/*
 * Input type of a prediction-model item.
 */
package kd.tmc.cff.common.enums;

/**
 * The number strings "1" to "4" are the stored input types, read through ITypeEnum's getNumber.
 */
public enum PredictionInputTypeEnum implements ITypeEnum {
    STOCK_IN_OUT("1"),
    SUMMARY_ITEM("2"),
    FORMULA_TERM("3"),
    PERIOD_BEGIN_POSITION("4");

    private final String number;

    PredictionInputTypeEnum(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * This is an identity comparison, so a null type simply returns false.
     */
    public static boolean isFormulaTerm(PredictionInputTypeEnum type) {
        return type == FORMULA_TERM;
    }
}
