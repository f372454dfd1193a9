// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: a map of properties bound to an entity id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.DataStore;

/**
 * Property values are plain values, references (a DynamicObject, a map with "id" or a bare id) and entry
 * collections (DynamicObjectCollection). Typed getters never throw: a missing or unconvertible value gives
 * 0 / false / BigDecimal.ZERO / null. Names are looked up exactly, then ignoring case, then as a dotted path.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Stand-in constructor: an empty object of the given entity. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** Stand-in hook for the store, the serializer and query rows: the property names in the order they were set. */
    public Set<String> propertyNames() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Object get(String property) {
        if (property == null) {
            return null;
        }
        if (values.containsKey(property)) {
            return values.get(property);
        }
        String key = keyIgnoringCase(property.trim());
        if (key != null) {
            return values.get(key);
        }
        int dot = property.indexOf('.');
        if (dot > 0) {
            DynamicObject head = getDynamicObject(property.substring(0, dot));
            return head == null ? null : head.get(property.substring(dot + 1));
        }
        return null;
    }

    public void set(String property, Object value) {
        String key = values.containsKey(property) ? property : keyIgnoringCase(property);
        values.put(key != null ? key : property, value);
    }

    public String getString(String property) {
        return (String) convert(get(property), String.class, null);
    }

    public long getLong(String property) {
        return (Long) convert(get(property), Long.class, 0L);
    }

    public int getInt(String property) {
        return (Integer) convert(get(property), Integer.class, 0);
    }

    public boolean getBoolean(String property) {
        return (Boolean) convert(get(property), Boolean.class, false);
    }

    public BigDecimal getBigDecimal(String property) {
        return (BigDecimal) convert(get(property), BigDecimal.class, BigDecimal.ZERO);
    }

    public Date getDate(String property) {
        return (Date) convert(get(property), Date.class, null);
    }

    /** The referenced object: as stored, or looked up in the store, or an object holding just the id. */
    public DynamicObject getDynamicObject(String property) {
        Object value = get(property);
        if (value instanceof DynamicObjectCollection rows) {
            return rows.isEmpty() ? null : rows.get(0);
        }
        String name = property.contains(".") ? property.substring(property.lastIndexOf('.') + 1) : property;
        return DataStore.reference(name, value);
    }

    /** The entry rows; created empty (and kept) when the property holds none. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object value = get(property);
        if (value instanceof DynamicObjectCollection rows) {
            return rows;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (value == null && !property.contains(".")) {
            set(property, rows);
        }
        return rows;
    }

    /** The value of "id" as a Long (0 when unset). */
    public Object getPkValue() {
        return convert(get("id"), Long.class, 0L);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public String toString() {
        return "DynamicObject(" + (type == null ? "?" : type.getName()) + ")" + values;
    }

    private String keyIgnoringCase(String property) {
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(property)) {
                return key;
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> target, Object fallback) {
        try {
            Object result = ObjectConverter.convert(value, target, true);
            return result == null ? fallback : result;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
