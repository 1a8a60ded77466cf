// Part of the stand-in for kd.bos.algo: a Row over an array of values, with the value conversions the callers rely on.
package kd.bos.algo;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.db.MemoryStore;

import java.math.BigDecimal;
import java.util.Date;

final class ArrayRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    public Long getLong(String field) {
        BigDecimal value = decimal(get(field));
        return value == null ? null : value.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal value = decimal(get(field));
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return decimal(get(field));
    }

    public Date getDate(String field) {
        Object value = plain(get(field));
        return value == null || value instanceof Date ? (Date) value : MemoryStore.parseDate(value.toString().trim());
    }

    public Boolean getBoolean(String field) {
        Object value = plain(get(field));
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    /** A reference object stands for its id. */
    static Object plain(Object value) {
        return value instanceof DataEntityBase ? ((DataEntityBase) value).getPkValue() : value;
    }

    static BigDecimal decimal(Object value) {
        value = plain(value);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** Value used for grouping, joining and distinct: equal numbers and equal instants give equal keys. */
    static Object key(Object value) {
        value = plain(value);
        if (value instanceof Number) {
            BigDecimal number = decimal(value);
            return number.signum() == 0 ? BigDecimal.ZERO : number.stripTrailingZeros();
        }
        return value instanceof Date ? (Object) ((Date) value).getTime() : value;
    }

    /** Ascending order with nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
