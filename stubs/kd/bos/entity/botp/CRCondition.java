// Stand-in for the platform class kd.bos.entity.botp.CRCondition: a condition made of filter rows, read from
// JSON (SerializationUtils, plain bean properties). JSON shape:
//   {"filterCondition": {"filterRow": [
//       {"fieldName": "billstatus", "compareType": "=", "value": "C"},
//       {"fieldName": "org", "compareType": "in", "value": [1001, 1002]},
//       {"logic": "or", "fieldName": "amount", "compareType": ">=", "value": 100.5}]}}
// fieldName: a field key without entry prefix, dotted paths allowed ("org.number"); FilterBuilder adds the entry
//   prefix from the entity metadata ("amount" of entry "entryentity" -> "entryentity.amount"). A basedata field
//   compared with ids means its id.
// compareType: "=", "<>", "!=", ">", ">=", "<", "<=", "in", "not in", "like" ("x%" is a prefix match).
// value: a string, number, boolean or (for in / not in) an array; dates as "yyyy-MM-dd" strings.
// logic: "and" (default) or "or", joining the row to the rows before; AND binds tighter than OR, so the example
//   reads (billstatus = 'C' AND org IN (1001, 1002)) OR amount >= 100.5.
package kd.bos.entity.botp;

import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }

    /** The condition as formula text over the field names, e.g. "amount > 100 AND org IN (1, 2)"; "" if none. */
    public String buildFullFormula(MainEntityType type) {
        List<List<SimpleFilterRow>> groups = filterCondition.toOrGroups();
        StringJoiner or = new StringJoiner(" OR ");
        for (List<SimpleFilterRow> group : groups) {
            StringJoiner and = new StringJoiner(" AND ", groups.size() > 1 ? "(" : "", groups.size() > 1 ? ")" : "");
            for (SimpleFilterRow row : group) {
                and.add(row.getFieldName() + " " + row.getCompareType().toUpperCase() + " " + literal(row.getValue()));
            }
            or.add(and.toString());
        }
        return or.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Collection) {
            StringJoiner sj = new StringJoiner(", ", "(", ")");
            ((Collection<?>) value).forEach(v -> sj.add(literal(v)));
            return sj.toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
