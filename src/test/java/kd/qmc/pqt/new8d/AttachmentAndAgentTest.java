package kd.qmc.pqt.new8d;

import static kd.qmc.pqt.new8d.ChatTurns.kinds;
import static kd.qmc.pqt.new8d.ChatTurns.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.checkpoint.Checkpoint;
import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.pqt.new8d.config.GraphConfig;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import standin.DataStore;
import standin.HostServer;

/** Attachment turns (jobs.md C3) and agent mode (C1 with EIGHTD_AI_USE_REACT=true, tools of group D), behind the licence check. */
class AttachmentAndAgentTest {

    private static final String PROBLEM = "客户反馈A产品(料号M-001，批次B20240101)共50件焊点虚焊";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    @BeforeAll
    static void serve() throws Exception {
        HostServer.start(0);
    }

    @BeforeEach
    void setUp() {
        HostServer.prepare();
    }

    private static List<String[]> turn(String chatSessionId, String capabilityId, String query, Long... attachmentIds) throws Exception {
        return ChatTurns.actions(ChatTurns.turn(chatSessionId, capabilityId, "8D_L", query, attachmentIds));
    }

    private static long sessionPk(String chatSessionId) {
        return new SessionRepository().findByChatSessionId(chatSessionId).get().getId();
    }

    /** The main graph's latest checkpoint (thread = session PK). */
    private static Checkpoint checkpoint(long sessionPk) {
        return GraphConfig.checkpointSaver().get(RunnableConfig.builder().threadId(String.valueOf(sessionPk)).build()).get();
    }

    /** An image uploaded as the front end does, bound to the session PK; its pqt_new8d_file id. */
    private static long upload(long sessionPk, String name) {
        Map<String, Object> result = new New8dEndpoint().event(JSON.parseObject("{action:'proxyUploadFile',data:{fileBase64:'data:image/png;base64,"
                + Base64.getEncoder().encodeToString(PNG) + "',fileName:'" + name + "',fileSize:" + PNG.length + ",metadata:{sessionId:'" + sessionPk + "'}}}"));
        return JSON.parseObject(JSON.toJSONString(result)).getJSONArray("actionList").getJSONObject(0).getJSONObject("data").getLongValue("fileId");
    }

    @Test
    void imageIsPlacedReadAndMergedIntoTheFeedback() throws Exception {
        turn("s-att", "light-analysis", PROBLEM);
        long pk = sessionPk("s-att");
        long fileId = upload(pk, "焊点.png");
        // paused at D2: intent both → location pushed, OCR, merge, then the workflow resumes with the rewritten query
        List<String[]> actions = turn("s-att", "light-analysis", "这是焊点虚焊的照片", fileId);
        assertTrue(kinds(actions).startsWith("waiting, chat attachment_location, chat left, think_chat left, think_chat left, think_chat left, "
                + "think_chat left, think_chat left, chat 8d_d4data"), kinds(actions));
        JSONObject location = JSON.parseObject(messages(actions, "chat attachment_location").get(0));
        assertEquals("both", location.getString("intent"));
        assertEquals(String.valueOf(fileId), location.getJSONArray("attachments").getJSONObject(0).getString("fileId"));
        assertEquals("D2", location.getJSONObject("location").getString("dStep"));
        assertEquals("001", location.getJSONObject("location").getString("itemNumber"));
        assertEquals("已将附件添加到D2-问题描述", messages(actions, "chat left").get(0));

        DynamicObject file = DataStore.find("pqt_new8d_file", fileId);
        assertEquals(pk, file.getLong("sessionid"));
        assertEquals("D2 001 both 焊点虚焊不良照片", file.getString("d_step") + " " + file.getString("item_number") + " "
                + file.getString("intent") + " " + file.getString("report_caption"));
        String ocr = "请识别这张图片中的文字和缺陷信息。\n[image 1: image/png, " + PNG.length + "]";
        assertTrue(file.getString("content_tag").contains(ocr), file.getString("content_tag"));
        // the merged query (ATTACHMENT_MERGE over the query and the OCR text) is the feedback D2 confirmed on
        String feedback = (String) checkpoint(pk).getState().get("human_feedback");
        assertTrue(feedback.contains("用户原始输入：这是焊点虚焊的照片") && feedback.contains(ocr), feedback);
        assertEquals("D4", checkpoint(pk).getNextNodeId());
    }

    @Test
    void reportOnlyImageIsFiledWithoutRunningTheWorkflow() throws Exception {
        DataStore.load("pqt_prompt", JSON.parseArray("[{number:'ATTACHMENT_INTENT_RECOGNITION',version:2,enable:'1',user_prompt_tag:'{userMessage}',"
                + "system_prompt_tag:'```json\\n{\"intent\":\"report_only\",\"confidence\":0.95,\"target_location\":{\"d_step\":\"D2\",\"item_number\":\"002\"}}\\n```'}]"));
        List<String> questions = messages(turn("s-ro", "light-analysis", PROBLEM), "chat recommendQuestion");
        long pk = sessionPk("s-ro");
        long fileId = upload(pk, "标签.png");
        List<String[]> actions = turn("s-ro", "light-analysis", "把标签照片加到第2个问题", fileId);
        // no OCR, no graph: the location is filed and the last recommended questions are replayed
        assertEquals("waiting, chat attachment_location, chat left, chat recommendQuestion, endOutput, waitingDone", kinds(actions));
        assertEquals(questions, messages(actions, "chat recommendQuestion"));
        DynamicObject file = DataStore.find("pqt_new8d_file", fileId);
        assertEquals("D2 002 report_only", file.getString("d_step") + " " + file.getString("item_number") + " " + file.getString("intent"));
        assertEquals("D2", checkpoint(pk).getNextNodeId());
    }

