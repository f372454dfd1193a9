/*
 * Connection settings of the K-Agent / data cloud API as plain fields: application id and
 * secret, user type and user, tenant and account, the data cloud base URL, the identity header
 * value, the login user name, the space name and whether tokens are fetched through OAuth2. Every
 * field is a String except the OAuth2 switch, which is a primitive false until set. A fresh
 * instance has every String null, which is how a missing configuration shows.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;

public class KAgentAPISyncModel implements Serializable {
    private static final long serialVersionUID = 8970037298571737172L;
    private String appId;//第三方应用id
    private String appSecret;//第三方应用密钥
    private String usertype;//用户类型
    private String userCell;//用户（手机号/用户名等）
    private String tenantId;//租户id
    private String accountId;//数据中心id
    /**
     * Base address; endpoint paths are appended to it as they are.
     */
    private String dataCloudUrl;//数据云地址
    private String identity;//身份标识 x-acgw-identity
    private String userName;//用户名
    private String spaceName;//空间名称
    private boolean oauth2;//是否OAuth2认证

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getUserCell() {
        return userCell;
    }

    public void setUserCell(String userCell) {
        this.userCell = userCell;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDataCloudUrl() {
        return dataCloudUrl;
    }

    public void setDataCloudUrl(String dataCloudUrl) {
        this.dataCloudUrl = dataCloudUrl;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public boolean isOauth2() {
        return oauth2;
    }

    public void setOauth2(boolean oauth2) {
        this.oauth2 = oauth2;
    }
}
