// Stand-in for the data warehouse (an outside server): app token, login and OAuth2 token, table metadata, streamed data sets, table list and workspace presets over in-memory t_dw_* tables.
package standin;

import static standin.HostServer.send;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The registered apps are {@link #APPS} (id → secret); one data space, {@link #SPACE}. Tokens from
 * getAppToken.do + login.do or from oauth2/getToken open the qing_dw endpoints; any other token gets HTTP 401 with
 * {@code errorCode "401"}. A table's fields are the keys of its rows; a text value like 2024-03-01 (08:30:00) makes
 * its field DATE (DATETIME), sent as epoch milliseconds. Filters are evaluated with their compare types, brackets and
 * logic operators (AND before OR; an entry's logicOp joins it to the next). Bad requests: {@code status:false} (JSON
 * endpoints) or an {@code event: error} line (the stream).
 */
public final class DataWarehouseServer implements HttpHandler {

    /** The K_AGENT sync app (a pqt_k_agent row's appid and appsecret), and the app whose credentials the user centre hands out. */
    static final Map<String, String> APPS = Map.of("K_AGENT", "k-agent-secret", "dc-app", "dc-secret");
    private static final String SPACE = "SPACE_8D";
    /** Token lifetime in milliseconds, as the callers add it to the current time. */
    private static final long LIFETIME = 2 * 3600 * 1000L;

    private static final Map<String, JSONArray> TABLES = new ConcurrentHashMap<>();
    private static final Set<String> APP_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    /** Replaces all tables by those given: {"t_dw_...": [row, ...], ...}. */
    public static void load(JSONObject tables) {
        TABLES.clear();
        tables.forEach((name, rows) -> TABLES.put(name, (JSONArray) rows));
    }

    /** Every token handed out so far stops working: the next call with it is answered 401. */
    public static void expireTokens() {
        APP_TOKENS.clear();
        TOKENS.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject body = text.startsWith("{") ? JSON.parseObject(text) : form(text);
        JSONObject answer;
        try {
            switch (path) {
                case "/api/getAppToken.do" -> answer = registered(body.getString("appId"), body.getString("appSecret"))
                        ? success(Map.of("app_token", issue(APP_TOKENS))) : failure("app.invalid", "unknown app or wrong secret");
                case "/api/login.do" -> answer = APP_TOKENS.contains(body.getString("apptoken"))
                        ? success(Map.of("access_token", issue(TOKENS), "expire_time", LIFETIME)) : failure("401", "unknown app token");
                case "/kapi/oauth2/getToken" -> answer = registered(body.getString("client_id"), body.getString("client_secret"))
                        ? success(Map.of("access_token", issue(TOKENS), "expires_in", LIFETIME)) : failure("client.invalid", "unknown client or wrong secret");
                default -> {
                    if (!TOKENS.contains(String.valueOf(exchange.getRequestHeaders().getFirst("accessToken")))) {
                        send(exchange, 401, failure("401", "access token expired or unknown"));
                        return;
                    }
                    switch (path) {
                        case "/kapi/v2/qing_dw/getDwTableMeta" -> answer = success(Map.of("fields", fields(table(body), null)));
                        case "/kapi/v2/qing_dw/stream/getDwDataSet" -> {
                            send(exchange, 200, "text/event-stream; charset=utf-8", stream(body).getBytes(StandardCharsets.UTF_8));
                            return;
                        }
                        case "/kapi/v2/qing_dw/getDwTables" -> answer = success(List.of(Map.of("dataspaceName", SPACE, "tables", new ArrayList<>(TABLES.keySet()))));
                        case "/kapi/v2/qing_dw/presetWorkspace" -> answer = success(new JSONObject().fluentPut("names", body.getJSONArray("names")));
                        default -> {
                            send(exchange, 404, failure("404", "no such endpoint: " + path));
                            return;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            answer = failure("param.invalid", e.getMessage());
        }
        send(exchange, 200, answer);
    }

    /** The data set: a line with the selected fields, then one line per matching row; or an error event. */
    private static String stream(JSONObject body) {
        StringBuilder out = new StringBuilder();
        try {
            JSONArray rows = table(body);
            List<JSONObject> fields = fields(rows, body.getJSONArray("selectFields"));
            JSONArray filters = body.getJSONArray("filters");
            Set<String> names = fieldNames(rows);
            line(out, new JSONObject().fluentPut("fields", fields));
            for (Object o : rows) {
                JSONObject row = (JSONObject) o;
                if (filters == null || filters.isEmpty() || matches(row, filters, names)) {
                    List<Object> values = new ArrayList<>();
                    fields.forEach(f -> values.add(value(row.get(f.getString("name")), f.getString("type"))));
                    line(out, new JSONObject().fluentPut("data", values));
                }
            }
            return out.toString();
        } catch (RuntimeException e) {
            return "event: error\ndata: " + new JSONObject().fluentPut("message", String.valueOf(e.getMessage())).toJSONString() + "\n\n";
        }
    }

    private static void line(StringBuilder out, JSONObject data) {
        out.append("data: ").append(new JSONObject(true).fluentPut("success_s", true).fluentPut("data", data).toJSONString()).append("\n\n");
    }

    private static JSONArray table(JSONObject body) {
        if (!SPACE.equals(body.getString("dataspaceName"))) {
            throw new IllegalArgumentException("unknown data space: " + body.getString("dataspaceName"));
        }
        JSONArray rows = TABLES.get(String.valueOf(body.getString("tableName")));
        if (rows == null) {
            throw new IllegalArgumentException("unknown table: " + body.getString("tableName"));
        }
        return rows;
    }

    private static Set<String> fieldNames(JSONArray rows) {
        Set<String> names = new LinkedHashSet<>();
        rows.forEach(row -> names.addAll(((JSONObject) row).keySet()));
        return names;
    }

    /** {name, alias, type} of the selected fields (null: all), typed from the first value that is not null. */
    private static List<JSONObject> fields(JSONArray rows, JSONArray select) {
        Set<String> all = fieldNames(rows);
        List<JSONObject> fields = new ArrayList<>();
        for (Object name : select == null || select.isEmpty() ? all : select) {
            if (!all.contains(String.valueOf(name))) {
                throw new IllegalArgumentException("unknown field: " + name);
            }
            Object sample = rows.stream().map(r -> ((JSONObject) r).get(name)).filter(Objects::nonNull).findFirst().orElse(null);
            String type = sample instanceof Number ? "NUMBER" : sample instanceof Boolean ? "BOOLEAN"
                    : String.valueOf(sample).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") ? "DATETIME"
                    : String.valueOf(sample).matches("\\d{4}-\\d\\d-\\d\\d") ? "DATE" : "STRING";
            fields.add(new JSONObject(true).fluentPut("name", name).fluentPut("alias", name).fluentPut("type", type));
        }
        return fields;
    }

    private static Object value(Object value, String type) {
        if (value == null || !type.startsWith("DATE")) {
            return value;
        }
        try {
            return new SimpleDateFormat("DATE".equals(type) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(String.valueOf(value)).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value);
        }
    }

    // ------------------------------------------------------------------------------ filters

    private static boolean matches(JSONObject row, JSONArray filters, Set<String> fields) {
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            for (int b = filter.getIntValue("leftBrackets"); b > 0; b--) {
                tokens.add("(");
            }
            tokens.add(test(row, filter, fields));
            for (int b = filter.getIntValue("rightBrackets"); b > 0; b--) {
                tokens.add(")");
            }
            if (i < filters.size() - 1) {
                tokens.add("OR".equalsIgnoreCase(filter.getString("logicOp")) ? "OR" : "AND");
            }
        }
        int[] at = {0};
        boolean result = or(tokens, at);
        if (at[0] != tokens.size()) {
            throw new IllegalArgumentException("unbalanced brackets in filters");
        }
        return result;
    }

    private static boolean or(List<Object> tokens, int[] at) {
        boolean value = and(tokens, at);
        while (at[0] < tokens.size() && "OR".equals(tokens.get(at[0]))) {
            at[0]++;
            value |= and(tokens, at);
        }
        return value;
    }

    private static boolean and(List<Object> tokens, int[] at) {
        boolean value = atom(tokens, at);
        while (at[0] < tokens.size() && "AND".equals(tokens.get(at[0]))) {
            at[0]++;
            value &= atom(tokens, at);
        }
        return value;
    }

    private static boolean atom(List<Object> tokens, int[] at) {
        Object token = at[0] < tokens.size() ? tokens.get(at[0]++) : ")";
        if (token instanceof Boolean b) {
            return b;
        }
        boolean value = "(".equals(token) ? or(tokens, at) : fail();
        if (at[0] >= tokens.size() || !")".equals(tokens.get(at[0]++))) {
            fail();
        }
        return value;
    }

    private static boolean fail() {
        throw new IllegalArgumentException("unbalanced brackets in filters");
    }

    private static boolean test(JSONObject row, JSONObject filter, Set<String> fields) {
        String field = filter.getString("fieldName");
        if (!fields.contains(field)) {
            throw new IllegalArgumentException("unknown field: " + field);
        }
        Object raw = row.get(field);
        String value = raw == null ? null : String.valueOf(raw);
        Object operand = filter.get("value");
        String text = operand == null ? "" : String.valueOf(operand);
        String type = String.valueOf(filter.getString("compareType"));
        return switch (type) {
            case "EQUAL" -> same(value, text);
            case "NOT_EQUAL" -> !same(value, text);
            case "GREATER" -> value != null && compare(value, text) > 0;
            case "GREATER_EQUAL" -> value != null && compare(value, text) >= 0;
            case "LESS" -> value != null && compare(value, text) < 0;
            case "LESS_EQUAL" -> value != null && compare(value, text) <= 0;
            case "INCLUDE" -> value != null && value.contains(text);
            case "NOT_INCLUDE" -> value == null || !value.contains(text);
            case "START_WITH" -> value != null && value.startsWith(text);
            case "END_WITH" -> value != null && value.endsWith(text);
            case "NULL" -> value == null || value.isEmpty();
            case "NOT_NULL" -> value != null && !value.isEmpty();
            case "IN" -> list(operand).stream().anyMatch(v -> same(value, v));
            case "NOT_IN" -> list(operand).stream().noneMatch(v -> same(value, v));
            default -> throw new IllegalArgumentException("unknown compareType: " + type);
        };
    }

    /** An IN operand: a JSON array, or its text ("[1, 2]", "[\"a\",\"b\"]", "[a, b]"). */
    private static List<String> list(Object operand) {
        List<String> values = new ArrayList<>();
        if (operand instanceof Collection<?> c) {
            c.forEach(v -> values.add(String.valueOf(v)));
        } else if (operand != null) {
            for (String v : String.valueOf(operand).replaceAll("^\\s*\\[|]\\s*$", "").split(",")) {
                values.add(v.trim().replaceAll("^\"|\"$", ""));
            }
        }
        return values;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null || b.isEmpty() : a.equals(b) || numbers(a, b) && compare(a, b) == 0;
    }

    private static int compare(String a, String b) {
        return numbers(a, b) ? new BigDecimal(a).compareTo(new BigDecimal(b)) : a.compareTo(b);
    }

    private static boolean numbers(String a, String b) {
        return a.matches("-?\\d+(\\.\\d+)?") && b.matches("-?\\d+(\\.\\d+)?");
    }

    // ---------------------------------------------------------------------------- plumbing

    private static boolean registered(String appId, String secret) {
        return secret != null && secret.equals(APPS.get(String.valueOf(appId)));
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static JSONObject success(Object data) {
        return new JSONObject(true).fluentPut("status", true).fluentPut("errorCode", "0").fluentPut("data", data);
    }

    private static JSONObject failure(String code, String message) {
        return new JSONObject(true).fluentPut("status", false).fluentPut("errorCode", code).fluentPut("message", message);
    }

    private static JSONObject form(String text) {
        JSONObject form = new JSONObject(new LinkedHashMap<>());
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
