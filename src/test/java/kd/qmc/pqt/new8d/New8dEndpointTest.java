/*
 * Calls New8dEndpoint.event with an {action, data} JSON built from text and reads the first entry
 * of the result's actionList, checking one front-end action per test. The chat action is driven
 * directly and its SSE strings are drained into a list. GenerateReportAction is posted as JSON to
 * HostServer's /action. The server starts once and its port builds the temp-file upload and
 * /action URLs. Before each test the host is prepared and two sessions are loaded, 1001 with an
 * encrypted key and 1002 without one. Files the endpoint hands back are downloaded over HTTP with
 * status 200 required.
 */
package kd.qmc.pqt.new8d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.xslf.extractor.XSLFExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.qmc.pqt.core.service.FileService;
import kd.qmc.pqt.new8d.utils.EncryptUtils;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;
import standin.DataStore;
import standin.HostServer;

/** The front-end events (jobs.md B1–B14) and the chat's licence refusal through New8dEndpoint, and GenerateReportAction through HostServer's /action. */
class New8dEndpointTest {

    /**
     * One client is shared by every download, temp-file upload and /action post.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set once by serve and read when building local URLs.
     */
    private static int port;

    @BeforeAll
    static void serve() throws Exception {
        // start returns the port it serves on; it is kept for the URL builders.
        port = HostServer.start(0);
    }

    @BeforeEach
    void setUp() {
        HostServer.prepare();
        // Only 1001's name contains the search key used by listHistorys, and only 1001 carries a
        // key. It is stored encrypted through EncryptUtils, so the plaintext must not leak back
        // out.
        DataStore.load("pqt_new8d_session", JSON.parseArray("[{id:1001,chatsessionid:'s-1001',name:'泵体漏油',creator:1,"
                + "maas_api_key:'" + EncryptUtils.encrypt("sk-secret-key") + "'},{id:1002,chatsessionid:'s-1002',name:'电机异响',creator:1}]"));
    }

    /** The result's action: {type, data}. */
    private static JSONObject event(String action, String data) {
        // The action and data are spliced into text that fastjson parses leniently, allowing
        // single quotes and unquoted keys. data must therefore be a JSON literal text. The result
        // map is serialized and reparsed so nested values can be read as JSONObject and JSONArray.
        Map<String, Object> result = new New8dEndpoint().event(JSON.parseObject("{action:'" + action + "',data:" + data + "}"));
        return JSON.parseObject(JSON.toJSONString(result)).getJSONArray("actionList").getJSONObject(0);
    }

    private static JSONObject data(String action, String data) {
        // The reply's type must echo the action sent; an error action fails here, which is why
        // tests expecting errors call event instead.
        JSONObject act = event(action, data);
        assertEquals(action, act.getString("type"));
        return act.getJSONObject("data");
    }

    private static JSONObject proxyUpload(String name, byte[] bytes) {
        // The data URL always says text/plain, whatever the name; fileSize is the byte count.
        String base64 = "data:text/plain;base64," + Base64.getEncoder().encodeToString(bytes);
        return data("proxyUploadFile", "{fileBase64:'" + base64 + "',fileName:'" + name + "',fileSize:" + bytes.length + "}");
    }

    private static byte[] get(String url) throws Exception {
        HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The URL is the assertion message, so a failed download names its file.
        assertEquals(200, response.statusCode(), url);
        return response.body();
    }

