package kd.qmc.pqt.new8d;

import static kd.qmc.pqt.new8d.ChatTurns.kinds;
import static kd.qmc.pqt.new8d.ChatTurns.messages;
import static kd.qmc.pqt.new8d.ChatTurns.reportText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import standin.DataStore;
import standin.HostServer;
import standin.KnowledgeBaseServer;

/** The full 8D analysis (jobs.md C1, capabilityId 8d-analysis) turn by turn, behind the licence check. */
class EightDAnalysisTest {

    private static final String PROBLEM = "客户反馈A产品(料号M-001，批次B20240101)共50件焊点虚焊";

    @BeforeAll
    static void serve() throws Exception {
        HostServer.start(0);
    }

    @BeforeEach
    void setUp() {
        HostServer.prepare();
        KnowledgeBaseServer.clear();
    }

    private static List<String[]> turn(String chatSessionId, String licence, String query) throws Exception {
        return ChatTurns.actions(ChatTurns.turn(chatSessionId, "8d-analysis", licence, query));
    }

    /** A newer version of the prompt whose example answers answer (PromptService reads the highest enabled version). */
    private static void answerWith(String number, String answer) {
        DataStore.load("pqt_prompt", new JSONArray().fluentAdd(new JSONObject().fluentPut("number", number).fluentPut("version", 2)
                .fluentPut("enable", "1").fluentPut("system_prompt_tag", "```json\n" + answer + "\n```").fluentPut("user_prompt_tag", "")));
    }

