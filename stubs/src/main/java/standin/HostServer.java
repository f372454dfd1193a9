// Stand-in for the host program's part: loads the presets into the record store, creates the SQL schema, sets the request context, and serves the plug-in on 127.0.0.1.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;
import kd.qmc.pqt.new8d.New8dEndpoint;

public final class HostServer {

    /** Entities whose records ship as presets in src/main/resources/preset/{entity}.json. */
    private static final List<String> PRESETS = List.of("pqt_8d_param", "pqt_8d_aiskill", "pqt_eightddatasource",
            "pqt_initteam", "pqt_eightdarg", "pqt_pptconfig", "pqt_prompt");

    /** The context path of the download URLs (UrlService's context URL is http://127.0.0.1:port/ierp). */
    private static final String CONTEXT = "/ierp";

    private static HttpServer server;

    private HostServer() {
    }

    /** Puts the host in its starting state: a fresh store with the presets, the SQL schema, and a request context. */
    public static void prepare() {
        DataStore.clear();
        System.getProperties().putIfAbsent("pqt.encrypt.key", "standin-pqt-encrypt-key"); // the key of the presets' cipher texts (EncryptUtils)
        // the presets' URLs name 127.0.0.1:8080; once serving, they name this server's port
        String address = "127.0.0.1:" + (server == null ? 8080 : server.getAddress().getPort());
        for (String entity : PRESETS) {
            DataStore.load(entity, JSON.parseArray(resource("preset/" + entity + ".json").replace("127.0.0.1:8080", address)));
        }
        try (Connection connection = DriverManager.getConnection(DB.url(DBRoute.of("qmc")));
             Statement statement = connection.createStatement()) {
            statement.execute(resource("schema/qmc.sql"));
        } catch (SQLException e) {
            throw new IllegalStateException("schema/qmc.sql", e);
        }
        // the stand-in's default context: user 1 "admin", org 100000, tenant "tenant"
        RequestContext.set(new RequestContext());
    }