    @Test
    void agentsCallTheirToolsAndPauseInTheirStageUntilTheNextTurn() throws Exception {
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'EIGHTD_AI_USE_REACT',value:'true'}]"));
        // agent stage → [area, a field of its tool's JSON, the human_feedback questions' first entry]
        Map<String, String[]> agents = Map.of("D2", new String[]{"8d_d2data", "problem_description", "确认，进入下一步"},
                "D4", new String[]{"8d_d4data", "high_risk_steps", "确认风险点，进入下一步"},
                "D5", new String[]{"8d_d5data", "corrective_actions", "确认，进入下一步"},
                "D7", new String[]{"8d_d7data", "prevention_actions", "确认，进入下一步"});
        String query = PROBLEM;
        for (int i = 1; i <= 8; i++) {
            List<String[]> actions = turn("s-agent", "8d-analysis", query);
            long pk = sessionPk("s-agent");
            String stage = "D" + i;
            // every turn ends paused in the next stage; an agent stage pauses inside its agent (human_feedback)
            assertEquals(stage, checkpoint(pk).getNextNodeId(), kinds(actions));
            String[] agent = agents.get(stage);
            if (agent != null) {
                List<String> area = messages(actions, "chat " + agent[0]);
                assertEquals(JSON.parseObject("{type:'8d_progress',data:{id:'" + stage + "'}}"), JSON.parseObject(area.get(0)));
                assertTrue(JSON.parseObject(area.get(1)).containsKey(agent[1]), area.get(1));
                assertEquals(agent[2], JSON.parseArray(messages(actions, "chat recommendQuestion").get(0)).getString(0));
                List<String> left = messages(actions, "chat left");
                assertEquals("interrupted, awaiting human feedback", left.get(left.size() - 1));
                // every agent looks up the reference case (none chosen); D2 first queries the product
                assertTrue(left.contains("未选择知识库参考案例，已跳过检索。") && (i != 2 || left.get(1).contains("\"hasData\"")), left.toString());
                assertTrue(DataStore.all("pqt_8dmessage_record").stream().anyMatch(r -> Long.valueOf(pk).equals(r.get("sessionid"))
                        && agent[0].equals(r.getString("targetarea")) && area.get(1).equals(r.getString("content_tag"))), agent[0]);
            }
            if (i == 5) {
                // the D4 agent resumed after the risk points: 5Why, fishbone and fault tree, then the whole d4_data
                List<String> d4 = messages(actions, "chat 8d_d4data");
                assertEquals(List.of("five_why", "root_cause_summary", "fishbone", "fta"), d4.subList(0, 3).stream()
                        .flatMap(m -> JSON.parseObject(m, Feature.OrderedField).keySet().stream()).collect(Collectors.toList()));
                assertTrue(JSON.parseObject(d4.get(3)).keySet().containsAll(List.of("high_risk_steps", "five_why", "root_cause_summary", "fishbone", "fta")), d4.get(3));
            } else if (agents.containsKey("D" + (i - 1))) {
                // the paused agent resumed with the answer and finished before the graph moved on
                assertTrue(String.join("", messages(actions, "chat left")).matches("(?s)Tools called: [^.]*human_feedback\\..*"), kinds(actions));
            }
            query = "确认";
        }
        // both reports hold D4 from the agent's record, with its root-cause summary
        List<String[]> last = turn("s-agent", "8d-analysis", query);
        String summary = "焊接温度参数设置错误：换线后调用旧温控程序，回流焊峰值温度偏低";
        String text = ChatTurns.reportText(last, 0);
        assertTrue(text.indexOf("D4 根本原因分析") >= 0 && text.indexOf(summary) > text.indexOf("D4 根本原因分析"), text);
        assertTrue(ChatTurns.reportText(last, 1).contains(summary), kinds(last));
    }

    @Test
    void lightweightAgentsReadTheTeamAndProcessRouteOfTheDataQuery() throws Exception {
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'EIGHTD_AI_USE_REACT',value:'true'}]"));
        List<String[]> actions = null;
        // D2 agent, D4 agent (process route), D5 agent (team): the stage data are maps from DATA_QUERY
        for (String query : new String[]{PROBLEM, "确认", "确认"}) {
            actions = turn("s-lw-agent", "light-analysis", query);
        }
        assertTrue(JSON.parseObject(messages(actions, "chat 8d_d5data").get(1)).containsKey("corrective_actions"), kinds(actions));
    }
}
