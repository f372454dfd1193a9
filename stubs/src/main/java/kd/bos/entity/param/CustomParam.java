// Stand-in for the host platform's kd.bos.entity.param.CustomParam: which custom parameters to load.
package kd.bos.entity.param;

import java.util.Set;

/** The values are not kept: SystemParamServiceHelper answers the same for every group and key. */
public class CustomParam {

    public void setGroupNumber(String groupNumber) {
    }

    public void setSearchKeySet(Set<String> keys) {
    }
}
