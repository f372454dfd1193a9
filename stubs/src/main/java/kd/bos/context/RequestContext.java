// Stand-in for the host platform's kd.bos.context.RequestContext: the current user/org/tenant, per thread.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.url.UrlService;

/**
 * {@link #get()} gives the context installed on this thread with {@link #set(RequestContext)},
 * else a process-wide default (changeable through its setters), so it is never null.
 */
public class RequestContext {

    private static final RequestContext DEFAULT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId = "tenant";
    private String accountId = "account";
    private long currUserId = 1L;
    private long orgId = 100000L;
    private String userName = "admin";
    private Lang lang = Lang.zh_CN;
    private String globalSessionId = "standin-session";
    /** Null means: the context URL from UrlService plus "/". */
    private String clientFullContextPath;

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : DEFAULT;
    }

    /** Stand-in only: installs ctx on this thread; null goes back to the default context. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath != null ? clientFullContextPath : UrlService.getDomainContextUrl() + "/";
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }

    // Stand-in only: setters for hosts and tests.

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
