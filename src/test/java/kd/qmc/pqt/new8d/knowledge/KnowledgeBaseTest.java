/*
 * Tests the knowledge-base service, its endpoint events, its search tools and the graph nodes that
 * use it, all against a local knowledge-base server. They cover create, list, query, count and
 * delete events; one query run through each configured provider; tools that return data only in a
 * Pro session; GetRagAction posted to the host's /action route; and the case search, selection,
 * structuring and reference nodes run in order over one shared state map. The host server starts
 * once, each test re-prepares it and empties the knowledge base, and MaasContext is cleared after
 * each test. The helper event unwraps the first action of an endpoint result. The helper run
 * merges a node's output into the state, so later nodes see what earlier ones wrote.
 */
package kd.qmc.pqt.new8d.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.graph.OverAllState;
import kd.qmc.pqt.core.action.GetRagAction;
import kd.qmc.pqt.new8d.New8dEndpoint;
import kd.qmc.pqt.new8d.config.MaasContext;
import kd.qmc.pqt.new8d.graph.node.AbstractTemplateNode;
import kd.qmc.pqt.new8d.graph.node.FetchDocumentSegmentsNode;
import kd.qmc.pqt.new8d.graph.node.KbCaseCheckCacheNode;
import kd.qmc.pqt.new8d.graph.node.KbCaseQueryNode;
import kd.qmc.pqt.new8d.graph.node.KnowledgePreSelectNode;
import kd.qmc.pqt.new8d.graph.node.KnowledgeSelectionParseNode;
import kd.qmc.pqt.new8d.graph.node.ParallelStructuringNode;
import kd.qmc.pqt.new8d.knowledge.method.MethodRegistry;
import kd.qmc.pqt.new8d.knowledge.model.AnalysisMethod;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryResult;
import kd.qmc.pqt.new8d.tool.KnowledgeBaseTools;
import kd.qmc.pqt.new8d.tool.McpKnowledgeBaseTools;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;
import standin.DataStore;
import standin.HostServer;
import standin.KnowledgeBaseServer;

/**
 * The knowledge bases against standin.KnowledgeBaseServer (jobs.md B15/F1, H9–H12, the D6 tools, A11), and the
 * Pro-licence branches' nodes (C1 D0 case search/selection/structuring, D4 case reference), with the licence type
 * given as the start gives it after its check.
 */
class KnowledgeBaseTest {

    /**
     * Four paragraphs split by blank lines; the tests count on this giving four segments and on
     * the third paragraph being the top match for QUESTION.
     */
    private static final String CASE = "A产品焊点虚焊8D报告\n\n问题描述：客户反馈A产品焊点虚焊，共50件。\n\n"
            + "根本原因：回流焊温度曲线设置偏低，焊点虚焊。\n\n纠正措施：调整回流焊温度曲线并首件确认。";
    private static final String QUESTION = "焊点虚焊的原因";

    /**
     * Port of the host server, used to build the proxy URL and the /action URL.
     */
    private static int port;

    @BeforeAll
    static void serve() throws Exception {
        port = HostServer.start(0);
    }

    @BeforeEach
    void setUp() {
        HostServer.prepare();
        // Empties the knowledge-base server so document counts and top hits depend only on what
        // the current test adds.
        KnowledgeBaseServer.clear();
    }

    @AfterEach
    void clearContext() {
        MaasContext.clear();
    }

    /** The result's data; the result type is the action's. */
    private static JSONObject event(String action, JSONObject data) {
        Map<String, Object> result = new New8dEndpoint().event(new JSONObject().fluentPut("action", action).fluentPut("data", data));
        JSONObject act = JSON.parseObject(JSON.toJSONString(result)).getJSONArray("actionList").getJSONObject(0);
        // Every event is expected to answer with an action of the same type it was sent; the inner
        // data is returned for further checks.
        assertEquals(action, act.getString("type"));
        return act.getJSONObject("data");
    }

    private static Map<String, Object> run(AbstractTemplateNode node, Map<String, Object> state) throws Exception {
        // apply returns only the keys the node writes; putAll merges them into the mutable state
        // so later nodes read them, and returning the state lets a caller read a route key inline.
        state.putAll(node.apply(new OverAllState(state)));
        return state;
    }

