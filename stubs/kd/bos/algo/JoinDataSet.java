// Stand-in for the platform's join result of kd.bos.algo.DataSet.join: an inner join on every on() pair; select()
// items are column names, "expr as alias" or "expr alias" (e.g. a constant "0 debitamount").
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoinDataSet {

    private static final Pattern ALIAS = Pattern.compile("(?is)(.+?)\\s+(?:as\\s+)?([\\w.]+)");

    private final RowMeta leftMeta;
    private final List<Object[]> leftRows;
    private final RowMeta rightMeta;
    private final List<Object[]> rightRows;
    private final List<int[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(RowMeta leftMeta, List<Object[]> leftRows, RowMeta rightMeta, List<Object[]> rightRows) {
        this.leftMeta = leftMeta;
        this.leftRows = leftRows;
        this.rightMeta = rightMeta;
        this.rightRows = rightRows;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[]{leftMeta.indexOf(leftField), rightMeta.indexOf(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        List<Function<Object[], Object>> leftColumns = columns(leftMeta, leftFields, fields);
        List<Function<Object[], Object>> rightColumns = columns(rightMeta, rightFields, fields);
        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] right : rightRows) {
            List<Object> key = key(right, 1);
            if (key != null) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(right);
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] left : leftRows) {
            List<Object> key = key(left, 0);
            for (Object[] right : key == null ? List.<Object[]>of() : rightByKey.getOrDefault(key, List.of())) {
                Object[] values = new Object[fields.size()];
                int i = 0;
                for (Function<Object[], Object> column : leftColumns) {
                    values[i++] = column.apply(left);
                }
                for (Function<Object[], Object> column : rightColumns) {
                    values[i++] = column.apply(right);
                }
                result.add(values);
            }
        }
        return new RowDataSet(new RowMeta(fields.toArray(new Field[0])), result);
    }

    /** Join key of a row on one side (0 left, 1 right); null when a key value is null. */
    private List<Object> key(Object[] values, int side) {
        List<Object> key = new ArrayList<>(keys.size());
        for (int[] pair : keys) {
            Object value = ArrayRow.key(values[pair[side]]);
            if (value == null) {
                return null;
            }
            key.add(value);
        }
        return key;
    }

    private static List<Function<Object[], Object>> columns(RowMeta meta, String[] items, List<Field> fields) {
        List<Function<Object[], Object>> columns = new ArrayList<>();
        for (String item : items == null ? meta.getFieldNames() : items) {
            String expr = item.trim();
            String alias = expr;
            Matcher matcher = ALIAS.matcher(expr);
            if (meta.getFieldIndex(expr) < 0 && matcher.matches()) {
                expr = matcher.group(1).trim();
                alias = matcher.group(2);
            }
            int index = meta.getFieldIndex(expr);
            if (index >= 0) {
                fields.add(new Field(alias, meta.getFields()[index].getDataType()));
                columns.add(values -> values[index]);
            } else {
                RowExpr value = new RowExpr(expr, meta);
                fields.add(new Field(alias, DataType.AnyType));
                columns.add(value::eval);
            }
        }
        return columns;
    }
}
