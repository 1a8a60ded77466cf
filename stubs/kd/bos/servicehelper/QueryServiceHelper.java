// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: flat queries over the in-memory store.
// Select items: dotted paths, constants and "case when" expressions, with aliases with or without "as"; the row key
// is the alias, else the item as written; a reference gives its id; entry fields give one row per entry row.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|<>|!=|>=|<=|[=<>+\\-*/()])");

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        Query q = new Query(entity, fields, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < q.names.size(); i++) {
            Object first = null;
            for (Object[] r : q.rows) {
                first = first == null ? r[i] : first;
            }
            type.registerSimpleProperty(new DynamicSimpleProperty(q.names.get(i), first == null ? Object.class : first.getClass(), null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type);
        for (Object[] r : q.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                o.values().put(q.names.get(i), r[i]);
            }
            out.add(o);
        }
        return out;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /** One column per select item, typed from its values (BigDecimal when any value is one). */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
                                       int top) {
        Query q = new Query(entity, fields, filters, orderBy);
        Field[] cols = new Field[q.names.size()];
        for (int i = 0; i < cols.length; i++) {
            DataType type = DataType.AnyType;
            for (Object[] r : q.rows) {
                Object v = r[i];
                if (v instanceof BigDecimal) {
                    type = DataType.BigDecimalType;
                    break;
                }
                if (type == DataType.AnyType && v != null) {
                    type = v instanceof Long ? DataType.LongType : v instanceof Integer ? DataType.IntegerType
                            : v instanceof String ? DataType.StringType : v instanceof Boolean ? DataType.BooleanType
                            : v instanceof java.util.Date ? DataType.DateType : DataType.AnyType;
                }
            }
            cols[i] = new Field(q.names.get(i), type);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(cols));
        int n = 0;
        for (Object[] r : q.rows) {
            if (top >= 0 && n++ >= top) {
                break;
            }
            builder.append(r);
        }
        return builder.build();
    }

    /** The Long pks of the matching objects. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : MemoryStore.select(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(o.getPkValue());
        }
        return pks;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.select(entity, filters, null).isEmpty();
    }

    /** A query's column names and value rows. */
    private static final class Query {
        final List<String> names = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();

        Query(String entity, String fields, QFilter[] filters, String orderBy) {
            Set<String> paths = new LinkedHashSet<>();
            List<Function<Function<String, Object>, Object>> exprs = new ArrayList<>();
            for (String item : split(fields)) {
                Parser p = new Parser(item, paths);
                exprs.add(p.or());
                names.add(p.alias(item));
            }
            List<Function<String, Object>> matches = new ArrayList<>();
            MemoryStore.match(entity, filters, paths).values().forEach(matches::addAll);
            MemoryStore.sort(matches, orderBy, Function::apply);
            for (Function<String, Object> r : matches) {
                Object[] vals = new Object[exprs.size()];
                for (int i = 0; i < vals.length; i++) {
                    Object v = exprs.get(i).apply(r);
                    vals[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                }
                rows.add(vals);
            }
        }
    }

    private static List<String> split(String fields) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : (fields == null ? "" : fields).toCharArray()) {
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                items.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        items.add(cur.toString());
        items.replaceAll(String::trim);
        items.removeIf(String::isEmpty);
        return items;
    }

    /** Recursive-descent parser of one select item into an evaluator over a path resolver. */
    private static final class Parser {
        private final List<String> toks = new ArrayList<>();
        private final Collection<String> paths;
        private int pos;

        Parser(String item, Collection<String> paths) {
            this.paths = paths;
            Matcher m = TOKEN.matcher(item);
            while (m.lookingAt()) {
                toks.add(m.group(1));
                m.region(m.end(), item.length());
            }
        }

        String alias(String item) {
            kw("as");
            return pos < toks.size() ? toks.get(toks.size() - 1) : item;
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        private boolean kw(String k) {
            if (k.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        Function<Function<String, Object>, Object> or() {
            Function<Function<String, Object>, Object> l = and();
            while (kw("or")) {
                Function<Function<String, Object>, Object> a = l;
                Function<Function<String, Object>, Object> b = and();
                l = r -> truth(a.apply(r)) || truth(b.apply(r));
            }
            return l;
        }

        private Function<Function<String, Object>, Object> and() {
            Function<Function<String, Object>, Object> l = cmp();
            while (kw("and")) {
                Function<Function<String, Object>, Object> a = l;
                Function<Function<String, Object>, Object> b = cmp();
                l = r -> truth(a.apply(r)) && truth(b.apply(r));
            }
            return l;
        }

        private Function<Function<String, Object>, Object> cmp() {
            Function<Function<String, Object>, Object> l = add();
            String op = peek();
            if (!Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=").contains(op)) {
                return l;
            }
            pos++;
            Function<Function<String, Object>, Object> rt = add();
            // The comparison goes through QFilter.holds, so "=" holds when both sides are null and
            // "<>" holds when just one side is. In SQL, no comparison with a null operand is ever
            // true.
            return r -> QFilter.holds(l.apply(r), op, rt.apply(r));
        }

        private Function<Function<String, Object>, Object> add() {
            Function<Function<String, Object>, Object> l = mul();
            while ("+".equals(peek()) || "-".equals(peek())) {
                l = arith(l, toks.get(pos++), mul());
            }
            return l;
        }

        private Function<Function<String, Object>, Object> mul() {
            Function<Function<String, Object>, Object> l = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                l = arith(l, toks.get(pos++), unary());
            }
            return l;
        }

        private Function<Function<String, Object>, Object> unary() {
            if (kw("-")) {
                return arith(r -> BigDecimal.ZERO, "-", unary());
            }
            return primary();
        }

        private Function<Function<String, Object>, Object> primary() {
            String t = toks.get(pos++);
            if ("(".equals(t)) {
                Function<Function<String, Object>, Object> e = or();
                kw(")");
                return e;
            }
            if (t.startsWith("'")) {
                String s = t.substring(1, t.length() - 1).replace("''", "'");
                return r -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                BigDecimal n = new BigDecimal(t);
                return r -> n;
            }
            if ("null".equalsIgnoreCase(t)) {
                return r -> null;
            }
            if ("case".equalsIgnoreCase(t)) {
                List<Function<Function<String, Object>, Object>> whens = new ArrayList<>();
                while (kw("when")) {
                    whens.add(or());
                    kw("then");
                    whens.add(or());
                }
                Function<Function<String, Object>, Object> other = kw("else") ? or() : r -> null;
                kw("end");
                return r -> {
                    for (int i = 0; i < whens.size(); i += 2) {
                        if (truth(whens.get(i).apply(r))) {
                            return whens.get(i + 1).apply(r);
                        }
                    }
                    return other.apply(r);
                };
            }
            paths.add(t);
            return r -> r.apply(t);
        }

        private static Function<Function<String, Object>, Object> arith(Function<Function<String, Object>, Object> a,
                                                                        String op,
                                                                        Function<Function<String, Object>, Object> b) {
            return r -> {
                BigDecimal x = num(a.apply(r));
                BigDecimal y = num(b.apply(r));
                if (x == null || y == null) {
                    return null;
                }
                switch (op) {
                    case "+": return x.add(y);
                    case "-": return x.subtract(y);
                    case "*": return x.multiply(y);
                    default: return x.divide(y, MathContext.DECIMAL128);
                }
            };
        }

        private static BigDecimal num(Object v) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }

        private static boolean truth(Object v) {
            return Boolean.TRUE.equals(v);
        }
    }
}
