/*
 * Holds the settings needed to connect to a data cloud service: base URL, application id and
 * secret, account, space, a preset flag, identity and a tenant key/value pair. The six-argument
 * constructor fills only the core fields, so identity and the tenant fields must be set through
 * setters. isValid checks that the minimum for connecting is present, and toString gives a
 * loggable form with the secret masked.
 */
package kd.qmc.pqt.new8d.model;

/**
 * 数据云连接信息
 */
public class DataCloudConnectionInfo {

    /**
     * 基础URL
     */
    private String baseUrl;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 应用密钥
     */
    private String appSecret;

    /**
     * 账号ID
     */
    private String accountId;

    /**
     * 空间名称
     */
    private String spaceName;

    /**
     * 是否预置
     */
    private Boolean preset;

    /**
     * 身份类型
     */
    private String identity;

    /**
     * 租户ID字段名
     */
    private String tenantIdKey;

    /**
     * 租户ID字段值
     */
    private String tenantIdValue;

    public DataCloudConnectionInfo() {
    }

    /**
     * Leaves identity, tenantIdKey and tenantIdValue null; set them afterwards if needed.
     */
    public DataCloudConnectionInfo(String baseUrl, String appId, String appSecret,
                                   String accountId, String spaceName, Boolean preset) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.appSecret = appSecret;
        this.accountId = accountId;
        this.spaceName = spaceName;
        this.preset = preset;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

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

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public Boolean getPreset() {
        return preset;
    }

    public void setPreset(Boolean preset) {
        this.preset = preset;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getTenantIdKey() {
        return tenantIdKey;
    }

    public void setTenantIdKey(String tenantIdKey) {
        this.tenantIdKey = tenantIdKey;
    }

    public String getTenantIdValue() {
        return tenantIdValue;
    }

    public void setTenantIdValue(String tenantIdValue) {
        this.tenantIdValue = tenantIdValue;
    }

    /**
     * 校验连接信息是否有效
     *
     * @return true表示有效
     */
    public boolean isValid() {
        // Only baseUrl, appId and appSecret are checked, so a null accountId or spaceName still
        // counts as valid. A null appSecret makes the result false even when the other two are
        // set.
        return baseUrl != null && !baseUrl.isEmpty()
                && appId != null && !appId.isEmpty()
                && appSecret != null && !appSecret.isEmpty();
    }

    @Override
    public String toString() {
        // The secret is always printed as "****" so the object can be logged without exposing it.
        // The tenant key and value are not printed.
        return String.format("DataCloudConnectionInfo{baseUrl='%s', appId='%s', appSecret='****', " +
                        "accountId='%s', spaceName='%s', preset=%s, identity='%s'}",
                baseUrl, appId, accountId, spaceName, preset, identity);
    }
}
