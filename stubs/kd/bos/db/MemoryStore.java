// Stand-in for the platform's database: the process-wide in-memory store behind the stand-in
// service helpers (entity number -> stored objects by Long id), its metadata and an H2 database
// for raw SQL.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store. Data file format ({@link #loadJson}), one JSON object:
 * <pre>
 * {
 *   "cff_member": [ {...}, {...} ],          // entity number -> array of objects (any number of entities)
 *   "$meta":   { "cff_member": {...} },      // optional metadata per entity number (below)
 *   "$tables": { "t_fpm_dim_seq": [ {"fid": 1, "fbodysystem": 7, "fseq": 1} ] }   // raw SQL tables (H2)
 * }
 * </pre>
 * Objects: property name -> value.
 * <ul>
 * <li>"id": the Long pk. Objects and entry rows without one get a new id from {@link DB#genGlobalLongId()},
 *   whose next values are always above every id in the file.</li>
 * <li>Reference (basedata) fields, three equivalent forms: {@code "org": {"id": 100, "number": "O1", "name": "Org"}}
 *   (the object may add {@code "$entity": "bos_org"} when $meta does not name the referenced entity);
 *   {@code "org_id": 100}; or {@code "org": 100} when $meta declares org as basedata. A reference holds the id
 *   (plus whatever the object form wrote); any other property read through it ("org.name", "org.parent.id")
 *   comes from the stored object of that entity and id, so give $meta the referenced entity when dotted paths
 *   through the reference are read. A reference without known entity only answers what it holds.</li>
 * <li>Entries (and multi-basedata fields): an array of row objects under the entry key, e.g.
 *   {@code "entryentity": [{"id": 1, "subject_id": 5, "amount": 10.00}]}; rows use the same value rules.</li>
 * <li>Dates: strings "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" (any field, or any string of a $meta date/datetime
 *   field) become java.sql.Timestamp.</li>
 * <li>Numbers: with a decimal point (10.00) BigDecimal; without one Long (ids, references, counters), unless
 *   $meta says "decimal" (BigDecimal) or "int" (Integer). Write amounts with a decimal point.
 *   true/false: Boolean. Other strings stay strings (flags such as "enable": "1", "billstatus": "C").</li>
 * </ul>
 * $meta, per entity number (every key optional):
 * <pre>
 * "cff_history_inout_dtl": {
 *   "name": "History in/out detail",          // display name (MainEntityType.getDisplayName), default the number
 *   "mainorg": "org",                          // main org field (getMainOrg), default "org"
 *   "tree": true,                              // tree basedata: adds "parent": "basedata:&lt;this entity&gt;"
 *   "fields": {                                // field -> kind
 *     "org": "basedata:bos_org",               //   reference to entity bos_org (BasedataProp)
 *     "sourcebill": "itemclass:sourcebilltype",//   reference whose entity number is in field sourcebilltype (ItemClassProp)
 *     "bizdate": "date", "modifytime": "datetime",  // DateProp / DateTimeProp
 *     "amount": "decimal", "seq": "int", "count": "long", "ispredict": "boolean", "remark": "string"
 *   },
 *   "entries": {                               // entry key -> the same shape (fields, entries)
 *     "entryentity": { "fields": { "subject": "basedata:cff_member", "amount": "decimal" } },
 *     "billhead_lk": { "link": true, "fields": {...} }   // a link entry (LinkEntryType)
 *   }
 * }
 * </pre>
 * Fields and entries not declared in $meta are inferred from the stored values (reference, date, number ...).
 * $tables: per table name a list of row objects; the columns are the union of the keys, typed from the
 * first non-null value (integer BIGINT, decimal DECIMAL, boolean BOOLEAN, date string TIMESTAMP, else VARCHAR).
 * Exchange rates for BaseDataServiceHelper.getExchangeRate are objects of entity "bd_exrate":
 * {@code {"exratetable_id": 1, "orgcur_id": 1, "cur_id": 2, "excval": 0.14, "effectdate": "2024-01-01"}}
 * (optional "expirydate"); the latest one in effect on the date wins.
 */
public class MemoryStore {

    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, JsonNode> META = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    static final AtomicLong IDS = new AtomicLong(100000L);
    private static Connection h2;

    public static synchronized void reset() {
        DATA.clear();
        META.clear();
        TYPES.clear();
        try (Statement st = h2().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the data file's content to the store (call reset() first for a fresh store). */
    public static synchronized void loadJson(String jsonText) {
        JsonNode root;
        try {
            root = JSON.readTree(jsonText);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad data file: " + e.getMessage(), e);
        }
        bumpIds(root);
        root.path("$meta").fields().forEachRemaining(e -> META.put(e.getKey(), e.getValue()));
        root.fields().forEachRemaining(e -> {
            if (e.getKey().startsWith("$")) {
                return;
            }
            MainEntityType type = type(e.getKey());
            Map<Long, DynamicObject> map = DATA.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
            for (JsonNode node : e.getValue()) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, type, type, node);
                map.put(toLong(obj.getPkValue()), obj);
            }
        });
        for (MainEntityType t : new ArrayList<>(TYPES.values())) {
            for (DynamicObject o : list(t.getName())) {
                infer(t, o);
            }
        }
        loadTables(root.path("$tables"));
    }

    public static synchronized String dumpJson(String entity) {
        ArrayNode arr = JSON.createArrayNode();
        for (DynamicObject o : list(entity)) {
            arr.add(toNode(o));
        }
        try {
            return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(arr);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live stored objects of the entity, in insertion order. */
    public static synchronized List<DynamicObject> list(String entity) {
        Map<Long, DynamicObject> map = DATA.get(entity);
        return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    /** The live stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Long, DynamicObject> map = DATA.get(entity);
        return map == null || pk == null ? null : map.get(toLong(pk));
    }

    /** A reference to the object of that entity and id: holds the id, reads the rest from the store. */
    public static DynamicObject ref(String entity, Object pk) {
        DynamicObject r = new DynamicObject(entity == null || entity.isEmpty()
                ? new DynamicObjectType("") : type(entity));
        r.values().put("id", toLong(pk));
        return r;
    }

    /** Metadata of the entity: from $meta, completed from the stored values. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t != null) {
            return t;
        }
        JsonNode m = META.getOrDefault(entity, JSON.createObjectNode());
        t = new MainEntityType(entity, m.path("name").asText(entity), m.path("mainorg").asText("org"));
        TYPES.put(entity, t);
        t.getAllEntities().put(entity, t);
        if (m.path("tree").asBoolean() && !m.path("fields").has("parent")) {
            t.getProperties().add(new BasedataProp("parent", entity));
        }
        declare(t, t, m);
        Map<Long, DynamicObject> stored = DATA.get(entity);
        if (stored != null) {
            for (DynamicObject o : stored.values()) {
                infer(t, o);
            }
        }
        return t;
    }

    // ---- writes (undone by a rolled-back TX) ----

    /** Upsert: a copy of each object is stored; empty pks (object and entry rows) get new ids, written back. */
    public static synchronized Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            assignIds(obj);
            String entity = obj.getDataEntityType().getName();
            Long pk = toLong(obj.getPkValue());
            pks[i] = pk;
            LinkedHashMap<Long, DynamicObject> map = DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            logUndo(map, pk);
            map.put(pk, copy(obj));
        }
        return pks;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        LinkedHashMap<Long, DynamicObject> map = DATA.get(entity);
        int n = 0;
        for (Object pk : pks) {
            if (map != null && map.containsKey(toLong(pk))) {
                logUndo(map, toLong(pk));
                map.remove(toLong(pk));
                n++;
            }
        }
        return n;
    }

    /** Lets a rolled-back transaction put the object back as and where it was before its first write there. */
    private static void logUndo(LinkedHashMap<Long, DynamicObject> map, Long pk) {
        TX.log("store@" + System.identityHashCode(map) + ":" + pk, () -> {
            DynamicObject old = map.get(pk);
            int index = new ArrayList<>(map.keySet()).indexOf(pk);
            return () -> {
                map.remove(pk);
                if (old != null) {
                    List<Map.Entry<Long, DynamicObject>> rest = new ArrayList<>(map.entrySet());
                    map.clear();
                    rest.subList(0, Math.min(index, rest.size())).forEach(e -> map.put(e.getKey(), e.getValue()));
                    map.put(pk, old);
                    rest.subList(Math.min(index, rest.size()), rest.size()).forEach(e -> map.put(e.getKey(), e.getValue()));
                }
            };
        });
    }

    // ---- queries ----

    /** The live stored objects matching all filters (an entry filter matches when any row does), ordered. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>(match(entity, filters, Collections.emptyList()).keySet());
        sort(out, orderBy, (o, p) -> o.get(p));
        return out;
    }

    /**
     * The matches of all filters on the entity's objects flattened over one entry, the first that a path "entry.field"
     * names (the given paths before the filters'): per matching object, in store order, a path resolver for each
     * matching entry row (one for the object when no entry is named or it has no rows).
     */
    public static synchronized Map<DynamicObject, List<Function<String, Object>>> match(String entity, QFilter[] filters,
                                                                                       Collection<String> paths) {
        List<QFilter> fs = new ArrayList<>();
        Set<String> all = new LinkedHashSet<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
                f.collectProperties(all);
            }
        }
        String entry = entryOf(type(entity), all);
        Map<DynamicObject, List<Function<String, Object>>> out = new LinkedHashMap<>();
        for (DynamicObject bill : list(entity)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry != null) {
                rows.addAll(bill.getDynamicObjectCollection(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                Function<String, Object> r = p -> entry != null && p.startsWith(entry + ".")
                        ? (row == null ? null : row.get(p.substring(entry.length() + 1))) : bill.get(p);
                if (fs.stream().allMatch(f -> f.test(r))) {
                    out.computeIfAbsent(bill, k -> new ArrayList<>()).add(r);
                }
            }
        }
        return out;
    }

    private static String entryOf(EntityType type, Collection<String> paths) {
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && type.getProperties().get(p.substring(0, dot)) instanceof DynamicCollectionProperty) {
                return p.substring(0, dot);
            }
        }
        return null;
    }

    /** Sorts by an order-by string ("a, b desc"), reading each key through the getter. */
    public static <T> void sort(List<T> list, String orderBy, BiFunction<T, String, Object> getter) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<T> c = (a, b) -> QFilter.compare(getter.apply(a, w[0]), getter.apply(b, w[0]));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    /** A detached copy: entry rows copied deeply, references as new reference objects. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType());
                from.forEach(r -> to.add(copy(r)));
                v = to;
            } else if (v instanceof DynamicObject) {
                DynamicObject r = new DynamicObject(((DynamicObject) v).getDynamicObjectType());
                ((DynamicObject) v).values().forEach((k, x) -> {
                    if (!(x instanceof Collection)) {
                        r.values().put(k, x);
                    }
                });
                v = r;
            }
            dst.values().put(e.getKey(), v);
        }
        return dst;
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    static synchronized Connection h2() throws SQLException {
        if (h2 == null) {
            h2 = DriverManager.getConnection("jdbc:h2:mem:cffstore;DB_CLOSE_DELAY=-1");
        }
        return h2;
    }

    // ---- loading ----

    private static void bumpIds(JsonNode node) {
        if (node.isObject()) {
            node.fields().forEachRemaining(e -> {
                if (e.getValue().isIntegralNumber() && ("id".equals(e.getKey()) || e.getKey().endsWith("_id"))) {
                    IDS.accumulateAndGet(e.getValue().asLong(), Math::max);
                } else {
                    bumpIds(e.getValue());
                }
            });
        } else if (node.isArray()) {
            node.forEach(MemoryStore::bumpIds);
        }
    }

    private static void declare(MainEntityType main, EntityType et, JsonNode m) {
        if (et.getProperties().get("id") == null) {
            et.getProperties().add(0, new DynamicSimpleProperty("id", Long.class, null));
        }
        m.path("fields").fields().forEachRemaining(e -> et.getProperties().add(prop(e.getKey(), e.getValue().asText())));
        m.path("entries").fields().forEachRemaining(e -> {
            EntryType entry = e.getValue().path("link").asBoolean() ? new LinkEntryType(e.getKey()) : new EntryType(e.getKey());
            declare(main, entry, e.getValue());
            et.getProperties().add(new DynamicCollectionProperty(e.getKey(), entry));
            main.getAllEntities().put(e.getKey(), entry);
        });
    }

    private static IDataEntityProperty prop(String name, String kind) {
        String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "basedata": return new BasedataProp(name, arg);
            case "itemclass": return new ItemClassProp(name, arg);
            case "date": return new DateProp(name);
            case "datetime": return new DateTimeProp(name);
            case "decimal": return new DynamicSimpleProperty(name, BigDecimal.class, null);
            case "int": return new DynamicSimpleProperty(name, Integer.class, null);
            case "long": return new DynamicSimpleProperty(name, Long.class, null);
            case "boolean": return new DynamicSimpleProperty(name, Boolean.class, null);
            default: return new DynamicSimpleProperty(name, String.class, null);
        }
    }

    /** Adds the properties the object's values show and the type does not declare (entries included). */
    private static void infer(EntityType et, DynamicObject o) {
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = et.getProperties().get(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType rt = ((DynamicCollectionProperty) p).getItemType();
                    ((DynamicObjectCollection) v).forEach(r -> infer((EntityType) rt, r));
                }
            } else if (p == null && v != null) {
                IDataEntityProperty np;
                if (v instanceof DynamicObject) {
                    np = new BasedataProp(e.getKey(), ((DynamicObject) v).getDynamicObjectType().getName());
                } else if (v instanceof Date) {
                    np = ((Date) v).getTime() == midnight((Date) v) ? new DateProp(e.getKey()) : new DateTimeProp(e.getKey());
                } else {
                    np = new DynamicSimpleProperty(e.getKey(), v.getClass(), null);
                }
                et.getProperties().add(np);
            }
        }
    }

    private static long midnight(Date d) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            return f.parse(f.format(d)).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private static void fill(DynamicObject obj, EntityType et, MainEntityType main, JsonNode node) {
        node.fields().forEachRemaining(e -> {
            String key = e.getKey();
            JsonNode v = e.getValue();
            IDataEntityProperty p = et.getProperties().get(key);
            if (key.startsWith("$")) {
                return;
            }
            if (p == null && key.endsWith("_id") && v.isNumber()) {
                String base = key.substring(0, key.length() - 3);
                obj.values().put(base, v.asLong() == 0 ? null : ref(refEntity(et, base, node), v.asLong()));
            } else if (p instanceof BasedataProp && v.isNumber()) {
                obj.values().put(key, v.asLong() == 0 ? null : ref(refEntity(et, key, node), v.asLong()));
            } else if (v.isArray() && (v.size() == 0 || v.get(0).isObject())) {
                EntityType rt;
                if (p instanceof DynamicCollectionProperty) {
                    rt = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                } else {
                    rt = new EntryType(key);
                    et.getProperties().add(new DynamicCollectionProperty(key, rt));
                    if (main != null) {
                        main.getAllEntities().put(key, rt);
                    }
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(rt);
                for (JsonNode r : v) {
                    DynamicObject row = new DynamicObject(rt);
                    fill(row, rt, main, r);
                    rows.add(row);
                }
                obj.values().put(key, rows);
            } else if (v.isObject()) {
                String entity = v.has("$entity") ? v.get("$entity").asText() : refEntity(et, key, node);
                DynamicObject r = ref(entity, v.path("id").asLong());
                DynamicObjectType rt = r.getDynamicObjectType();
                fill(r, rt instanceof MainEntityType ? (EntityType) rt : new EntryType(""),
                        rt instanceof MainEntityType ? (MainEntityType) rt : null, v);
                obj.values().put(key, r);
            } else {
                obj.values().put(key, scalar(v, p));
            }
        });
        if (obj.getPkValue() == null) {
            obj.values().put("id", IDS.incrementAndGet());
        }
    }

    private static String refEntity(EntityType et, String field, JsonNode node) {
        IDataEntityProperty p = et.getProperties().get(field);
        if (p instanceof ItemClassProp) {
            return node.path(((ItemClassProp) p).getTypePropName()).asText("");
        }
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : "";
    }

    private static Object scalar(JsonNode v, IDataEntityProperty p) {
        Class<?> c = p == null ? null : p.getPropertyType();
        if (v.isNull()) {
            return null;
        }
        if (v.isNumber()) {
            if (c == BigDecimal.class || !v.isIntegralNumber()) {
                return v.decimalValue();
            }
            return c == Integer.class ? (Object) v.asInt() : (Object) v.asLong();
        }
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        String s = v.asText();
        Timestamp ts = parseDate(s);
        return ts != null && (p == null || p instanceof DateProp || c == Date.class) ? ts : s;
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" as a Timestamp, else null. */
    public static Timestamp parseDate(String s) {
        try {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime());
            }
            if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime());
            }
        } catch (Exception ignored) {
            // not a date
        }
        return null;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        obj.values().put("id", pk == null || toLong(pk) == 0L ? DB.genGlobalLongId() : toLong(pk));
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(MemoryStore::assignIds);
            }
        }
    }

    private static ObjectNode toNode(DynamicObject o) {
        ObjectNode n = JSON.createObjectNode();
        o.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                ArrayNode arr = n.putArray(k);
                ((DynamicObjectCollection) v).forEach(r -> arr.add(toNode(r)));
            } else if (v instanceof DynamicObject) {
                DynamicObject r = (DynamicObject) v;
                ObjectNode rn = n.putObject(k);
                rn.putPOJO("id", r.getPkValue());
                for (String f : new String[]{"number", "name"}) {
                    Object x = r.get(f);
                    if (x != null) {
                        rn.put(f, x.toString());
                    }
                }
            } else if (v instanceof Date) {
                Date d = (Date) v;
                n.put(k, new SimpleDateFormat(d.getTime() == midnight(d) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d));
            } else if (v instanceof Collection || v == null || v instanceof Number || v instanceof Boolean) {
                n.putPOJO(k, v);
            } else {
                n.put(k, v.toString());
            }
        });
        return n;
    }

    private static void loadTables(JsonNode tables) {
        try (Statement st = h2().createStatement()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = tables.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> t = it.next();
                Map<String, String> cols = new LinkedHashMap<>();
                for (JsonNode row : t.getValue()) {
                    row.fields().forEachRemaining(c -> {
                        if (!c.getValue().isNull() && !cols.containsKey(c.getKey())) {
                            JsonNode v = c.getValue();
                            cols.put(c.getKey(), v.isIntegralNumber() ? "BIGINT" : v.isNumber() ? "DECIMAL(38,10)"
                                    : v.isBoolean() ? "BOOLEAN" : parseDate(v.asText()) != null ? "TIMESTAMP" : "VARCHAR");
                        }
                    });
                }
                st.execute("DROP TABLE IF EXISTS " + t.getKey());
                StringBuilder ddl = new StringBuilder("CREATE TABLE " + t.getKey() + " (");
                cols.forEach((c, type) -> ddl.append(c).append(' ').append(type).append(','));
                ddl.setCharAt(ddl.length() - 1, ')');
                st.execute(ddl.toString());
                List<String> names = new ArrayList<>(cols.keySet());
                String sql = "INSERT INTO " + t.getKey() + " (" + String.join(",", names) + ") VALUES ("
                        + String.join(",", Collections.nCopies(names.size(), "?")) + ")";
                try (PreparedStatement ps = h2().prepareStatement(sql)) {
                    for (JsonNode row : t.getValue()) {
                        for (int i = 0; i < names.size(); i++) {
                            JsonNode v = row.path(names.get(i));
                            Object x = v.isMissingNode() || v.isNull() ? null : v.isIntegralNumber() ? v.asLong()
                                    : v.isNumber() ? v.decimalValue() : v.isBoolean() ? v.asBoolean() : v.asText();
                            if ("TIMESTAMP".equals(cols.get(names.get(i))) && x != null) {
                                x = parseDate(x.toString());
                            }
                            ps.setObject(i + 1, x);
                        }
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
