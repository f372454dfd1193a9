// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes matching records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Returns the number of records removed. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
