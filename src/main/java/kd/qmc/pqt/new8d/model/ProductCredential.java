/*
 * Carries the product credential that the user centre hands out for the data cloud: application
 * id, application secret and the x-acgw-identity header value. Plain accessors, no validation, so a
 * partial credential is possible. The identity property is named xAcgwIdentity, with the accessors
 * getXAcgwIdentity and setXAcgwIdentity.
 */
package kd.qmc.pqt.new8d.model;

import java.io.Serializable;

/**
 * 产品凭证
 */
public class ProductCredential implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 应用密钥
     */
    private String appSecret;

    /**
     * 身份标识（x-acgw-identity）
     */
    private String xAcgwIdentity;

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

    public String getXAcgwIdentity() {
        return xAcgwIdentity;
    }

    public void setXAcgwIdentity(String xAcgwIdentity) {
        this.xAcgwIdentity = xAcgwIdentity;
    }
}
