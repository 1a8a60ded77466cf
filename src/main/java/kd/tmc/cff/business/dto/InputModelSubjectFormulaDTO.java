/*
 * Input model of a formula item of a prediction model (items_inputmodel_real_tag), stored as the
 * JSON object {"formulaDesc": readable text, "expression": expression}. The expression is made of
 * "[subjectId]" references, numbers and + - * / ( ).
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class InputModelSubjectFormulaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String KEY_DESC = "formulaDesc";
    private static final String KEY_EXPRESSION = "expression";

    private String formulaDesc;
    private String expression;

    public static String getFormulaSaveJson(String formulaDesc, String formula) {
        Map<String, String> json = new HashMap<>(4);
        json.put(KEY_DESC, formulaDesc);
        json.put(KEY_EXPRESSION, formula);
        return SerializationUtils.toJsonString(json);
    }

    /**
     * Parses the stored JSON; null when it is empty or not such an object.
     */
    @SuppressWarnings("unchecked")
    public static InputModelSubjectFormulaDTO getInstance(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        Map<String, Object> map;
        try {
            map = SerializationUtils.fromJsonString(json, HashMap.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (map == null || map.get(KEY_EXPRESSION) == null) {
            return null;
        }
        InputModelSubjectFormulaDTO dto = new InputModelSubjectFormulaDTO();
        dto.formulaDesc = (String) map.get(KEY_DESC);
        dto.expression = map.get(KEY_EXPRESSION).toString();
        return dto;
    }

    public String getFormulaDesc() {
        return formulaDesc;
    }

    public String getExpression() {
        return expression;
    }
}