    private static long checkpoints() {
        // Counts checkpoints of every thread, with 0 when no row comes back; the chat test
        // compares the count before and after.
        return DB.query(DBRoute.of("qmc"), "SELECT COUNT(*) FROM T_NOVA_GRAPH_CHECKPOINT", null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void newChatGivesAnId() {
        // The id must be all digits.
        assertTrue(data("newChat", "{}").getString("id").matches("\\d+"));
    }

    @Test
    void listHistorysFiltersByNameAndHidesTheKey() {
        JSONObject data = data("listHistorys", "{searchKey:'泵'}");
        assertEquals(1, data.getIntValue("total"));
        assertEquals("s-1001", data.getJSONArray("list").getJSONObject(0).getString("chatSessionId"));
        // The whole serialized reply is searched, so the plaintext key may appear in no field.
        assertFalse(data.toJSONString().contains("sk-secret-key"));
    }

    @Test
    void getHistoryListsTheSessionsMessagesOrSaysItIsMissing() {
        DataStore.load("pqt_8dmessage_record", JSON.parseArray("[{sessionid:1001,chattraceid:'t1',type:1,content_tag:'你好',"
                + "targetarea:'left',enable:'1',modifytime:'2024-01-02 10:00:00'}]"));
        // Session 1001 is addressed by its numeric id.
        JSONArray messages = event("getHistory", "{sessionId:'1001'}").getJSONArray("data");
        assertEquals("t1", messages.getJSONObject(0).getString("chatTraceId"));

        // The chat session id is not accepted as sessionId; the reply keeps its type and names the
        // rejected value in data.error.
        JSONObject bad = event("getHistory", "{sessionId:'s-1001'}");
        assertEquals("getHistory", bad.getString("type"));
        assertTrue(bad.getJSONObject("data").getString("error").contains("s-1001"));
    }

    @Test
    void uploadAttachmentStoresTheTempFileAndBindsTheSession() throws Exception {
        // 12 bytes, which matches the fileSize sent below.
        byte[] bytes = "defect photo".getBytes(StandardCharsets.UTF_8);
        // the front end puts the file into the host's temp-file store first
        String tempUrl = tempFile("defect.png", bytes);
        JSONObject data = data("uploadAttachment", "{tempFileUrl:'" + tempUrl + "',fileName:'defect.png',fileSize:12,tempId:'t1',"
                + "metadata:{sessionId:'1001',intent:'report_only',dStep:'D3',subLocation:'D3-01'}}");
        assertTrue(data.getBooleanValue("success"), data.toJSONString());
        assertEquals("png", data.getString("fileType"));
        // The returned fileUrl must serve the uploaded bytes unchanged.
        assertArrayEquals(bytes, get(data.getString("fileUrl")));
        DynamicObject file = DataStore.find("pqt_new8d_file", data.getLong("fileId"));
        assertEquals("1001", file.getString("sessionid"));
        assertEquals("D3", file.getString("d_step"));
        // new content for the same file, its size not given: the stored size is kept and given
        byte[] label = "defect label photo".getBytes(StandardCharsets.UTF_8);
        JSONObject replaced = data("uploadAttachment", "{tempFileUrl:'" + tempFile("label.png", label) + "',fileName:'label.png',"
                + "existingFileId:'" + data.getLong("fileId") + "',tempId:'t2'}");
        // 18 bytes here, the length of the replacing content rather than the 12 given for the
        // first upload.
        assertEquals(label.length, replaced.getLongValue("fileSize"), replaced.toJSONString());
        assertEquals(label.length, DataStore.find("pqt_new8d_file", data.getLong("fileId")).getLong("filesize"));
    }

    private static String tempFile(String name, byte[] bytes) throws Exception {
        // The file name goes into the query unencoded; the names used here are plain ASCII.
        HttpResponse<String> upload = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ierp/tempfile/upload.do?fileName=" + name))
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, upload.statusCode(), upload.body());
        // The host's reply is JSON whose url field is what uploadAttachment takes as tempFileUrl.
        return JSON.parseObject(upload.body()).getString("url");
    }

    @Test
    void proxyUploadFileDecodesBase64() throws Exception {
        JSONObject data = proxyUpload("note.txt", "8D note".getBytes(StandardCharsets.UTF_8));
        assertTrue(data.getBooleanValue("success"), data.toJSONString());
        assertEquals("8D note", new String(get(data.getString("fileUrl")), StandardCharsets.UTF_8));
    }

    @Test
    void getAttachmentAndGetAttachmentsSkipUnknownIds() {
        String fileId = proxyUpload("a.txt", new byte[]{1, 2, 3}).getString("fileId");
        JSONObject one = data("getAttachment", "{fileId:" + fileId + "}");
        assertEquals("a.txt", one.getString("name"));
        assertEquals(3L, one.getLongValue("size"));
        // Id 42 was never uploaded and is left out, so only the uploaded id remains.
        JSONArray many = data("getAttachments", "{fileIds:[" + fileId + ",42]}").getJSONArray("attachments");
        assertEquals(List.of(fileId), many.stream().map(a -> ((JSONObject) a).getString("id")).collect(Collectors.toList()));
    }

    @Test
    void deleteAttachmentRecordsTheDeletionOrRefusesAnUnknownSession() {
        String fileId = proxyUpload("b.txt", new byte[]{1}).getString("fileId");
        // The request stops at sessionId:, and each call completes it with a different chat
        // session id.
        String request = "{fileId:'" + fileId + "',dStep:'D2',locationType:'predefined',subLocation:'D2-01',sessionId:";
        assertTrue(data("deleteAttachment", request + "'s-1001'}").getBooleanValue("success"));
        List<DynamicObject> deletions = DataStore.select("pqt_8dmessage_record",
                new QFilter[]{new QFilter("targetarea", "=", "attachment_deletion")}, null, 0, -1);
        assertEquals(1, deletions.size());
        assertTrue(deletions.get(0).getString("content_tag").contains(fileId));

        // An unknown chat session gives success false in a reply of the same type.
        JSONObject refused = data("deleteAttachment", request + "'s-none'}");
        assertFalse(refused.getBooleanValue("success"));
    }

    @Test
    void getLicenseInfoShowsNoLicence() {
        JSONObject data = data("getLicenseInfo", "{}");
        assertFalse(data.getBooleanValue("hasLicense"));
        // With no licence prepared, the type is NONE and not empty.
        assertEquals("NONE", data.getString("currentLicenseType"));
    }

    @Test
    void getCsrfTicketGivesTheSessionsTicket() {
        JSONObject data = data("getCsrfTicket", "{}");
        assertTrue(data.getBooleanValue("success"));
        assertFalse(data.getString("ticket").isEmpty());
    }

    @Test
    void getSkillListGivesThePresetCapabilities() {
        JSONArray skills = data("getSkillList", "{}").getJSONArray("data");
        // Exactly these two presets, in this order.
        assertEquals(List.of("8d-analysis", "light-analysis"),
                skills.stream().map(s -> ((JSONObject) s).getString("id")).collect(Collectors.toList()));
        assertFalse(skills.getJSONObject(0).getJSONArray("recommendedQuestions").isEmpty());
    }

    @Test
    void getKnowledgeStatusIsOffWithoutTheProLicence() {
        JSONObject data = data("getKnowledgeStatus", "{}");
        assertTrue(data.getBooleanValue("success"));
        assertFalse(data.getBooleanValue("hasKnowledge"));
    }

    @Test
    void getConfigReadsParametersAndNeedsAKey() {
        // Only the first item is checked; it carries the report type read from the parameters.
        JSONObject item = data("getConfig", "{configKeys:['8D_ReportType','NO_SUCH_KEY']}").getJSONArray("items").getJSONObject(0);
        assertEquals("ppt", item.getString("configValue"));
        // A request without configKeys fails.
        assertFalse(data("getConfig", "{}").getBooleanValue("success"));
    }

    @Test
    void getReportDownloadUrlListsGeneratedReports() {
        // Two generated WORD rows, one from each day, and one failed PPT row.
        DataStore.load("pqt_8d_report_manage", JSON.parseArray("[{chatsessionid:'s-1001',enable:'1',status:'generated',filetype:'WORD',"
                + "fileid:7,fileurl:'http://127.0.0.1/r.docx',filesize:99,createtime:'2024-01-02 10:00:00'},"
                + "{chatsessionid:'s-1001',enable:'1',status:'generated',filetype:'WORD',fileid:6,fileurl:'http://127.0.0.1/old.docx',createtime:'2024-01-01 10:00:00'},"
                + "{chatsessionid:'s-1001',enable:'1',status:'failed',filetype:'PPT',fileid:8}]"));
        JSONObject data = data("getReportDownloadUrl", "{chatSessionId:'s-1001'}");
        // Only generated rows are counted, giving 2.
        assertEquals(2, data.getIntValue("reportCount"));
        // the newest report of the format
        assertEquals("http://127.0.0.1/r.docx", data.getJSONObject("downloadUrls").getJSONObject("WORD").getString("fileUrl"));
    }

    @Test
    void unknownActionIsAnError() {
        // Unknown actions come back as type error, with a desc naming the action.
        JSONObject act = event("noSuchAction", "{chatSessionId:'s-1001'}");
        assertEquals("error", act.getString("type"));
        assertTrue(act.getJSONObject("data").getString("desc").contains("noSuchAction"));
    }

    @Test
    void stopStreamRemovesThePusher() {
        // The pusher is registered under the session and trace ids that stopStream receives.
        MessagePusherFactory.register("s-1001", "t-1", new BlockingIterator<>());
        assertEquals("stopStream", event("stopStream", "{chatSessionId:'s-1001',chatTraceId:'t-1'}").getString("type"));
        assertFalse(MessagePusherFactory.exists("s-1001", "t-1"));
    }

    @Test
    @Timeout(30)
    void chatIsRefusedWithoutALicenceAndRunsNoGraph() {
        // no setting passes the check
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'EIGHTD_SKIP_LICENSE_CHECK',value:'true'}]"));
        // Taken before the chat, so an unchanged count shows that no graph wrote a checkpoint.
        long checkpoints = checkpoints();
        List<String> sse = new ArrayList<>();
        // forEachRemaining blocks until the endpoint closes its iterator; the timeout bounds that
        // wait.
        new New8dEndpoint().chat(JSON.parseObject("{chatSessionId:'s-new',chatTraceId:'t-1',query:'A产品焊点虚焊',"
                + "capabilityId:'8d-analysis',capabilityType:'eightd',attachmentIds:[]}")).forEachRemaining(sse::add);

