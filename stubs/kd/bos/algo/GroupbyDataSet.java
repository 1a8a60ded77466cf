// Stand-in for the platform's group-by result of kd.bos.algo.DataSet.groupBy: sum/min/max per group, in first-seen group order.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] groupFields) {
        this.meta = meta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[]{"min", field});
        return this;
    }

    public DataSet finish() {
        int keyCount = groupFields.length;
        int width = keyCount + aggregates.size();
        Field[] sourceFields = meta.getFields();
        Field[] fields = new Field[width];
        int[] sources = new int[width];
        for (int i = 0; i < width; i++) {
            boolean isKey = i < keyCount;
            String name = isKey ? groupFields[i] : aggregates.get(i - keyCount)[1];
            sources[i] = meta.indexOf(name);
            boolean isSum = !isKey && "sum".equals(aggregates.get(i - keyCount)[0]);
            fields[i] = new Field(name, isSum ? DataType.BigDecimalType : sourceFields[sources[i]].getDataType());
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] values : rows) {
            List<Object> key = new ArrayList<>(keyCount);
            for (int i = 0; i < keyCount; i++) {
                key.add(ArrayRow.key(values[sources[i]]));
            }
            Object[] group = groups.computeIfAbsent(key, k -> {
                Object[] created = new Object[width];
                for (int i = 0; i < keyCount; i++) {
                    created[i] = values[sources[i]];
                }
                return created;
            });
            for (int i = keyCount; i < width; i++) {
                Object value = values[sources[i]];
                Object current = group[i];
                if (value == null) {
                    continue;
                }
                String kind = aggregates.get(i - keyCount)[0];
                if ("sum".equals(kind)) {
                    BigDecimal number = ArrayRow.decimal(value);
                    group[i] = current == null ? number : ((BigDecimal) current).add(number);
                } else if (current == null || ArrayRow.compare(value, current) * ("max".equals(kind) ? 1 : -1) > 0) {
                    group[i] = value;
                }
            }
        }
        return new RowDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
