// Stand-in for the platform class kd.tmc.fbp.common.builder.FormulaGetHandle: extracts the field variables of a
// condition formula (the text of CRCondition.buildFullFormula).
package kd.tmc.fbp.common.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.tmc.fbp.common.builder.mode.IVariableMode;

public class FormulaGetHandle<T> {

    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList(
            "AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL", "TRUE", "FALSE"));

    private final String formula;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = formula;
    }

    /** One variable per distinct field name; quoted text, keywords and function names are skipped. */
    public List<IVariableMode> getVars() {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = TOKEN.matcher(formula == null ? "" : formula);
        while (m.find()) {
            String name = m.group(1);
            if (name != null && m.group(2) == null && !KEYWORDS.contains(name.toUpperCase())) {
                names.add(name);
            }
        }
        List<IVariableMode> vars = new ArrayList<>(names.size());
        for (String name : names) {
            vars.add(() -> name);
        }
        return vars;
    }
}
