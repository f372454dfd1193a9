// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: insert-or-update by id into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores each object under its entity; objects without an id (0/absent) get one. Returns the same objects. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : objs) {
            if (obj != null) {
                DataStore.put(obj.getDataEntityType().getName(), obj);
            }
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        if (obj != null) {
            DataStore.put(obj.getDataEntityType().getName(), obj);
        }
    }
}
