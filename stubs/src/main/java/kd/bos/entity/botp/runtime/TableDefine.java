// Stand-in for the host platform's kd.bos.entity.botp.runtime.TableDefine: link table metadata (the entity it belongs to).
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }
}
