// Stand-in for the host platform's kd.bos.dataentity.OperateOption: an (empty) bag of operation options.
package kd.bos.dataentity;

public class OperateOption {

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
