// Stand-in for the host platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: link table metadata, with no tables known.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    /** No link tables exist here: a definition without an entity number. */
    public static TableDefine loadTableDefine(Long tableId) {
        return new TableDefine();
    }
}
