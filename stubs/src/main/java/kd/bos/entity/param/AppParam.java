// Stand-in for the host platform's kd.bos.entity.param.AppParam: which application parameters to load.
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private Long orgId;
    private String viewType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    @Override
    public String toString() {
        return "AppParam(appId=" + appId + ", orgId=" + orgId + ", viewType=" + viewType + ")";
    }
}
