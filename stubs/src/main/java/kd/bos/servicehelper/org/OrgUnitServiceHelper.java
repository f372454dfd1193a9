// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: the root organization id.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    private static volatile long rootOrgId = 100000L;

    public static long getRootOrgId() {
        return rootOrgId;
    }

    /** Stand-in only: sets the root organization id (default 100000). */
    public static void setRootOrgId(long orgId) {
        rootOrgId = orgId;
    }
}
