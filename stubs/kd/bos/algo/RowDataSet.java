// Part of the stand-in for kd.bos.algo: the DataSet over a list of value arrays. Each operation takes the
// unread rows (consuming them, except copy and isEmpty) and builds a new data set eagerly. It is the only DataSet
// (the builder and every operation make one), so operations take other sets' rows directly.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

final class RowDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    RowDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Takes the unread rows; the data set is consumed afterwards. */
    List<Object[]> take() {
        List<Object[]> rest = unread();
        close();
        return rest;
    }

    private List<Object[]> unread() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new RowDataSet(meta, unread());
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] values : take()) {
            List<Object> key = new ArrayList<>(values.length);
            for (Object value : values) {
                key.add(ArrayRow.key(value));
            }
            unique.putIfAbsent(key, values);
        }
        return new RowDataSet(meta, new ArrayList<>(unique.values()));
    }

    public DataSet filter(String expr) {
        RowExpr condition = new RowExpr(expr, meta);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : take()) {
            if (Boolean.TRUE.equals(condition.eval(values))) {
                kept.add(values);
            }
        }
        return new RowDataSet(meta, kept);
    }

    public DataSet addField(String expr, String alias) {
        RowExpr value = new RowExpr(expr, meta);
        Field[] fields = meta.getFields();
        fields = Arrays.copyOf(fields, fields.length + 1);
        fields[fields.length - 1] = new Field(alias, DataType.AnyType);
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : take()) {
            Object[] extended = Arrays.copyOf(values, fields.length);
            extended[fields.length - 1] = value.eval(values);
            result.add(extended);
        }
        return new RowDataSet(new RowMeta(fields), result);
    }

    public DataSet updateField(String field, String expr) {
        int index = meta.indexOf(field);
        RowExpr value = new RowExpr(expr, meta);
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : take()) {
            Object[] updated = values.clone();
            updated[index] = value.eval(values);
            result.add(updated);
        }
        return new RowDataSet(meta, result);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            int index = meta.indexOf(field);
            order = order.thenComparing((a, b) -> ArrayRow.compare(a[index], b[index]));
        }
        List<Object[]> sorted = take();
        sorted.sort(order);
        return new RowDataSet(meta, sorted);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(meta, take(), fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        // The type argument is ignored, so every join here is an inner join; the platform's join
        // applies the given JoinType.
        return new JoinDataSet(meta, take(), right.getRowMeta(), ((RowDataSet) right).take());
    }

    /** Appends the other sets' rows by column position. */
    public DataSet union(DataSet... others) {
        List<Object[]> all = take();
        for (DataSet other : others) {
            all.addAll(((RowDataSet) other).take());
        }
        return new RowDataSet(meta, all);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(pos++));
    }

    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return RowDataSet.this.hasNext();
            }

            public Row next() {
                return RowDataSet.this.next();
            }
        };
    }

    public void close() {
        // Closing here only moves the read position past the last row; the platform's close also
        // releases the data set's resources.
        pos = rows.size();
    }
}