    @Test
    void knowledgeEventsManageTheDifyDataset() {
        // A successful create returns the document id and a batchId; the batchId is what the
        // indexing-status event takes.
        JSONObject created = event("knowledge_create_by_text", new JSONObject().fluentPut("name", "焊点虚焊案例").fluentPut("text", CASE));
        assertTrue(created.getBooleanValue("success"), created.toJSONString());
        String docId = created.getJSONObject("data").getString("id");
        JSONObject status = event("knowledge_indexing_status", new JSONObject().fluentPut("batchId", created.getJSONObject("data").getString("batchId")));
        // Indexing is reported as completed right away, so no polling is needed.
        assertEquals("completed", status.getJSONObject("data").getString("indexingStatus"));

        // The file goes in as a data URL holding base64 of UTF-8 text, the form the create-by-file
        // event takes.
        String file = "data:text/plain;base64," + Base64.getEncoder().encodeToString("密封圈漏油\n\n原因：密封圈老化".getBytes(StandardCharsets.UTF_8));
        JSONObject uploaded = event("knowledge_create_by_file", new JSONObject().fluentPut("fileName", "seal.txt").fluentPut("fileBase64", file));
        assertEquals("seal.txt", uploaded.getJSONObject("data").getString("name"));

        // The keyword occurs only in the first document's name, not in "seal.txt", so the listing
        // total is 1.
        JSONObject page = event("knowledge_list_documents", new JSONObject().fluentPut("keyword", "案例")).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        assertEquals(docId, page.getJSONArray("documents").getJSONObject(0).getString("id"));

        // With topK 2 the top record must be a segment of the text document, and it must begin
        // with CASE's third paragraph.
        JSONObject top = event("knowledge_query", new JSONObject().fluentPut("question", QUESTION).fluentPut("topK", 2))
                .getJSONObject("data").getJSONArray("records").getJSONObject(0);
        assertEquals(docId, top.getString("documentId"));
        assertTrue(top.getString("content").startsWith("根本原因"));
        // Both the text and the file document are counted.
        assertEquals(2, event("knowledge_stats", new JSONObject()).getJSONObject("data").getIntValue("documentCount"));

        assertTrue(event("knowledge_delete_document", new JSONObject().fluentPut("documentId", docId)).getBooleanValue("success"));
        assertEquals(1, event("knowledge_stats", new JSONObject()).getJSONObject("data").getIntValue("documentCount"));

        // A create-by-text without text is refused, and the error message names the missing field.
        JSONObject refused = event("knowledge_create_by_text", new JSONObject().fluentPut("name", "空文档"));
        assertFalse(refused.getBooleanValue("success"));
        assertTrue(refused.getString("errorMessage").contains("text"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"dify", "proxy", "bailian"})
    void queryAndSegmentsGoThroughEachProvider(String provider) {
        // The same document and dataset are used for every provider, so the asserted id, content,
        // score and segment count are the same for all three.
        String docId = KnowledgeBaseServer.add("8d_cases", "焊点虚焊案例", CASE);
        // The provider is chosen through this parameter row, so each run sends the same request
        // through a different client.
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'EIGHTD_KNOWLEDGE_PROVIDER',value:'" + provider + "'}]"));
        KnowledgeQueryRequest request = new KnowledgeQueryRequest();
        request.setDatasetId("8d_cases");
        request.setQuestion(QUESTION);
        request.setTopK(3);
        KnowledgeQueryResult.Record top = KnowledgeBaseService.getInstance().query(request).getRecords().get(0);
        assertEquals(docId, top.getDocumentId());
        assertTrue(top.getContent().startsWith("根本原因"));
        // The score is a double, so it is compared with a tolerance rather than exactly.
        assertEquals(4 / 6.0, top.getScore(), 1e-9);
        // One segment for each blank-line-separated paragraph of CASE.
        assertEquals(4, KnowledgeBaseService.getInstance().getDocumentSegments("8d_cases", docId).size());
        // Bailian has no document listing
        assertEquals("bailian".equals(provider) ? 0 : 1, KnowledgeBaseService.getInstance().listDocuments("8d_cases", 1, 10, null).getDocuments().size());
    }

    @Test
    void searchToolsAnswerOnlyAProSession() {
        String docId = KnowledgeBaseServer.add("8d_cases", "焊点虚焊案例", CASE);
        // KnowledgeBaseTools is expected to expose its search as its first callback; the MCP tool
        // is picked by name, and get throws if no tool has that name.
        ToolCallback knowledge = ToolCallbacks.from(new KnowledgeBaseTools()).get(0);
        ToolCallback cases = ToolCallbacks.from(new McpKnowledgeBaseTools()).stream()
                .filter(tool -> "search_8d_cases".equals(tool.name())).findFirst().get();
        String arguments = new JSONObject().fluentPut("query", QUESTION).fluentPut("topK", 2).toJSONString();

        // A session with the non-Pro licence type: both tools answer, but with no data.
        MaasContext.set("8D_L", MaasContext.generateSceneSessionId());
        MaasContext.setLicenseType("8D_L");
        // Calls the tool with the JSON arguments and no tool context.
        assertNull(JSON.parseObject(knowledge.call(arguments, null)).get("data"));
        assertNull(JSON.parseObject(cases.call(arguments, null)).get("data"));

        // as the start sets it behind its licence check
        MaasContext.setLicenseType("8D_L_PRO");
        // For a Pro session, data holds the found records as a JSON string, so it is parsed a
        // second time.
        JSONArray found = JSON.parseArray(JSON.parseObject(knowledge.call(arguments, null)).getString("data"));
        assertTrue(found.getJSONObject(0).getString("content").startsWith("根本原因"));
        JSONArray mcp = JSON.parseArray(JSON.parseObject(cases.call(arguments, null)).getString("data"));
        // topK 2 yields two segments, and the first belongs to the only document added.
        assertEquals(2, mcp.size());
        assertEquals(docId, mcp.getJSONObject(0).getString("documentId"));
    }

    @Test
    void getRagActionAsksTheProxyThroughAction() throws Exception {
        KnowledgeBaseServer.add("8d_cases", "焊点虚焊案例", CASE);
        // The URL points at the knowledge-base proxy route on the local host, which the action
        // calls for the question.
        JSONObject params = new JSONObject().fluentPut("question", QUESTION)
                .fluentPut("url", "http://127.0.0.1:" + port + "/kb/proxy/kwc/v1/kd/pqt/eightd/kb/rag-query");
        // The /action route takes the action's class name, a script name and its params as one
        // JSON body.
        String body = new JSONObject().fluentPut("class", GetRagAction.class.getName()).fluentPut("script", "rag").fluentPut("params", params).toJSONString();
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/action"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        // The reply's data field is itself a JSON string and is parsed again.
        JSONObject data = JSON.parseObject(JSON.parseObject(response.body()).getString("data"));
        assertTrue(data.getBooleanValue("success"));
        assertEquals("焊点虚焊案例", data.getJSONArray("data").getJSONObject(0).getString("title"));
    }

    @Test
    void proSessionFindsSelectsStructuresAndReferencesACase() throws Exception {
        String docId = KnowledgeBaseServer.add("8d_cases", "焊点虚焊案例", CASE);
        // the LLM stand-in answers with the user prompt, here the case's segments
        DataStore.load("pqt_prompt", JSON.parseArray("[{number:'KB_D4_STRUCTURING',version:99,enable:'1',"
                + "system_prompt_tag:'提取D4根本原因',user_prompt_tag:'{{segments}}'}]"));
        // A HashMap because run writes node outputs into it; Map.of alone is immutable.
        Map<String, Object> state = new HashMap<>(Map.of("license_type", "8D_L_PRO", "human_feedback", QUESTION));

        // For a Pro licence, pre-selection routes to "has_cases" and stores the shown cases as a
        // JSON string.
        run(KnowledgePreSelectNode.create("d0_kb_query", "d0_kb_query_result"), state);
        assertEquals("has_cases", state.get("d0_kb_query_result"));
        JSONObject shown = JSON.parseArray((String) state.get("d0_kb_cases_json")).getJSONObject(0);
        assertEquals("焊点虚焊案例", shown.getString("title"));
        // The header content joins the leading paragraphs with a single newline where CASE has a
        // blank line.
        assertTrue(shown.getString("headerContent").startsWith("A产品焊点虚焊8D报告\n问题描述"), shown.getString("headerContent"));

        // Only one case is shown, and index 1 selects it, so selectedIndices count from 1.
        state.put("d0_kb_selection_intent_json", "{\"action\":\"select\",\"selectedIndices\":[1]}");
        run(KnowledgeSelectionParseNode.create("d0_kb_parse"), state);
        assertEquals(List.of(docId), JSON.parseArray((String) state.get("selected_knowledge_case_ids"), String.class));
        assertEquals("cache_miss", run(KbCaseCheckCacheNode.create("d0_kb_case_check_cache", "route"), state).get("route"));
        run(FetchDocumentSegmentsNode.create("d0_fetch_document_segments"), state);
        // The fetched segments, joined again, give back CASE unchanged.
        assertEquals(CASE, state.get("d0_document_segments"));
        run(ParallelStructuringNode.create("d0_parallel_structuring"), state);
        // The prompt's user part is just the segments and the LLM echoes it, so the D4 root cause
        // equals CASE.
        assertEquals(CASE, JSON.parseObject((String) state.get("d0_structured_case_data")).getString("d4RootCause"));
        assertEquals("cache_hit", run(KbCaseCheckCacheNode.create("d0_kb_case_check_cache", "route"), state).get("route"));

        BlockingIterator<String> pushed = new BlockingIterator<>();
        // The pusher is registered under the same session and thread ids the SseMessagePusher
        // uses, so messages from the node land in pushed.
        MessagePusherFactory.register("s-kb", "t-kb", pushed);
        state.put("messagePusher", new SseMessagePusher("s-kb", "t-kb", "8d-analysis"));
        // The D4 reference is read from the structured data cached above and equals CASE.
        run(KbCaseQueryNode.create("d4_kb_query", "D4", "d4_kb_case_reference"), state);
        assertEquals(CASE, state.get("d4_kb_case_reference"));
        MessagePusherFactory.remove("s-kb", "t-kb");
    }

    @Test
    void aMethodSavedAgainWithoutAStatusStaysEnabled() {
        // First save with a status; the second save carries only the id and a description.
        AnalysisMethod method = new AnalysisMethod();
        method.setName("5Why");
        method.setStatus("C");
        MethodRegistry.getInstance().save(method);
        AnalysisMethod change = new AnalysisMethod();
        change.setId(method.getId());
        change.setDescription("连续追问为什么");
        MethodRegistry.getInstance().save(change);
        // The method must still be among the enabled ones, so the second save must not have
        // cleared the stored status.
        assertTrue(MethodRegistry.getInstance().findEnabledMethods().stream().anyMatch(m -> method.getId().equals(m.getId())));
    }

    @Test
    void nonProSessionSkipsTheKnowledgeBase() throws Exception {
        KnowledgeBaseServer.add("8d_cases", "焊点虚焊案例", CASE);
        // A structured record for doc-1 exists and doc-1 is already selected, so only the non-Pro
        // licence type can keep the reference empty.
        DataStore.load("pqt_kb_case_str", JSON.parseArray("[{pqt_kb_doc:'doc-1',pqt_d4_root_tag:'回流焊温度偏低'}]"));
        Map<String, Object> state = new HashMap<>(Map.of("license_type", "8D_L", "human_feedback", QUESTION,
                "selected_knowledge_case_ids", "[\"doc-1\"]"));

        // Without Pro, pre-selection reports "no_cases" and writes no case list.
        assertEquals("no_cases", run(KnowledgePreSelectNode.create("d0_kb_query", "d0_kb_query_result"), state).get("d0_kb_query_result"));
        assertFalse(state.containsKey("d0_kb_cases_json"));
        BlockingIterator<String> pushed = new BlockingIterator<>();
        MessagePusherFactory.register("s-kb", "t-kb", pushed);
        state.put("messagePusher", new SseMessagePusher("s-kb", "t-kb", "8d-analysis"));
        run(KbCaseQueryNode.create("d4_kb_query", "D4", "d4_kb_case_reference"), state);
        MessagePusherFactory.remove("s-kb", "t-kb");
        // The iterator is closed after the node has run and before the drain below reads what was
        // pushed.
        pushed.close();
        // The skipped reference is an empty string, not a missing key.
        assertEquals("", state.get("d4_kb_case_reference"));
        List<String> messages = new ArrayList<>();
        pushed.forEachRemaining(messages::add);
        // The node pushes a notice to the user instead of a reference.
        assertTrue(messages.stream().anyMatch(m -> m.contains("当前许可不支持知识库案例查询")), messages.toString());
    }
}
