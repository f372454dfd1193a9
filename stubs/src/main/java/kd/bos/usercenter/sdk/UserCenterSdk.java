// Stand-in for the host platform's kd.bos.usercenter.sdk.UserCenterSdk: a user centre that has no licences and no products.
package kd.bos.usercenter.sdk;

import java.util.ArrayList;
import java.util.List;

import kd.bos.usercenter.sdk.model.LicenseGroup;
import kd.bos.usercenter.sdk.model.ProductInstance;
import kd.bos.usercenter.sdk.model.UserCenterSdkResult;

/** Nothing here grants a licence, and there is deliberately no way to change that. */
public class UserCenterSdk {

    /** Always unsuccessful: the stand-in knows no product instance. */
    public static UserCenterSdkResult<ProductInstance> getCurrentProduct(String igaToken, boolean flag) {
        return new UserCenterSdkResult<>(false, "no product instance in the stand-in user centre", null);
    }

    /** Always an empty list: no licence groups. */
    public static List<LicenseGroup> getGroupInfo(String token, String agentNum, List<String> licenseCodes) {
        return new ArrayList<>();
    }

    /** Always false: nothing to deduct from. */
    public static boolean updateLicGroupAssignCount(String token, String agentNum, String licenseCode, int count) {
        return false;
    }
}
