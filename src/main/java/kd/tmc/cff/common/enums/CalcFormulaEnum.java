/*
 * Operator joining the expressions of an opening-value rule.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum CalcFormulaEnum {
    ADD("1", "+"),
    SUBTRACT("2", "-");

    private final String code;
    private final String formula;

    CalcFormulaEnum(String code, String formula) {
        this.code = code;
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    /**
     * Scans the constants for an equal code: "2" gives SUBTRACT, whose formula is "-". A null or
     * unknown code gives null, since e.code.equals(null) is false.
     */
    public static CalcFormulaEnum getByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
