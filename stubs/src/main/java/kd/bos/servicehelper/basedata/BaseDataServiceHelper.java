// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: basedata hooks, with no org visibility rules.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** Post-save hook for new basedata: nothing to do here. */
    public static void baseDataAddnewHandler(DynamicObject obj, long orgId) {
        // no effect
    }

    /** Every record is visible to every org: a filter that matches all records. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
