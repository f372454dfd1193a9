// Stand-in for the host platform's kd.bos.usercenter.sdk.UserCenterSdk: the user centre's client; no licence groups, the current product asked of the user centre.
package kd.bos.usercenter.sdk;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.usercenter.sdk.model.LicenseGroup;
import kd.bos.usercenter.sdk.model.ProductInstance;
import kd.bos.usercenter.sdk.model.UserCenterSdkResult;

/** Nothing here grants a licence, and there is deliberately no way to change that. */
public class UserCenterSdk {

    /** The product instance (base URL, account) the user centre at tenant property bos_svc_iga_config_info names for the token. */
    public static UserCenterSdkResult<ProductInstance> getCurrentProduct(String igaToken, boolean flag) {
        String iga = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", RequestContext.get().getTenantId());
        if (iga == null || iga.isEmpty()) {
            return new UserCenterSdkResult<>(false, "bos_svc_iga_config_info is not set", null);
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(iga.split(",")[0] + "kapi/v3/sdk/product/current"))
                    .header("accessToken", String.valueOf(igaToken)).build();
            JSONObject answer = JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
            JSONObject data = answer.getJSONObject("data");
            return new UserCenterSdkResult<>(answer.getBooleanValue("status"), answer.getString("message"),
                    data == null ? null : new ProductInstance(data.getString("url"), data.getString("accountId")));
        } catch (Exception e) {
            return new UserCenterSdkResult<>(false, String.valueOf(e), null);
        }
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
