/*
 * Calls each flow action through invokeAction with a map of string parameters, as the host does,
 * and checks the map of strings it returns, mainly the keys data, hasData, message and size.
 * HostServer.prepare runs before every test. Each test then seeds entity rows with load, so every
 * assertion depends only on the rows loaded in that test and the state prepare leaves. The cases
 * cover licence refusal, MES production records, process routes, team members, 8D step reports,
 * step attachments, PPT data and the system argument. Most of these actions are also called with
 * missing, unknown or non-numeric inputs, to pin down their fallbacks.
 */
package kd.qmc.pqt.core.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.gpt.IGPTAction;
import standin.DataStore;
import standin.HostServer;

/**
 * The host flow engine's actions, called as the host calls them: invokeAction(script, params).
 */
class GptActionsTest {

    @BeforeEach
    void prepare() {
        // The licence tests expect refusal under the state this call sets up, and the empty-table
        // checks expect it to leave no report or attachment rows.
        HostServer.prepare();
    }

    private static void load(String entity, String json) {
        // fastjson's parseArray accepts the lenient text the tests use, with unquoted keys and
        // single-quoted strings.
        DataStore.load(entity, JSON.parseArray(json));
    }

    private static Map<String, String> invoke(IGPTAction action, String script, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments are read in pairs, so ("a","1","b","2") becomes {a=1, b=2}. A later duplicate
        // key overwrites an earlier one, and an odd count throws at the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return action.invokeAction(script, params);
    }

    @Test
    void licenseIsRefusedWithoutLicence() {
        Map<String, String> out = invoke(new LicenseAction(), "check");
        assertEquals("false", out.get("data"));
        assertEquals("许可不足，请联系管理员。", out.get("message"));
    }

    @Test
    void saveActionsAreRefusedWithoutLicenceAndStoreNothing() {
        String msg = "许可不足，请联系管理员。";
        Map<String, String> report = invoke(new SaveReportDataAction(), "save",
                "chatSessionId", "s-1", "step", "4", "data", "[{\"title\":\"D4\"}]");
        Map<String, String> files = invoke(new SaveAttachmentDataAction(), "save",
                "chatSessionId", "s-1", "step", "2", "files", "[{\"id\":9001,\"name\":\"a.png\",\"url\":\"/a.png\"}]");
        assertEquals(Map.of("message", msg, "data", "false"), report);
        assertEquals(Map.of("message", msg, "data", "false"), files);
        assertTrue(DataStore.all("pqt_eightstepreport").isEmpty());
        assertTrue(DataStore.all("pqt_eightattachment").isEmpty());
    }

    @Test
    void queryMesReadsProductionRecordsOfTheSerialNumber() {
        load("pqt_production_record", "[{mftorder:'MO-1',material:'M-001',serialnumber:'SN001',process:'焊接',resultcheck:'OK'},"
                + "{mftorder:'MO-2',material:'M-001',serialnumber:'SN002',process:'焊接'}]");
        Map<String, String> out = invoke(new QueryErpDataAction(), "queryMes", "org_id", "100000",
                "filter_condition", "{\"serialNumber\":\"SN001\",\"materialNumber\":\"M-001\"}");
        JSONArray rows = JSON.parseArray(out.get("data"));
        assertEquals(1, rows.size());
        assertEquals("MO-1", rows.getJSONObject(0).getString("mftOrder"));
        assertEquals("true", out.get("hasData"));
        // without org_id the current org is taken
        assertEquals(out.get("data"), invoke(new QueryErpDataAction(), "queryMes",
                "filter_condition", "{\"serialNumber\":\"SN001\",\"materialNumber\":\"M-001\"}").get("data"));
    }

    @Test
    void queryProcessOrdersTheMainRouteAndLinksNeighbours() {
        load("bd_material", "[{id:501,number:'M-001',name:'泵'}]");
        load("mpdm_sfcprocessroute", "[{ismain:'1',materielfield:501,status:'C',processentryentity:["
                + "{processsequence:2,processnumber:20,processinstructions:'焊接'},"
                + "{processsequence:1,processnumber:10,processinstructions:'下料'},"
                + "{processsequence:3,processnumber:30,processinstructions:'检验'}]},"
                + "{ismain:'0',materielfield:501,status:'C',processentryentity:[{processsequence:1,processnumber:99,processinstructions:'返工'}]}]");
        Map<String, String> out = invoke(new QueryErpDataAction(), "queryProcess", "org_id", "100000",
                "filter_condition", "{\"materialNumber\":\"M-001\"}", "lightweight", "true");
        JSONArray steps = JSON.parseArray(out.get("data"));
        assertEquals(3, steps.size());
        JSONObject middle = steps.getJSONObject(1);
        assertEquals("焊接", middle.getString("processName"));
        assertEquals("下料", middle.getString("previousProcess"));
        assertEquals("检验", middle.getString("nextProcess"));
    }

    @Test
    void queryErpDataWithoutFilterGivesTheInputBackAndUnknownScriptNoData() {
        Map<String, String> params = new HashMap<>(Map.of("org_id", "100000"));
        assertSame(params, new QueryErpDataAction().invokeAction("queryMes", params));
        Map<String, String> out = invoke(new QueryErpDataAction(), "queryNothing", "org_id", "100000",
                "filter_condition", "{\"serialNumber\":\"SN001\"}");
        assertEquals("", out.get("data"));
        assertEquals("false", out.get("hasData"));
    }

