// Stand-in for the host platform's kd.bos.entity.param.CustomParam: which custom parameters to load.
package kd.bos.entity.param;

import java.util.Set;

public class CustomParam {

    private String groupNumber;
    private Set<String> searchKeySet;

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setSearchKeySet(Set<String> keys) {
        this.searchKeySet = keys;
    }

    @Override
    public String toString() {
        return "CustomParam(groupNumber=" + groupNumber + ", keys=" + searchKeySet + ")";
    }
}