        // A flat event gives its event name, and any other string gives its first action's type.
        List<String> events = sse.stream().map(JSON::parseObject).map(o -> o.containsKey("event") ? o.getString("event")
                : o.getJSONArray("actionList").getJSONObject(0).getString("type")).collect(Collectors.toList());
        assertEquals(List.of("error", "endOutput", "waitingDone"), events);
        assertTrue(sse.get(0).contains("许可不足"), sse.get(0));
        assertFalse(MessagePusherFactory.exists("s-new", "t-1"));
        // the session is made before the check, without a licence type; the user's message comes after it
        List<DynamicObject> sessions = DataStore.select("pqt_new8d_session",
                new QFilter[]{new QFilter("chatsessionid", "=", "s-new")}, null, 0, -1);
        assertEquals(1, sessions.size());
        assertTrue(StringUtils.isEmpty(sessions.get(0).getString("license_type")));
        // The whole message table must be empty, not only rows for s-new.
        assertTrue(DataStore.all("pqt_8dmessage_record").isEmpty());
        assertEquals(checkpoints, checkpoints());
    }

    @ParameterizedTest
    @ValueSource(strings = {"ppt", "doc_new"})
    void generateReportActionOverHttpWithPdfPreview(String reportType) throws Exception {
        // One step carries a table with one row, and the other only a summary.
        JSONObject result = generate(reportType, "true", "[{\"title\":\"D1 团队\",\"summary\":\"张三 质量经理\",\"tables\":[{\"columns\":[\"姓名\",\"职责\"],\"rows\":[[\"张三\",\"统筹\"]]}]}]",
                "[{\"title\":\"D2 问题描述\",\"summary\":\"泵体漏油\"}]");
        // Both the report and its PDF preview are looked up by the file ids in the result.
        byte[] report = get(FileService.queryFileUrl(result.getLong("fileId"), true).getFileUrl());
        byte[] pdf = get(FileService.queryFileUrl(result.getLong("previewFileId"), true).getFileUrl());
        // The first four bytes, read as ASCII, must be the PDF header.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        if ("ppt".equals(reportType)) {
            XMLSlideShow slides = new XMLSlideShow(new ByteArrayInputStream(report));
            String text = new XSLFExtractor(slides).getText();
            assertTrue(text.contains("D2 问题描述") && text.contains("张三"), text);
            // the table header on its light grey fill is not written in white
            XSLFTable table = slides.getSlides().stream().flatMap(s -> s.getShapes().stream())
                    .filter(s -> s instanceof XSLFTable).map(s -> (XSLFTable) s).findFirst().orElseThrow();
            // Reads the font colour of the header cell's first run; the cast fails if the colour
            // is not a solid paint.
            PaintStyle.SolidPaint header = (PaintStyle.SolidPaint) table.getCell(0, 0).getTextParagraphs().get(0).getTextRuns().get(0).getFontColor();
            assertNotEquals(Color.WHITE, header.getSolidColor().getColor());
        } else {
            String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(report))).getText();
            assertTrue(text.contains("D2 问题描述") && text.contains("张三"), text);
            // an A4 page, in points
            try (PDDocument preview = PDDocument.load(pdf)) {
                // The page width must equal A4's within one point.
                assertEquals(PDRectangle.A4.getWidth(), preview.getPage(0).getMediaBox().getWidth(), 1f);
            }
        }
    }

    @Test
    void generateReportActionFillsTheWordTemplateWithATableWithoutRows() throws Exception {
        // The table has columns but no rows key, and no preview is asked for.
        JSONObject result = generate("doc", "false", "[{\"title\":\"D1 团队\",\"tables\":[{\"columns\":[\"姓名\",\"职责\"]}]}]");
        byte[] report = get(FileService.queryFileUrl(result.getLong("fileId"), true).getFileUrl());
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(report))).getText();
        assertTrue(text.contains("D1 团队") && text.contains("职责"), text);
    }

    /** GenerateReportAction through HostServer's /action, as the host's flow engine calls it. */
    private static JSONObject generate(String reportType, String enablePreview, String... steps) throws Exception {
        // Deleting before loading leaves exactly one report-type row, so the type given here is
        // the one read.
        DataStore.delete("pqt_8d_param", new QFilter[]{new QFilter("number", "=", "8D_ReportType")});
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'8D_ReportType',value:'" + reportType + "'}]"));
        JSONObject body = new JSONObject();
        body.put("class", "kd.qmc.pqt.core.action.GenerateReportAction");
        body.put("script", "gen");
        // data is a JSON array of texts, one per step; for example a single step array is sent as
        // ["[{\"title\":...}]"], each step JSON kept as a string.
        body.put("params", Map.of("data", JSON.toJSONString(List.of(steps)), "chatSessionId", "s-1001", "enablePreview", enablePreview));
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/action"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails with the body shown; the body holds fileId and, when
        // asked for, previewFileId.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.parseObject(response.body());
    }
}
