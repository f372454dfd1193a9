// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: the licence service, which always refuses.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

/**
 * Only "secm"/"ILicenseService" is offered, and it grants nothing: no remaining or total
 * licences and no deduction. There is deliberately no way to change that.
 */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        if ("secm".equals(appId) && "ILicenseService".equals(serviceName)) {
            switch (String.valueOf(methodName)) {
                case "getRemainNumberByNumber":
                case "getTotalNumberByNumber":
                    return (T) Integer.valueOf(0);
                case "updateLicGroupAssignCountByNumber":
                    return (T) Boolean.FALSE;
                default:
                    break;
            }
        }
        throw new KDBizException("service not available: " + appId + "/" + serviceName + "." + methodName);
    }
}
