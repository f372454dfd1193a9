// Stand-in for the IGA user centre (an outside server): kapi/v3 access tokens for login tickets, the LLM secret (MAAS mode), the data warehouse's credentials, the licence-trial answer (always no) and the current product for the host's SDK.
package standin;

import static standin.HostServer.send;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import kd.bos.form.control.UrlUtil;

/**
 * POST kapi/v3/oauth/access_token trades a one-use ticket of the host's login service ({@link #ticket}) for an access
 * token; the other calls need that token in the {@code accessToken} header (else HTTP 401) and answer
 * {@code {status, data}}. Nothing here grants a licence or a trial, and there is no way to change that.
 */
public final class UserCenterServer implements HttpHandler {

    private static final Pattern CREDENTIAL = Pattern.compile("/kapi/v3/secm/iga/([^/]+)/cred/([^/]+)");
    private static final Pattern TRIAL = Pattern.compile("/kapi/v3/secm/iga/licensetrial/[^/]+/[^/]+");
    /** ticket or access token → the account it was issued for */
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** A one-use login ticket for the user in that account (what the host's login service hands out). */
    public static String ticket(String userId, String accountId) {
        String ticket = "ticket-" + userId + "-" + UUID.randomUUID();
        TICKETS.put(ticket, accountId);
        return ticket;
    }

    /** The LLM API key that the user centre keeps for an agent. */
    public static String llmSecret(String agentNum) {
        return "sk-maas-" + agentNum;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        if ("/kapi/v3/oauth/access_token".equals(path)) {
            JSONObject body = HostServer.body(exchange);
            String account = "authorization_ticket".equals(body.getString("grant_type")) ? TICKETS.remove(String.valueOf(body.getString("ticket"))) : null;
            if (account == null) {
                send(exchange, 400, new JSONObject().fluentPut("error", "invalid_grant"));
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, account);
            send(exchange, 200, new JSONObject().fluentPut("access_token", token).fluentPut("token_type", "bearer").fluentPut("expires_in", 7200));
            return;
        }
        String account = TOKENS.get(String.valueOf(exchange.getRequestHeaders().getFirst("accessToken")));
        if (account == null) {
            send(exchange, 401, new JSONObject().fluentPut("status", false).fluentPut("code", "401").fluentPut("message", "unknown access token"));
            return;
        }
        Matcher credential = CREDENTIAL.matcher(path);
        Object data;
        if ("/kapi/v3/secm/iga/llm/getLLMSecret".equals(path)) {
            data = llmSecret(UrlUtil.getParam(exchange.getRequestURI().toString(), "agentNum"));
        } else if (credential.matches()) {
            if (!"dc".equals(credential.group(1)) || !account.equals(credential.group(2))) {
                send(exchange, 200, new JSONObject().fluentPut("status", false).fluentPut("code", "cred.notfound")
                        .fluentPut("message", "no credential of " + credential.group(1) + " for account " + credential.group(2)));
                return;
            }
            data = Map.of("appId", "dc-app", "appSecret", DataWarehouseServer.APPS.get("dc-app"), "xAcgwIdentity", "dc-identity");
        } else if (TRIAL.matcher(path).matches()) {
            data = false;
        } else if ("/kapi/v3/sdk/product/current".equals(path)) {
            // the data warehouse, which HostServer mounts under /dw of this server
            data = Map.of("url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/dw", "accountId", account);
        } else {
            send(exchange, 404, new JSONObject().fluentPut("status", false).fluentPut("message", "no such endpoint: " + path));
            return;
        }
        send(exchange, 200, new JSONObject(true).fluentPut("status", true).fluentPut("data", data));
    }
}
