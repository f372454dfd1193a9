// Stand-in for the host platform's business database: the in-memory record store per entity id behind the kd.bos ORM stand-ins.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Records are kept per entity id, keyed by their Long "id", in insertion order. A record is a DynamicObject
 * whose properties are plain values, references (a DynamicObject with at least "id", a map with "id", or a
 * bare id) and entry collections (DynamicObjectCollection of rows, which may hold further entries).
 * The store keeps copies: what callers get back can be changed freely until they save it.
 * All public methods are thread-safe (one lock).
 */
public final class DataStore {

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();

    /** Reference property name → entity it points to, for bare ids and {id} maps. */
    private static final Map<String, String> REFERENCES = Map.of(
            "creator", "bos_user", "modifier", "bos_user", "user", "bos_user",
            "org", "bos_org", "createorg", "bos_org", "useorg", "bos_org");

    private DataStore() {
    }

    // ----------------------------------------------------------------------------------- store

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Stores a copy of obj under entity; gives obj (and its entry rows) a new id when id is 0 or absent. */
    public static synchronized void put(String entity, DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = copy(obj, entity);
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put((Long) copy.getPkValue(), copy);
    }

    /** Copies of every record of entity, in insertion order. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            list.add(copy(obj, entity));
        }
        return list;
    }

    // ------------------------------------------------------------------------------------ JSON

    /** Stores every JSON object of records under entity; returns how many were stored. */
    public static int load(String entity, JSONArray records) {
        int count = 0;
        for (Object record : records) {
            if (record instanceof JSONObject json) {
                put(entity, fromJson(entity, json));
                count++;
            }
        }
        return count;
    }