    /**
     * Serves on -Dport (default 8080), then prepare() and -Ddata's JSON files, each a JSON array: t_dw_{table}.json
     * becomes that table of the data warehouse, any other the records of the entity named by the file (a record
     * whose number is a preset record's replaces it).
     */
    public static void main(String[] args) throws IOException {
        int port = start(Integer.getInteger("port", 8080));
        prepare();
        String data = System.getProperty("data");
        if (data != null) {
            JSONObject tables = new JSONObject();
            try (Stream<Path> files = Files.list(Path.of(data))) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                    String entity = file.getFileName().toString().replaceFirst("\\.json$", "");
                    JSONArray records = JSON.parseArray(Files.readString(file));
                    if (entity.startsWith("t_dw_")) {
                        tables.put(entity, records);
                        System.out.println("loaded " + records.size() + " rows of table " + entity);
                        continue;
                    }
                    for (Object record : records) {
                        if (record instanceof JSONObject json && json.get("number") != null) {
                            DataStore.delete(entity, new QFilter[]{new QFilter("number", "=", json.get("number"))});
                        }
                    }
                    int count = DataStore.load(entity, records);
                    System.out.println("loaded " + count + " " + entity);
                }
            }
            DataWarehouseServer.load(tables);
        }
        System.out.println("serving on http://127.0.0.1:" + port);
    }

    /**
     * Serves on 127.0.0.1:port (0: a free port) once per process and points the context URL at it; returns the port.
     * Routes: POST /event, POST /chat (server-sent events), POST /action, the LLM stand-in under /llm, the knowledge bases under /kb, the data warehouse under /dw, the user centre under /uc, and under /ierp the attachment and temp-file downloads, the temp-file upload and the report templates.
     */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // the plug-in calls back into this server (templates, stored files) while a request is served
            server.setExecutor(Executors.newCachedThreadPool());
            System.setProperty("bos.contextUrl", "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT);
            mount("/event", json(body -> new New8dEndpoint().event(body)));
            mount("/chat", HostServer::chat);
            mount("/action", json(HostServer::action));
            mount("/llm", new LlmServer());
            mount("/kb", new KnowledgeBaseServer()); // the knowledge bases: /kb/dify/v1, /kb/proxy, /kb/bailian, /kb/mcp
            mount("/dw", new DataWarehouseServer()); // the data warehouse: the K_AGENT row's url and the user centre's current product
            mount("/uc", new UserCenterServer()); // the IGA user centre, named by tenant property bos_svc_iga_config_info
            SystemPropertyUtils.setPropty("bos_svc_iga_config_info", "http://127.0.0.1:" + server.getAddress().getPort() + "/uc/");
            mount(CONTEXT + "/attachment/download.do", bytes(uri -> FileServiceFactory.getAttachmentFileService().getInputStream(uri)));
            mount(CONTEXT + "/tempfile/download.do", bytes(uri -> CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(uri)));
            mount(CONTEXT + "/tempfile/upload.do", HostServer::upload);
            mount(CONTEXT + "/kingdee/qmc/pqt_ai_8d/assets/", bytes(uri -> HostServer.class.getClassLoader()
                    .getResourceAsStream("assets/" + uri.substring(uri.lastIndexOf('/') + 1).replaceFirst("\\?.*", ""))));
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** Serves handler under prefix (an outside server's stand-in); start() must have run. */
    public static void mount(String prefix, HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    /** {"class": IGPTAction class, "script": ..., "params": {...}}: the action made by class name, as the flow engine does. */
    private static Object action(JSONObject body) throws Exception {
        IGPTAction action = (IGPTAction) Class.forName(body.getString("class")).getDeclaredConstructor().newInstance();
        JSONObject params = body.getJSONObject("params");
        Map<String, String> input = new HashMap<>();
        if (params != null) {
            params.keySet().forEach(key -> input.put(key, params.getString(key)));
        }
        return action.invokeAction(body.getString("script"), input);
    }

    /** POST ?fileName=...: the body's bytes kept as a temp file, as the front end uploads a file; answers {"url": tempFileUrl}. */
    private static void upload(HttpExchange exchange) throws IOException {
        String name = UrlUtil.getParam(exchange.getRequestURI().toString(), "fileName");
        byte[] content = exchange.getRequestBody().readAllBytes();
        if (name == null || name.isEmpty()) {
            send(exchange, 400, Map.of("error", "fileName is required"));
            return;
        }
        send(exchange, 200, Map.of("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, content)));
    }

    /** New8dEndpoint.chat's iterator as server-sent events, each item flushed as it comes, until the iterator ends. */
    private static void chat(HttpExchange exchange) throws IOException {
        BlockingIterator<String> events = new New8dEndpoint().chat(body(exchange));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (events.hasNext()) {
                out.write(("data: " + events.next() + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    private interface JsonCall {
        Object call(JSONObject body) throws Exception;
    }

    private interface ByteSource {
        InputStream open(String uri) throws Exception;
    }

    /** A JSON object (POST), answered with JSON (500 and {"error": ...} on a failure). */
    private static HttpHandler json(JsonCall call) {
        return exchange -> {
            int status = 200;
            Object result;
            try {
                result = call.call(body(exchange));
            } catch (Exception e) {
                status = 500;
                result = Map.of("error", String.valueOf(e));
            }
            send(exchange, status, result);
        };
    }

    /** GET of stored bytes found from the request URI (404 when there are none). */
    private static HttpHandler bytes(ByteSource source) {
        return exchange -> {
            byte[] content = null;
            try (InputStream in = source.open(exchange.getRequestURI().toString())) {
                content = in == null ? null : in.readAllBytes();
            } catch (Exception e) {
                // not found
            }
            send(exchange, content == null ? 404 : 200, "application/octet-stream", content == null ? new byte[0] : content);
        };
    }

    /** The request body as a JSON object ({} when blank). */
    static JSONObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : JSON.parseObject(text);
    }

    /** Answers with json serialized as JSON. */
    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String resource(String name) {
        try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
