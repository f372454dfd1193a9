// Stand-in for the host platform's kd.bos.entity.param.AppParam: which application parameters to load.
package kd.bos.entity.param;

/** The values are not kept: SystemParamServiceHelper answers the same for every app and org. */
public class AppParam {

    public void setAppId(String appId) {
    }

    public void setOrgId(Long orgId) {
    }

    public void setViewType(String viewType) {
    }
}
