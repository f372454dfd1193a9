// Stand-in for the host platform's kd.bos.usercenter.sdk.model.ProductInstance: a product's base URL and account (the user centre's current product).
package kd.bos.usercenter.sdk.model;

public class ProductInstance {

    private String url;
    private String accountId;

    public ProductInstance(String url, String accountId) {
        this.url = url;
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUrl() {
        return url;
    }
}
