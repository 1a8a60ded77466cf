// Stand-in for the platform class kd.bos.algo.RowMeta: the ordered columns of a data set; names are case-insensitive.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            indexes.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** Index of the column, -1 when absent. */
    int getFieldIndex(String name) {
        Integer index = indexes.get(name.trim().toLowerCase(Locale.ROOT));
        return index == null ? -1 : index;
    }

    int indexOf(String name) {
        int index = getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("DataSet has no field " + name);
        }
        return index;
    }
}
