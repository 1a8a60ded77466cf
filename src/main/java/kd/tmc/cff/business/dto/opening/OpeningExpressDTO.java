/*
 * Holds one expression row of an opening-value rule: the entry id, a calculation name, the formula
 * text and the condition kept as a JSON string. All values are stored as given. Nothing here
 * parses the formula or the JSON; that is left to the caller.
 */
package kd.tmc.cff.business.dto.opening;

import java.io.Serializable;

public class OpeningExpressDTO implements Serializable {

    private static final long serialVersionUID = 587334330442838880L;

    private Long entryId;

    private String calcName;

    private String calcFormula;

    private String conditionJson;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getCalcName() {
        return calcName;
    }

    public void setCalcName(String calcName) {
        this.calcName = calcName;
    }

    public String getCalcFormula() {
        return calcFormula;
    }

    public void setCalcFormula(String calcFormula) {
        this.calcFormula = calcFormula;
    }

    public String getConditionJson() {
        return conditionJson;
    }

    public void setConditionJson(String conditionJson) {
        this.conditionJson = conditionJson;
    }
}
