// Stand-in for the host platform's kd.bos.usercenter.sdk.model.ProductInstance: a product's base URL and account (never handed out here).
package kd.bos.usercenter.sdk.model;

public class ProductInstance {

    private String url;
    private String accountId;

    public String getAccountId() {
        return accountId;
    }

    public String getUrl() {
        return url;
    }
}