    /**
     * A structured record from JSON: a nested object is a reference (a DynamicObject of the entity the property
     * refers to, else named after the property), an array of objects is an entry collection whose rows may
     * nest further, an array of plain values is kept as its JSON text, anything else is a plain value
     * ("id" becomes a Long). Nothing is stored.
     */
    private static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), fromJsonValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    private static Object fromJsonValue(String key, Object value) {
        if (value instanceof JSONObject ref) {
            return fromJson(referencedEntity(key, key), ref);
        }
        if (value instanceof JSONArray array) {
            if (array.stream().allMatch(v -> v instanceof JSONObject)) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object row : array) {
                    rows.add(fromJson(key, (JSONObject) row));
                }
                return rows;
            }
            return array.toJSONString();
        }
        if ("id".equalsIgnoreCase(key) && value != null) {
            return ObjectConverter.convert(value, Long.class, true);
        }
        return value;
    }

    // ------------------------------------------------------------------------------ references

    /**
     * A reference value as an object: a DynamicObject that carries more than its id is returned as it is;
     * otherwise the referenced record is looked up in the store (by the object's entity, or the entity the
     * property refers to); failing that, that object itself, or (for a bare id or {id} map) an object holding
     * the id. Null and a bare id of 0 give null.
     */
    public static synchronized DynamicObject reference(String property, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject obj) {
            if (obj.propertyNames().size() > 1) {
                return obj;
            }
            DynamicObject stored = stored(entityOf(obj), property, obj.get("id"));
            return stored != null ? copy(stored, entityOf(stored)) : obj;
        }
        Object id = value instanceof Map<?, ?> map ? map.get("id") : value;
        long pk = toLong(id);
        if (pk == 0L) {
            return null;
        }
        DynamicObject stored = stored(null, property, pk);
        if (stored != null) {
            return copy(stored, entityOf(stored));
        }
        DynamicObject obj = new DynamicObject(new DynamicObjectType(referencedEntity(property, property)));
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> obj.set(String.valueOf(k), v));
        }
        obj.set("id", pk);
        return obj;
    }

    private static String referencedEntity(String property, String fallback) {
        return property == null ? fallback : REFERENCES.getOrDefault(property.toLowerCase(Locale.ROOT), fallback);
    }

    /** The stored record a reference points to, trying the given entity then the property's entity. */
    private static DynamicObject stored(String entity, String property, Object id) {
        long pk = toLong(id);
        if (pk == 0L) {
            return null;
        }
        DynamicObject found = entity == null ? null : table(entity).get(pk);
        String byProperty = referencedEntity(property, null);
        if (found == null && byProperty != null) {
            found = table(byProperty).get(pk);
        }
        return found;
    }

    // ------------------------------------------------------------------------- loaded objects

    /** A copy of the record of entity with that id (any numeric type or numeric text), or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject obj = table(entity).get(toLong(pk));
        return obj == null ? null : copy(obj, entity);
    }

    /**
     * Copies of the records matching every filter (null filters are skipped), sorted by orderBy
     * ("field [asc|desc], ..."), from start, at most limit of them (limit <= 0: all).
     */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy,
                                                          int start, int limit) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            Map<String, DynamicObject> context = rootContext(record);
            if (accepts(context, filters)) {
                contexts.add(context);
            }
        }
        sort(contexts, orderBy, null);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, DynamicObject> context : page(contexts, start, limit)) {
            result.add(copy(context.get(""), entity));
        }
        return result;
    }

    /** Removes the records matching every filter; returns how many were removed. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int removed = 0;
        for (Iterator<DynamicObject> it = table(entity).values().iterator(); it.hasNext(); ) {
            if (accepts(rootContext(it.next()), filters)) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    // ----------------------------------------------------------------------------- flat rows

    /**
     * Flat rows keyed by the select items: "path" or "path alias" (comma-separated; paths are dotted through
     * references and entries). One row per innermost selected entry row (a header row with empty entry
     * fields when an entry has no rows); references give their id. Filters are checked per row, against the
     * entry rows of that row where a path goes through a selected entry. top <= 0: all rows.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                             String orderBy, int top) {
        List<String[]> items = parseSelect(selectFields);
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            for (Map<String, DynamicObject> context : expand(record, items)) {
                if (accepts(context, filters)) {
                    contexts.add(context);
                }
            }
        }
        sort(contexts, orderBy, items);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, DynamicObject> context : page(contexts, 0, top)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            for (String[] item : items) {
                row.set(item[1], flat(first(valuesIn(context, item[0]))));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Select items as {path, key}: "a.b" → {"a.b", "a.b"}, "a.b alias" → {"a.b", "alias"}. */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                items.add(new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]});
            }
        }
        return items;
    }

    /** One context (entry path → bound entry row, "" → the record) per combination of selected entry rows. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject record, List<String[]> items) {
        List<String> entries = new ArrayList<>();
        for (String[] item : items) {
            findEntries(record, item[0].split("\\."), 0, "", entries);
        }
        entries.sort(Comparator.comparingInt((String e) -> e.split("\\.").length).thenComparing(e -> e));
        List<Map<String, DynamicObject>> contexts = List.of(rootContext(record));
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object v : valuesIn(context, entry)) {
                    if (v instanceof DynamicObject row) {
                        rows.add(row);
                    }
                }
                if (rows.isEmpty()) {
                    rows.add(null);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> bound = new LinkedHashMap<>(context);
                    bound.put(entry, row);
                    next.add(bound);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** Collects the prefixes of path that hold entry collections in this record. */
    private static void findEntries(Object node, String[] path, int i, String prefix, List<String> out) {
        if (node instanceof DynamicObjectCollection rows) {
            if (!out.contains(prefix)) {
                out.add(prefix);
            }
            for (DynamicObject row : rows) {
                findEntries(row, path, i, prefix, out);
            }
        } else if (node instanceof DynamicObject obj && i < path.length) {
            findEntries(obj.get(path[i]), path, i + 1, prefix.isEmpty() ? path[i] : prefix + "." + path[i], out);
        }
    }

    private static Map<String, DynamicObject> rootContext(DynamicObject record) {
        Map<String, DynamicObject> context = new LinkedHashMap<>();
        context.put("", record);
        return context;
    }

    private static boolean accepts(Map<String, DynamicObject> context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> valuesIn(context, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every value path reaches, starting from the deepest entry row the context binds on that path. */
    private static List<Object> valuesIn(Map<String, DynamicObject> context, String path) {
        String base = "";
        for (String entry : context.keySet()) {
            if ((path.equals(entry) || path.startsWith(entry + ".")) && entry.length() > base.length()) {
                base = entry;
            }
        }
        List<Object> out = new ArrayList<>();
        DynamicObject start = context.get(base);
        if (path.equals(base) || start == null) {
            out.add(start);
            return out;
        }
        String rest = base.isEmpty() ? path : path.substring(base.length() + 1);
        walk(start, rest.split("\\."), 0, null, out);
        return out;
    }

    /**
     * Follows path from node: branches into every row of an entry collection, and looks a reference up in
     * the store when it lacks the property asked for. property names the value node was read from.
     */
    private static void walk(Object node, String[] path, int i, String property, List<Object> out) {
        if (node instanceof DynamicObjectCollection rows) {
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, path, i, property, out);
            }
            return;
        }
        if (i == path.length || node == null) {
            out.add(node);
            return;
        }
        String name = path[i];
        Object next = null;
        if (node instanceof DynamicObject obj) {
            next = obj.get(name);
            if (next == null && property != null) {
                DynamicObject stored = stored(entityOf(obj), property, obj.get("id"));
                next = stored == null ? null : stored.get(name);
            }
        } else if (node instanceof Map<?, ?> map) {
            next = map.get(name);
            if (next == null) {
                DynamicObject stored = stored(null, property, map.get("id"));
                next = stored == null ? null : stored.get(name);
            }
        } else if (node instanceof Number || node instanceof String) {
            DynamicObject stored = stored(null, property, node);
            next = stored != null ? stored.get(name) : "id".equalsIgnoreCase(name) ? node : null;
        }
        walk(next, path, i + 1, name, out);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The value a flat row holds: references and entry rows give their id. */
    private static Object flat(Object value) {
        if (value instanceof DynamicObject obj) {
            return obj.getPkValue();
        }
        if (value instanceof Map<?, ?> map && map.containsKey("id")) {
            return map.get("id");
        }
        return value;
    }

    private static void sort(List<Map<String, DynamicObject>> contexts, String orderBy, List<String[]> items) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<Map<String, DynamicObject>> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            if (items != null) {
                for (String[] item : items) {
                    if (item[1].equalsIgnoreCase(path)) {
                        path = item[0];
                        break;
                    }
                }
            }
            String field = path;
            Comparator<Map<String, DynamicObject>> one = (a, b) ->
                    compare(flat(first(valuesIn(a, field))), flat(first(valuesIn(b, field))));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            contexts.sort(order);
        }
    }

    private static <T> List<T> page(List<T> list, int start, int limit) {
        int from = Math.min(Math.max(start, 0), list.size());
        int to = limit <= 0 ? list.size() : (int) Math.min((long) from + limit, list.size());
        return list.subList(from, to);
    }

    // ----------------------------------------------------------------------------- comparing

    /** Equality with coercion: references by id, numbers by value, dates, booleans ("1"/"true"), else text. */
    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /**
     * Order with coercion (nulls first): when either side is a date, both compare as dates; a number, as
     * numbers; a boolean, as booleans; otherwise as text. Values that do not convert compare as text.
     */
    public static int compare(Object a, Object b) {
        a = flat(a);
        b = flat(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return as(a, Date.class).compareTo(as(b, Date.class));
            }
            if (a instanceof Number || b instanceof Number) {
                return as(a, java.math.BigDecimal.class).compareTo(as(b, java.math.BigDecimal.class));
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                return as(a, Boolean.class).compareTo(as(b, Boolean.class));
            }
        } catch (RuntimeException notConvertible) {
            // compare as text below
        }
        return text(a).compareTo(text(b));
    }

    @SuppressWarnings("unchecked")
    private static <T> T as(Object value, Class<T> type) {
        T result = (T) ObjectConverter.convert(value, type, true);
        if (result == null) {
            throw new IllegalArgumentException("empty");
        }
        return result;
    }

    private static String text(Object value) {
        return value instanceof OrmLocaleValue || value instanceof Date
                ? String.valueOf(ObjectConverter.convert(value, String.class, true)) : value.toString();
    }

    // -------------------------------------------------------------------------------- helpers

    private static String entityOf(DynamicObject obj) {
        return obj.getDataEntityType() == null ? null : obj.getDataEntityType().getName();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        LinkedHashMap<Long, DynamicObject> table = entity == null ? null : TABLES.get(entity);
        return table != null ? table : Map.of();
    }

    private static long toLong(Object id) {
        try {
            Object value = ObjectConverter.convert(id, Long.class, false);
            return value == null ? 0L : (Long) value;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** Gives obj and its entry rows (at any depth) an id where it is 0 or absent; makes ids Longs. */
    private static void assignIds(DynamicObject obj) {
        long id = toLong(obj.get("id"));
        obj.set("id", id != 0L ? id : ID.genLongId());
        for (String name : List.copyOf(obj.propertyNames())) {
            if (obj.get(name) instanceof DynamicObjectCollection rows) {
                rows.forEach(DataStore::assignIds);
            }
        }
    }

    /** A deep copy (entry rows and referenced objects copied too) bound to entity. */
    private static DynamicObject copy(DynamicObject obj, String entity) {
        DynamicObject copy = new DynamicObject(new DynamicObjectType(entity));
        for (String name : obj.propertyNames()) {
            copy.set(name, copyValue(name, obj.get(name)));
        }
        return copy;
    }

    private static Object copyValue(String name, Object value) {
        if (value instanceof DynamicObjectCollection rows) {
            DynamicObjectCollection copies = new DynamicObjectCollection();
            for (DynamicObject row : rows) {
                copies.add(row == null ? null : copy(row, entityOf(row)));
            }
            return copies;
        }
        if (value instanceof DynamicObject ref) {
            return copy(ref, entityOf(ref));
        }
        if (value instanceof Map<?, ?> map) {
            return new LinkedHashMap<>(map);
        }
        if (value instanceof Date date) {
            return new Date(date.getTime());
        }
        return value;
    }
}
