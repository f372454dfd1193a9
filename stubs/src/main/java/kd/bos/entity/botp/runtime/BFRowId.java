// Stand-in for the host platform's kd.bos.entity.botp.runtime.BFRowId: identifies a bill row in the link graph.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private Long mainTableId;
    private Long billId;

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }
}
