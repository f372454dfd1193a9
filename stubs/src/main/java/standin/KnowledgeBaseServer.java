// Stand-in for the knowledge-base servers (outside servers): Dify's dataset API, the 8D proxy service, Bailian's index API and an MCP server, over one in-memory store.
package standin;

import static standin.HostServer.send;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import kd.bos.form.control.UrlUtil;

/**
 * Mounted under /kb: /kb/dify/v1/datasets/..., /kb/proxy/.../kb/{rag-query|getDocumentSegments|listDocuments|stats},
 * /kb/bailian/{workspace}/index/{retrieve|list_chunks} and /kb/mcp (JSON-RPC). Datasets hold documents, a document
 * holds segments (its blank-line separated paragraphs); every dataset id exists (empty until documents are added).
 * A segment's score is the share of the query's terms (words; Chinese: character bigrams) found in it, 0..1.
 * Dify checks the bearer key, Bailian the ACS3-HMAC-SHA256 signature; the MCP tool mcp_kb_retrieve_X searches dataset X,
 * the proxy searches every dataset.
 */
public final class KnowledgeBaseServer implements HttpHandler {

    /** The keys the settings hold (encrypted there): Dify's API key and Bailian's access key. */
    private static final String DIFY_API_KEY = "dify-standin-key";
    private static final String BAILIAN_AK_ID = "standin-ak";
    private static final String BAILIAN_AK_SECRET = "standin-ak-secret";

    private static final Map<String, Map<String, Doc>> DATASETS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    private record Doc(String id, String name, String batch, long createdAt, List<String> segments) {
    }

    private record Hit(Doc doc, int index, double score) {
        String content() {
            return doc.segments.get(index);
        }
    }

    public static synchronized void clear() {
        DATASETS.clear();
    }

    /** Adds a document to dataset; returns its id. */
    public static synchronized String add(String dataset, String name, String text) {
        List<String> segments = new ArrayList<>();
        // Segments are cut only at blank lines; any process_rule or chunk settings sent with a
        // create request are ignored, unlike Dify, which segments by those rules.
        for (String paragraph : text.split("\\n\\s*\\n")) {
            if (!paragraph.isBlank()) {
                segments.add(paragraph.trim());
            }
        }
        long id = IDS.incrementAndGet();
        Doc doc = new Doc("doc-" + id, name, "batch-" + id, System.currentTimeMillis() / 1000, segments);
        docs(dataset).put(doc.id, doc);
        return doc.id;
    }

    private static synchronized Map<String, Doc> docs(String dataset) {
        // Any dataset id is created here on first use, so an unknown id reads as an empty dataset,
        // whereas Dify answers a dataset it does not have with a not-found error.
        return DATASETS.computeIfAbsent(dataset, k -> new LinkedHashMap<>());
    }

    private static synchronized List<Doc> list(String dataset) {
        return new ArrayList<>(docs(dataset).values());
    }

    private static synchronized boolean remove(String dataset, String id) {
        return docs(dataset).remove(id) != null;
    }

    private static synchronized Doc doc(String dataset, String id) {
        return docs(dataset).get(id);
    }

    /** The best segments of dataset (null: every dataset) with a score above 0 and at least minScore. */
    private static synchronized List<Hit> search(String dataset, String query, int topK, double minScore) {
        Set<String> terms = terms(query);
        List<Hit> hits = new ArrayList<>();
        for (Map.Entry<String, Map<String, Doc>> set : DATASETS.entrySet()) {
            for (Doc doc : dataset == null || dataset.equals(set.getKey()) ? set.getValue().values() : List.<Doc>of()) {
                for (int i = 0; i < doc.segments.size(); i++) {
                    Set<String> found = terms(doc.segments.get(i));
                    found.retainAll(terms);
                    // The score is term overlap rather than the embedding or rerank similarity the
                    // real services compute; for example, query "alpha beta" gives terms {alpha,
                    // beta}, and a segment containing only "alpha" scores 1 / 2 = 0.5.
                    double score = terms.isEmpty() ? 0 : (double) found.size() / terms.size();
                    if (score > 0 && score >= minScore) {
                        hits.add(new Hit(doc, i, score));
                    }
                }
            }
        }
        hits.sort(Comparator.comparingDouble(Hit::score).reversed());
        return hits.subList(0, Math.min(topK, hits.size()));
    }

