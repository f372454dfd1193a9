// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: the root organization id.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return 100000L;
    }
}