    @Test
    void queryTeamFiltersTheTeamByMemberName() {
        load("pqt_initteam", "[{number:'team-t',status:'C',enable:'1',entryentity:["
                + "{username:'张三',depart:'质量部',email:'z@example.com'},{username:'李四',depart:'生产部'}]}]");
        List<JSONObject> all = JSON.parseArray(invoke(new QueryTeamAction(), "queryInitTeam", "number", "team-t").get("data"), JSONObject.class);
        List<JSONObject> one = JSON.parseArray(invoke(new QueryTeamAction(), "queryInitTeam",
                "number", "team-t", "name", "李四").get("data"), JSONObject.class);
        assertEquals(2, all.size());
        assertEquals(1, one.size());
        assertEquals("生产部", one.get(0).getString("depart"));
        assertEquals("false", invoke(new QueryTeamAction(), "q", "number", "no-such-team").get("hasData"));
    }

    @Test
    void queryReportDataReadsOneStepOrAllSteps() {
        load("pqt_eightstepreport", "[{chatsessionid:'s-1',chapterseq:3,josndata_tag:'[{\"title\":\"D3\"}]'},"
                + "{chatsessionid:'s-1',chapterseq:4,josndata_tag:'[{\"title\":\"D4\"}]'},"
                + "{chatsessionid:'s-2',chapterseq:3,josndata_tag:'other'}]");
        assertEquals("[{\"title\":\"D3\"}]", invoke(new QueryReportDataAction(), "one",
                "chatSessionId", "s-1", "step", "3").get("data"));
        JSONObject all = JSON.parseObject(invoke(new QueryReportDataAction(), "allStep", "chatSessionId", "s-1").get("data"));
        assertEquals(2, all.size());
        assertEquals("[{\"title\":\"D4\"}]", all.getString("4"));
        assertEquals("false", invoke(new QueryReportDataAction(), "one", "chatSessionId", "s-1", "step", "5").get("hasData"));
        // a step that is not a number reads the first step
        assertEquals("false", invoke(new QueryReportDataAction(), "one", "chatSessionId", "s-1", "step", "").get("hasData"));
    }

    @Test
    void appendAttachmentViewListsTheStepFilesWithTypeAndSize() {
        load("pqt_eightattachment", "[{chatsessionid:'s-1',chapterseq:2,fileid:9001,filename:'a.png',fileurl_tag:'/a.png'},"
                + "{chatsessionid:'s-1',chapterseq:3,fileid:9002,filename:'b.png',fileurl_tag:'/b.png'}]");
        load("bos_attachment", "[{id:9001,finterid:7001},{id:9002,finterid:7002}]");
        load("gai_file", "[{id:7001,filetype:'png',filesize:2048,name:'a.png'},{id:7002,filetype:'png',filesize:1,name:'b.png'}]");
        Map<String, String> out = invoke(new AppendAttachmentViewAction(), "view", "chatSessionId", "s-1", "step", "2");
        assertEquals("1", out.get("size"));
        JSONObject file = JSON.parseArray(out.get("attachments")).getJSONObject(0);
        assertEquals("9001", file.getString("fileId"));
        assertEquals("png", file.getString("fileType"));
        assertEquals("2048", file.getString("fileSize"));
        // a step that is not a number reads the first step
        assertEquals("0", invoke(new AppendAttachmentViewAction(), "view", "chatSessionId", "s-1", "step", "").get("size"));
    }

    @Test
    void pptDataTakesTheMainTemplateAttachmentAndThePages() {
        load("pqt_pptconfig", "[{number:'ppt-t',status:'C',enable:'1',entryentity:["
                + "{checkmain:false,attachmentfield:[{fbasedataId:{url:'other.pptx'}}]},"
                + "{checkmain:true,attachmentfield:[{fbasedataId:{url:'main.pptx'}}]}]}]");
        String pages = JSON.toJSONString(List.of("[{\"title\":\"D1\",\"summary\":\"team\"}]", "[{\"title\":\"D2\"}]"));
        JSONObject doc = JSON.parseObject(invoke(new GetPPTDataAction(), "ppt", "number", "ppt-t", "data", pages).get("data"));
        assertEquals("质量8D报告", doc.getString("title"));
        assertTrue(doc.getString("templateUrl").contains("main.pptx"));
        assertEquals("admin", doc.getString("user"));
        assertEquals(2, doc.getJSONArray("slides").size());
        JSONObject byDefault = JSON.parseObject(invoke(new GetPPTDataAction(), "ppt", "number", "none", "data", "[]").get("data"));
        assertTrue(byDefault.getString("templateUrl").endsWith("/kingdee/qmc/pqt_ai_8d/assets/ppt_template.pptx"));
    }

    @Test
    void systemArgumentReadsCheckRisk() {
        load("pqt_eightdarg", "[{number:'arg-t',status:'C',enable:'1',checkrisk:false}]");
        assertFalse(JSON.parseObject(invoke(new QuerySystemArgAction(), "arg", "number", "arg-t").get("data")).getBoolean("showCheckRisk"));
        assertTrue(JSON.parseObject(invoke(new QuerySystemArgAction(), "arg", "number", "none").get("data")).getBoolean("showCheckRisk"));
    }
}
