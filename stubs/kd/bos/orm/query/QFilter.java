// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition on a property path, evaluated in memory.
// and/or mutate the receiver and combine in call order; a QFilter argument is one parenthesised group. The value
// is kept by reference and read at evaluation time.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String op;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter other) {
        nested.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    public QFilter or(QFilter other) {
        nested.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every property path this filter and its combined filters read (stand-in internal). */
    public void collectProperties(Collection<String> out) {
        out.add(property);
        nested.forEach(n -> ((QFilter) n[1]).collectProperties(out));
    }

    /** Evaluates the filter, reading property paths through the resolver (stand-in internal). */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] n : nested) {
            boolean and = (Boolean) n[0];
            if (and ? result : !result) {
                result = ((QFilter) n[1]).test(resolver);
            }
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        Object left = property.matches("-?\\d+") ? Long.valueOf(property) : resolver.apply(property);
        switch (op) {
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            case "like":
                // Only "%" acts as a wildcard here, and the whole text must match. In SQL LIKE,
                // which the platform's filters are run as, "_" also matches any one character.
                // Here "_" matches only itself.
                return left != null && value != null && Pattern.compile(Arrays.stream(value.toString().split("%", -1))
                        .map(Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("")).matcher(left.toString()).matches();
            default:
                return holds(left, op, value);
        }
    }

    /** Whether a op b holds for the comparisons = <> != > >= < <=; an ordering with a null side does not. */
    public static boolean holds(Object a, String op, Object b) {
        if ("=".equals(op) || "<>".equals(op) || "!=".equals(op)) {
            return eq(a, b) == "=".equals(op);
        }
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
    }

    private boolean in(Object left) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object v : values) {
            if (left != null && eq(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** Null-safe equality across number types, booleans ("1"/"true") and references (by pk). */
    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** Orders numbers numerically, dates by time, others by their text; null first. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + op + " " + value);
        nested.forEach(n -> sb.append((Boolean) n[0] ? " and " : " or ").append(n[1]));
        return sb.append(')').toString();
    }
}
