// Stand-in for the host platform's kd.bos.context.RequestContext: the current user/org/tenant, per thread.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.url.UrlService;

/**
 * {@link #get()} gives the context installed on this thread with {@link #set(RequestContext)},
 * else a default context, so it is never null. A context is user 1 "admin" of org 100000 in tenant
 * "tenant"; a subclass installed with set() can answer otherwise.
 */
public class RequestContext {

    private static final RequestContext DEFAULT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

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
        return "account";
    }

    public String getTenantId() {
        return "tenant";
    }

    public long getCurrUserId() {
        return 1L;
    }

    public long getOrgId() {
        return 100000L;
    }

    public String getUserName() {
        return "admin";
    }

    /** The context URL from UrlService plus "/". */
    public String getClientFullContextPath() {
        return UrlService.getDomainContextUrl() + "/";
    }

    public String getGlobalSessionId() {
        return "standin-session";
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
