// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole (structured) records from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * Returned objects are copies holding every property (selectProperties is not applied); the "cache" variants
 * read the store like the others. top/limit <= 0: all.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** An empty object of the entity; no id is assigned. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.select(entityName, filters, null, 0, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return load(entityName, selectProperties, filters, orderBy, 0, top);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int start, int limit) {
        return DataStore.select(entityName, filters, orderBy, start, limit).toArray(new DynamicObject[0]);
    }

    /** pk (Long) → object, for the pks that exist. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        if (pks != null && type != null) {
            for (Object pk : pks) {
                DynamicObject obj = loadSingle(pk, type.getName());
                if (obj != null) {
                    map.put(obj.getPkValue(), obj);
                }
            }
        }
        return map;
    }

    /** pk (Long) → object, for the records matching the filters. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.select(entityName, filters, null, 0, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
