// Stand-in for the host platform's kd.bos.usercenter.sdk.model.LicenseGroup: a licence group (never handed out here).
package kd.bos.usercenter.sdk.model;

/**
 * Nothing sets the fields: getters give null, or 0 from getType.
 */
public class LicenseGroup {

    private String groupNumber;
    private String beginDate;
    private String endDate;
    private Integer remainCount;
    private Integer totalCount;
    private int type;

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Integer getRemainCount() {
        return remainCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public int getType() {
        return type;
    }
}
