/*
 * Reads and consumes a license allotment through remote BOS service calls, with a fallback check
 * when the service reports none left. Both methods send the same fixed license number. If the
 * remote call itself fails, the error is logged and rethrown as KDBizException. A zero count or a
 * false deduction instead triggers IGARequestHelper.getIgaCheck, and a true answer from it turns
 * the outcome into success. Exceptions from that fallback are logged and swallowed, so the
 * service's original result is returned.
 */
package kd.qmc.pqt.core.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class LicenseHelper {

    private static final Log logger = LogFactory.getLog(LicenseHelper.class);

    /**
     * Key sent to the license service by both methods and to the fallback check; the deduction map
     * uses it as its single key.
     */
    private static final String LICENSE_NUMBER = "8D_L";

    /**
     * 按照Number获取可用次数
     */
    public static int getRemainNumberByNumber() {
        // Starts at 0, so when the fallback check throws or returns false, the service's
        // non-positive count is returned unchanged.
        int remainCount = 0;
        try {
            // A null result would fail when unboxed to int inside this try, so it also surfaces as
            // KDBizException.
            remainCount = (Integer) DispatchServiceHelper.invokeBOSService("secm", "ILicenseService", "getRemainNumberByNumber", new Object[]{LICENSE_NUMBER});
        } catch (Exception e) {
            logger.error("LicenseHelper.getRemainNumberByNumber", e);
            String message = String.format("getRemainNumberByNumber: %s", e.getMessage());
            throw new KDBizException(message);
        }
        //如果不大于0，走IGA逻辑
        if (remainCount <= 0) {
            try {
                logger.info("getRemainNumberByNumber: %d,start igaCheck", remainCount);
                // Example: the service returns 0 and the check returns true, so the caller gets 1;
                // if the check returns false, the caller gets 0.
                boolean igaCheck = IGARequestHelper.getIgaCheck(LICENSE_NUMBER);
                if (igaCheck) {
                    logger.info("getRemainNumberByNumber,igaCheck success.", remainCount);
                    //如果为true，则返回1
                    remainCount = 1;
                }
            } catch (Exception e) {
                logger.error("LicenseHelper.getRemainNumberByNumber", e);
            }
        }
        return remainCount;
    }

    /**
     * 按照Number扣减一次分配次数
     */
    public static boolean deductionAssignCountByNumber() {
        // Maps the license number to the amount to deduct, one use per call.
        Map<String, Integer> groupIdAndCount = new HashMap<>(1);
        groupIdAndCount.put(LICENSE_NUMBER, 1);
        boolean updateResult;
        try {
            // A null result fails on unboxing to the primitive flag inside this try and is
            // rethrown as KDBizException.
            updateResult = (Boolean) DispatchServiceHelper.invokeBOSService("secm", "ILicenseService", "updateLicGroupAssignCountByNumber", new Object[]{groupIdAndCount});
        } catch (Exception e) {
            logger.error("LicenseHelper.deductionAssignCountByNumber", e);
            String message = String.format("deductionAssignCountByNumber: %s", e.getMessage());
            throw new KDBizException(message);
        }
        //如果为false，走IGA逻辑
        if (!updateResult) {
            try {
                logger.info("deductionAssignCountByNumber.result: false,start igaCheck");
                // A true check makes the method report success even though the service did not
                // deduct anything.
                boolean igaCheck = IGARequestHelper.getIgaCheck(LICENSE_NUMBER);
                if (igaCheck) {
                    updateResult = true;
                    logger.info("deductionAssignCountByNumber,igaCheck success.");
                }
            } catch (Exception e) {
                logger.error("LicenseHelper.getRemainNumberByNumber", e);
            }
        }
        return updateResult;
    }
}
