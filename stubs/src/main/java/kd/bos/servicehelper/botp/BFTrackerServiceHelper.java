// Stand-in for the host platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: bill link tracking, with no links recorded.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /**
     * Arguments ignored; always a new empty list, not the platform's recorded links.
     */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
        return new ArrayList<>();
    }

    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] billIds, OperateOption option) {
        return new ArrayList<>();
    }
}