    /** Lower-case words and numbers, and the bigrams of Chinese text (a lone character by itself). */
    private static Set<String> terms(String text) {
        Set<String> terms = new HashSet<>();
        StringBuilder word = new StringBuilder();
        StringBuilder han = new StringBuilder();
        for (char c : ((text == null ? "" : text).toLowerCase() + " ").toCharArray()) {
            boolean isHan = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (!isHan && Character.isLetterOrDigit(c)) {
                word.append(c);
            } else if (word.length() > 0) {
                terms.add(word.toString());
                word.setLength(0);
            }
            if (isHan) {
                han.append(c);
            } else if (han.length() > 0) {
                for (int i = 0; i < Math.max(1, han.length() - 1); i++) {
                    terms.add(han.substring(i, Math.min(i + 2, han.length())));
                }
                han.setLength(0);
            }
        }
        return terms;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/kb/dify/v1/")) {
                dify(exchange, path.substring("/kb/dify/v1".length()).split("/"), body);
            } else if (path.startsWith("/kb/proxy/")) {
                send(exchange, 200, proxy(path.substring(path.lastIndexOf('/') + 1), JSON.parseObject(new String(body, StandardCharsets.UTF_8))));
            } else if (path.startsWith("/kb/bailian/")) {
                bailian(exchange, path, body);
            } else if (path.equals("/kb/mcp")) {
                send(exchange, 200, mcp(JSON.parseObject(new String(body, StandardCharsets.UTF_8))));
            } else {
                send(exchange, 404, new JSONObject().fluentPut("message", "not found"));
            }
        } catch (Exception e) {
            send(exchange, 500, new JSONObject().fluentPut("message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------------------------------ Dify

    /** parts: "", "datasets", {dataset}, ... */
    private void dify(HttpExchange exchange, String[] parts, byte[] body) throws IOException {
        if (!("Bearer " + DIFY_API_KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, new JSONObject().fluentPut("code", "unauthorized").fluentPut("status", 401));
            return;
        }
        String method = exchange.getRequestMethod();
        String dataset = parts.length > 2 && "datasets".equals(parts[1]) ? parts[2] : null;
        String op = (parts.length > 3 ? parts[3] : "") + (parts.length > 4 ? "/" + parts[4] : "") + (parts.length > 5 ? "/" + parts[5] : "");
        String uri = exchange.getRequestURI().toString();
        int page = Integer.parseInt(Objects.requireNonNullElse(UrlUtil.getParam(uri, "page"), "1"));
        int limit = Integer.parseInt(Objects.requireNonNullElse(UrlUtil.getParam(uri, "limit"), "20"));
        JSONObject result = null;
        if (dataset == null) {
            // not a dataset's route: 404 below
        } else if ("GET".equals(method) && op.isEmpty()) {
            List<Doc> docs = list(dataset);
            result = new JSONObject(true).fluentPut("id", dataset).fluentPut("name", dataset).fluentPut("app_count", 0)
                    .fluentPut("document_count", docs.size()).fluentPut("word_count", docs.stream().mapToInt(KnowledgeBaseServer::words).sum());
        } else if ("POST".equals(method) && "retrieve".equals(op)) {
            JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            JSONObject model = request.getJSONObject("retrieval_model");
            JSONArray records = new JSONArray();
            // Only top_k and the score threshold are read from retrieval_model; search_method and
            // reranking settings are ignored, and a request without retrieval_model fails here
            // with a 500, whereas Dify treats retrieval_model as optional.
            for (Hit hit : search(dataset, request.getString("query"), model.getIntValue("top_k"),
                    model.getBooleanValue("score_threshold_enabled") ? model.getDoubleValue("score_threshold") : 0)) {
                records.add(new JSONObject(true).fluentPut("segment", difySegment(hit.doc, hit.index).fluentPut("document",
                        new JSONObject(true).fluentPut("id", hit.doc.id).fluentPut("data_source_type", "upload_file").fluentPut("name", hit.doc.name)))
                        .fluentPut("score", hit.score));
            }
            result = new JSONObject(true).fluentPut("query", new JSONObject().fluentPut("content", request.getString("query"))).fluentPut("records", records);
        } else if ("POST".equals(method) && op.startsWith("document/create-by-")) {
            String name;
            String text;
            if (op.endsWith("text")) {
                JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                name = request.getString("name");
                text = request.getString("text");
            } else {
                Map<String, String[]> form = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                name = JSON.parseObject(form.get("data")[0]).getString("name");
                name = name == null ? form.get("file")[1] : name;
                text = form.get("file")[0];
            }
            Doc doc = doc(dataset, add(dataset, name, text));
            result = new JSONObject(true).fluentPut("document", difyDocument(doc)).fluentPut("batch", doc.batch);
        } else if ("GET".equals(method) && "documents".equals(op)) {
            String keyword = Objects.requireNonNullElse(UrlUtil.getParam(uri, "keyword"), "");
            List<Doc> docs = list(dataset).stream().filter(d -> d.name.contains(keyword)).toList();
            JSONArray data = new JSONArray();
            docs.stream().skip((long) (page - 1) * limit).limit(limit).forEach(d -> data.add(difyDocument(d)));
            result = page(data, docs.size(), page, limit);
        } else if ("DELETE".equals(method) && parts.length == 5 && remove(dataset, parts[4])) {
            result = new JSONObject().fluentPut("result", "success");
        } else if ("GET".equals(method) && op.endsWith("/segments") && doc(dataset, parts[4]) != null) {
            Doc doc = doc(dataset, parts[4]);
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * limit; i < Math.min(page * limit, doc.segments.size()); i++) {
                data.add(difySegment(doc, i));
            }
            result = page(data, doc.segments.size(), page, limit).fluentPut("doc_form", "text_model");
        } else if ("GET".equals(method) && op.endsWith("/indexing-status")) {
            JSONArray data = new JSONArray();
            list(dataset).stream().filter(d -> d.batch.equals(parts[4])).forEach(d -> data.add(new JSONObject(true)
                    .fluentPut("id", d.id).fluentPut("indexing_status", "completed")
                    .fluentPut("completed_segments", d.segments.size()).fluentPut("total_segments", d.segments.size())));
            result = data.isEmpty() ? null : new JSONObject().fluentPut("data", data);
        }
        if (result == null) {
            send(exchange, 404, new JSONObject().fluentPut("code", "not_found").fluentPut("status", 404));
        } else {
            send(exchange, 200, result);
        }
    }

    private static int words(Doc doc) {
        return doc.segments.stream().mapToInt(String::length).sum();
    }

    private static JSONObject difyDocument(Doc doc) {
        // Every document reports indexing_status "completed" at once, and the indexing-status
        // route below reports every segment done; Dify indexes asynchronously, so a new document
        // there first reports a waiting or indexing status.
        return new JSONObject(true).fluentPut("id", doc.id).fluentPut("data_source_type", "upload_file").fluentPut("name", doc.name)
                .fluentPut("created_from", "api").fluentPut("created_at", doc.createdAt).fluentPut("indexing_status", "completed")
                .fluentPut("enabled", true).fluentPut("word_count", words(doc)).fluentPut("hit_count", 0).fluentPut("doc_form", "text_model");
    }

    private static JSONObject difySegment(Doc doc, int index) {
        String content = doc.segments.get(index);
        return new JSONObject(true).fluentPut("id", doc.id + "-" + (index + 1)).fluentPut("position", index + 1)
                .fluentPut("document_id", doc.id).fluentPut("content", content).fluentPut("word_count", content.length())
                .fluentPut("keywords", new JSONArray());
    }

    private static JSONObject page(JSONArray data, int total, int page, int limit) {
        return new JSONObject(true).fluentPut("data", data).fluentPut("has_more", page * limit < total)
                .fluentPut("limit", limit).fluentPut("total", total).fluentPut("page", page);
    }

    /** Part name → {value as UTF-8 text, file name}. */
    private static Map<String, String[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, String[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String value = part.substring(head + 4).replaceFirst("\r\n$", "");
                parts.put(name.group(1), new String[]{new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), name.group(2)});
            }
        }
        return parts;
    }

    // ----------------------------------------------------------------------------------------- proxy

    private JSONObject proxy(String op, JSONObject request) {
        String dataset = request.getString("datasetId");
        Object data = null;
        if ("rag-query".equals(op)) {
            JSONArray hits = new JSONArray();
            for (Hit hit : search(null, request.getString("question"), 5, 0)) {
                hits.add(new JSONObject(true).fluentPut("id", hit.doc.id + "-" + (hit.index + 1)).fluentPut("title", hit.doc.name)
                        .fluentPut("content", hit.content()).fluentPut("score", hit.score).fluentPut("documentId", hit.doc.id)
                        .fluentPut("pageNumber", hit.index));
            }
            data = hits;
        } else if ("getDocumentSegments".equals(op) && doc(dataset, request.getString("documentId")) != null) {
            Doc doc = doc(dataset, request.getString("documentId"));
            JSONArray segments = new JSONArray();
            for (int i = 0; i < doc.segments.size(); i++) {
                segments.add(new JSONObject(true).fluentPut("segmentId", doc.id + "-" + (i + 1)).fluentPut("content", doc.segments.get(i))
                        .fluentPut("position", i + 1).fluentPut("documentName", doc.name));
            }
            data = segments;
        } else if ("listDocuments".equals(op)) {
            int page = request.getIntValue("page");
            int limit = request.getIntValue("limit");
            String keyword = request.getString("keyword") == null ? "" : request.getString("keyword");
            List<Doc> docs = list(dataset).stream().filter(d -> d.name.contains(keyword)).toList();
            JSONArray list = new JSONArray();
            docs.stream().skip((long) (page - 1) * limit).limit(limit).forEach(d -> list.add(new JSONObject(true).fluentPut("id", d.id).fluentPut("name", d.name)));
            data = new JSONObject(true).fluentPut("total", docs.size()).fluentPut("page", page).fluentPut("limit", limit).fluentPut("documents", list);
        } else if ("stats".equals(op)) {
            List<Doc> docs = list(dataset);
            data = new JSONObject(true).fluentPut("name", dataset).fluentPut("document_count", docs.size())
                    .fluentPut("word_count", docs.stream().mapToInt(KnowledgeBaseServer::words).sum());
        }
        return data == null ? new JSONObject(true).fluentPut("success", false).fluentPut("error", "not found: " + op)
                : new JSONObject(true).fluentPut("success", true).fluentPut("data", data);
    }

    // --------------------------------------------------------------------------------------- Bailian

    private void bailian(HttpExchange exchange, String path, byte[] body) throws Exception {
        String action = path.endsWith("/index/retrieve") ? "Retrieve" : path.endsWith("/index/list_chunks") ? "ListChunks" : null;
        if (action == null || !action.equals(exchange.getRequestHeaders().getFirst("x-acs-action")) || !signed(exchange, path, body)) {
            send(exchange, action == null ? 404 : 403, new JSONObject(true).fluentPut("Success", false).fluentPut("Code", "SignatureDoesNotMatch")
                    .fluentPut("Message", "the request is not signed with the access key, or not for " + action));
            return;
        }
        JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        String dataset = request.getString("IndexId");
        JSONArray nodes = new JSONArray();
        if ("Retrieve".equals(action)) {
            for (Hit hit : search(dataset, request.getString("Query"), request.getIntValue("RerankTopN"), request.getDoubleValue("RerankMinScore"))) {
                nodes.add(new JSONObject(true).fluentPut("Score", hit.score).fluentPut("Text", hit.content()).fluentPut("Metadata", new JSONObject(true)
                        .fluentPut("doc_id", hit.doc.id).fluentPut("doc_name", hit.doc.name).fluentPut("page_number", List.of(hit.index))));
            }
        } else if (doc(dataset, request.getString("FileId")) != null) {
            Doc doc = doc(dataset, request.getString("FileId"));
            int size = request.getIntValue("PageSize");
            for (int i = (request.getIntValue("PageNumber") - 1) * size; i < Math.min(request.getIntValue("PageNumber") * size, doc.segments.size()); i++) {
                nodes.add(new JSONObject(true).fluentPut("Text", doc.segments.get(i)).fluentPut("Position", i + 1)
                        .fluentPut("Metadata", new JSONObject(true).fluentPut("doc_id", doc.id).fluentPut("doc_name", doc.name)));
            }
        }
        send(exchange, 200, new JSONObject(true).fluentPut("Success", true).fluentPut("Code", "Success")
                .fluentPut("Data", new JSONObject(true).fluentPut("Nodes", nodes)).fluentPut("RequestId", "req-" + IDS.incrementAndGet()));
    }

    /** ACS3-HMAC-SHA256 over the signed headers (the host without its port, as the client signs it), the path and the body's hash. */
    private static boolean signed(HttpExchange exchange, String path, byte[] body) throws GeneralSecurityException {
        Matcher auth = Pattern.compile("ACS3-HMAC-SHA256 Credential=([^,]*),SignedHeaders=([^,]*),Signature=(\\w+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (!auth.matches() || !BAILIAN_AK_ID.equals(auth.group(1)) || !sha256(body).equals(exchange.getRequestHeaders().getFirst("x-acs-content-sha256"))) {
            return false;
        }
        Map<String, String> headers = new TreeMap<>();
        for (String name : auth.group(2).split(";")) {
            String value = String.valueOf(exchange.getRequestHeaders().getFirst(name));
            headers.put(name, "host".equals(name) ? value.replaceFirst(":\\d+$", "") : value);
        }
        // The canonical query string is always left empty here, so query parameters are not
        // covered by the check, whereas ACS3-HMAC-SHA256 includes the canonical query string in
        // what is signed.
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n').append(path).append("\n\n");
        headers.forEach((name, value) -> canonical.append(name).append(':').append(value).append('\n'));
        // Neither x-acs-date nor x-acs-signature-nonce is checked for freshness or reuse, so a
        // replayed signed request is accepted; Alibaba Cloud rejects stale timestamps and repeated
        // nonces.
        canonical.append('\n').append(auth.group(2)).append('\n').append(sha256(body));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(BAILIAN_AK_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String toSign = "ACS3-HMAC-SHA256\n" + sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))).equals(auth.group(3));
    }

    private static String sha256(byte[] data) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    // ------------------------------------------------------------------------------------------- MCP

    private JSONObject mcp(JSONObject request) {
        JSONObject response = new JSONObject(true).fluentPut("jsonrpc", "2.0").fluentPut("id", request.get("id"));
        JSONObject params = request.getJSONObject("params");
        String tool = params == null ? null : params.getString("name");
        if ("initialize".equals(request.getString("method"))) {
            return response.fluentPut("result", new JSONObject(true).fluentPut("protocolVersion", params.getString("protocolVersion"))
                    .fluentPut("capabilities", new JSONObject().fluentPut("tools", new JSONObject()))
                    .fluentPut("serverInfo", new JSONObject(true).fluentPut("name", "kb-standin").fluentPut("version", "1.0")));
        }
        // Anything but initialize and tools/call gets an error object, including tools/list, which
        // an MCP server answers with its tool definitions, and notifications, which under JSON-RPC
        // get no reply at all.
        if (!"tools/call".equals(request.getString("method")) || tool == null || !tool.startsWith("mcp_kb_retrieve_")) {
            return response.fluentPut("error", new JSONObject(true).fluentPut("code", tool == null ? -32601 : -32602).fluentPut("message", "unknown method or tool"));
        }
        JSONObject arguments = params.getJSONObject("arguments");
        JSONArray results = new JSONArray();
        for (Hit hit : search(tool.substring("mcp_kb_retrieve_".length()), arguments.getString("query"), arguments.getIntValue("top_k"), 0)) {
            results.add(new JSONObject(true).fluentPut("title", hit.doc.name).fluentPut("content", hit.content())
                    .fluentPut("score", hit.score).fluentPut("documentId", hit.doc.id));
        }
        JSONObject text = new JSONObject(true).fluentPut("type", "text").fluentPut("text", results.toJSONString());
        return response.fluentPut("result", new JSONObject(true).fluentPut("content", List.of(text)).fluentPut("isError", false));
    }
}