    private static void dropNewerVersion(String number) {
        DataStore.delete("pqt_prompt", new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", 2)});
    }

    @Test
    void runsFromD0ToTheReportsWithATeamChange() throws Exception {
        List<String[]> d1 = turn("s-8d", "8D_L", PROBLEM);
        assertEquals("waiting, chat left, chat 8d_d1data, chat left, chat 8d_d1data, chat left, chat recommendQuestion, endOutput, waitingDone", kinds(d1));
        assertEquals("确认，进入下一步", JSON.parseArray(messages(d1, "chat recommendQuestion").get(0)).getString(0));

        // the modify loop: the intent prompt answers modify, the team is changed and shown again, then confirmed
        answerWith("D1_INTENT_RECOGNITION", "{\"result\": \"modify\"}");
        List<String[]> changed = turn("s-8d", "8D_L", "增加设备部的人员");
        dropNewerVersion("D1_INTENT_RECOGNITION");
        assertEquals("waiting, chat 8d_d1data, chat left, chat recommendQuestion, endOutput, waitingDone", kinds(changed));
        assertEquals("王五", JSON.parseObject(messages(changed, "chat 8d_d1data").get(0)).getJSONArray("team").getJSONObject(2).getString("name"));
        assertEquals("已按要求完成团队修改，请确认团队成员无误或说明调整要求。", messages(changed, "chat left").get(0));

        // each confirm leaves the stage and stops in the next one with its progress marker and JSON; these resumed
        // turns push through this turn's pusher, not the checkpoint's old one (jobs.md 4.1), or nothing would arrive
        for (int d = 2; d <= 8; d++) {
            String area = "chat 8d_d" + d + "data";
            List<String[]> stage = turn("s-8d", "8D_L", "确认");
            assertEquals("waiting, " + area + ", chat left, " + area + ", chat left, chat recommendQuestion, endOutput, waitingDone", kinds(stage));
            assertEquals(JSON.parseObject("{type:'8d_progress',data:{id:'D" + d + "'}}"), JSON.parseObject(messages(stage, area).get(0)));
        }
        List<String[]> last = turn("s-8d", "8D_L", "确认");
        assertEquals("waiting, chat 8d_report_download, chat 8d_report_download, completed, endOutput, waitingDone", kinds(last));
        assertEquals("8D分析报告已完成。", messages(last, "completed").get(0));

        // both reports, built from the saved stage records: the Word one holds the header's quantity, the changed team,
        // D4 with its root-cause summary and D7; the PPT one has a D4 slide with the summary
        JSONArray reports = JSON.parseObject(messages(last, "chat 8d_report_download").get(1)).getJSONArray("reportDownloadUrls");
        assertEquals(List.of("docx", "pptx"), reports.stream().map(r -> ((JSONObject) r).getString("fileName").replaceAll(".*\\.", "")).collect(Collectors.toList()));
        String summary = "焊接温度参数设置错误：换线后调用旧温控程序，回流焊峰值温度偏低";
        String text = reportText(last, 0);
        assertTrue(text.contains("Quantity\t50件") && text.contains("王五") && text.contains("焊接温度参数纳入SPC监控"), text);
        assertTrue(text.indexOf("D4 根本原因分析") >= 0 && text.indexOf(summary) > text.indexOf("D4 根本原因分析"), text);
        String slides = reportText(last, 1);
        assertTrue(slides.contains("D4 根本原因分析") && slides.contains(summary), slides);

        SessionRecord session = new SessionRepository().findByChatSessionId("s-8d").get();
        assertEquals("closed", session.getSessionStatus());
        assertEquals(PROBLEM, session.getName());
        assertEquals("D8", session.getCurrentDPhase());
        List<DynamicObject> records = DataStore.all("pqt_8dmessage_record").stream()
                .filter(r -> session.getId().equals(r.get("sessionid"))).collect(Collectors.toList());
        assertEquals(10, records.stream().filter(r -> r.getLong("type") == 0L && "right".equals(r.getString("targetarea"))).count());
        assertEquals(2, records.stream().filter(r -> "8d_report_download".equals(r.getString("targetarea"))).count());
    }

    @Test
    void oneStepModeRunsD1ToD8InOneTurnAfterTheCaseChoice() throws Exception {
        String docId = KnowledgeBaseServer.add("8d_cases", "焊点虚焊案例", "A产品焊点虚焊8D报告\n\n问题描述：客户反馈A产品焊点虚焊，共50件。\n\n"
                + "根本原因：回流焊温度曲线设置偏低，焊点虚焊。\n\n纠正措施：调整回流焊温度曲线并首件确认。");
        // Pro licence (as the start passes it after its check): the similar case is offered, then the modes
        List<String[]> cases = turn("s-one", "8D_L_PRO", PROBLEM);
        assertEquals("[\"案例1 焊点虚焊案例\",\"不使用案例\"]", messages(cases, "chat recommendQuestion").get(0));
        List<String[]> modes = turn("s-one", "8D_L_PRO", "案例1 焊点虚焊案例");
        assertEquals("[\"一步到位分析\",\"参考分析\",\"不使用案例\"]", messages(modes, "chat recommendQuestion").get(0));
        assertEquals(1, DataStore.all("pqt_kb_case_str").stream().filter(r -> docId.equals(r.getString("pqt_kb_doc"))).count());

        List<String[]> oneStep = turn("s-one", "8D_L_PRO", "一步到位分析");
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8"), oneStep.stream().filter(a -> a[0].startsWith("chat 8d_d"))
                .map(a -> a[0].substring(9, 10)).distinct().collect(Collectors.toList()));
        // D4, D5 and D7 use the structured case; D8 still waits for the user
        assertEquals(3, messages(oneStep, "chat left").stream().filter("检索到了相关历史案例，将基于此做进一步分析。"::equals).count());
        assertEquals("chat 8d_d8data, chat left, chat recommendQuestion, endOutput, waitingDone",
                kinds(oneStep.subList(oneStep.size() - 5, oneStep.size())));
        assertEquals("D8", new SessionRepository().findByChatSessionId("s-one").get().getCurrentDPhase());
    }

    @Test
    void textThatIsNoQualityProblemIsAskedForTheDetails() throws Exception {
        answerWith("D0_PROBLEM_RELEVANCE_JUDGMENT", "0");
        List<String[]> first = turn("s-none", "8D_L", "今天天气怎么样");
        assertEquals("waiting, chat left, chat left, chat recommendQuestion, endOutput, waitingDone", kinds(first));
        assertTrue(messages(first, "chat left").get(1).startsWith("您提供的信息缺少 8D 分析所需的关键内容"));
        // the session stays in D0, waiting for a quality problem
        SessionRecord session = new SessionRepository().findByChatSessionId("s-none").get();
        assertEquals("active", session.getSessionStatus());
        assertEquals("D0", session.getCurrentDPhase());
    }
}
