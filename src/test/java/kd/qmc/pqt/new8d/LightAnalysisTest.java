/*
 * Drives the light-analysis capability one turn at a time through ChatTurns, against a HostServer
 * started once for the class and prepared before each test. It checks each turn's SSE action
 * kinds, then the session row, the persisted message records and the main graph's checkpoint rows.
 * Each test uses its own chatSessionId, so sessions and checkpoints from one test never feed
 * another's. nextNodes finds checkpoints by thread name, which is the session's numeric id as a
 * string, so graph checks always follow a SessionRepository lookup.
 */
package kd.qmc.pqt.new8d;

import static kd.qmc.pqt.new8d.ChatTurns.kinds;
import static kd.qmc.pqt.new8d.ChatTurns.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import standin.DataStore;
import standin.HostServer;

/** The lightweight root-cause analysis (jobs.md C2, capabilityId light-analysis) turn by turn, behind the licence check. */
class LightAnalysisTest {

    /**
     * Carries the product code M-001, which two tests expect back as product_info.product_code in
     * the D2 JSON; the session name is expected to equal this whole text.
     */
    private static final String PROBLEM = "客户反馈A产品(料号M-001，批次B20240101)共50件焊点虚焊";

    @BeforeAll
    static void serve() throws Exception {
        // ChatTurns needs the server serving; starting it here runs it once, before any test of
        // the class.
        HostServer.start(0);
    }

    @BeforeEach
    void setUp() {
        // ChatTurns also needs the host prepared, and each test's turns rely on this state.
        HostServer.prepare();
    }

    private static List<String[]> turn(String chatSessionId, String query) throws Exception {
        // Every turn here uses the light-analysis capability with the 8D_L licence, and returns
        // the flattened actions with streamDone already dropped.
        return ChatTurns.actions(ChatTurns.turn(chatSessionId, "light-analysis", "8D_L", query));
    }

    /** The main graph's checkpoints (thread = session id), oldest first: their next node ids. */
    private static List<String> nextNodes(long sessionId) {
        // Checkpoints are joined to their thread on FTHREAD_ID and selected by FTHREAD_NAME; the
        // tests take the last element of the FID-ordered list as the newest checkpoint.
        return DB.query(DBRoute.of("qmc"), "SELECT c.FNEXT_NODE_ID FROM T_NOVA_GRAPH_CHECKPOINT c JOIN T_NOVA_GRAPH_THREAD t"
                + " ON t.FTHREAD_ID = c.FTHREAD_ID WHERE t.FTHREAD_NAME = ? ORDER BY c.FID", new Object[]{String.valueOf(sessionId)}, rs -> {
                    List<String> next = new ArrayList<>();
                    while (rs.next()) {
                        next.add(rs.getString(1));
                    }
                    // Gives an empty list when the session has no thread, so callers that take the
                    // last element would throw.
                    return next;
                });
    }

    @Test
    void runsTurnByTurnToItsEnd() throws Exception {
        // each turn: the stage's progress marker and JSON in its area, a pause with the feedback options
        String[][] turns = {{PROBLEM, "D2", "waiting, chat left, chat 8d_d2data, chat left, chat 8d_d2data, chat left, chat recommendQuestion, endOutput, waitingDone"},
                {"确认", "D4", "waiting, chat 8d_d4data, chat left, chat 8d_d4data, chat left, chat recommendQuestion, endOutput, waitingDone"},
                {"确认", "D5", "waiting, chat 8d_d5data, chat left, chat 8d_d5data, chat left, chat recommendQuestion, endOutput, waitingDone"},
                {"确认", "D8", "waiting, chat left, chat 8d_d8data, chat left, chat recommendQuestion, endOutput, waitingDone"}};
        // Holds the last message of each stage's area, in the order D2, D4, D5, D8, which matches
        // the areas array compared below.
        List<String> stageJson = new ArrayList<>();
        for (String[] t : turns) {
            List<String[]> actions = turn("s-lw", t[0]);
            assertEquals(t[2], kinds(actions));
            // The area is built from the stage id, for example D4 gives "chat 8d_d4data".
            List<String> area = messages(actions, "chat 8d_" + t[1].toLowerCase() + "data");
            // D2, D4 and D5 push two messages, the progress marker and then the JSON, while D8
            // pushes only its JSON, so the marker check runs only for two entries.
            if (area.size() == 2) {
                assertEquals(JSON.parseObject("{type:'8d_progress',data:{id:'" + t[1] + "'}}"), JSON.parseObject(area.get(0)));
            }
            // In both cases the last message is the stage JSON.
            stageJson.add(area.get(area.size() - 1));
            // The first offered option must be the confirm reply, which is what the next row
            // sends.
            assertEquals("确认，进入下一步", JSON.parseArray(messages(actions, "chat recommendQuestion").get(0)).getString(0));
        }
        assertEquals("M-001", JSON.parseObject(stageJson.get(0)).getJSONObject("product_info").getString("product_code"));
        // A fifth turn confirms D8; it shows no stage area, only the completion text.
        List<String[]> last = turn("s-lw", "确认");
        assertEquals("waiting, completed, endOutput, waitingDone", kinds(last));
        assertEquals("轻量级根因分析报告已完成。", messages(last, "completed").get(0));

        SessionRecord session = new SessionRepository().findByChatSessionId("s-lw").get();
        assertEquals("closed", session.getSessionStatus());
        assertEquals(PROBLEM, session.getName());
        // The phase is expected to stay at D5, even though the fourth turn showed a D8 area.
        assertEquals("D5", session.getCurrentDPhase());
        // the records: the user's 5 messages, and each stage's JSON as the newest assistant record of its area
        List<DynamicObject> records = DataStore.all("pqt_8dmessage_record").stream()
                .filter(r -> session.getId().equals(r.get("sessionid"))).collect(Collectors.toList());
        // Type 0 in area right counts as the user's messages: one per turn call, the problem plus
        // four confirms.
        assertEquals(5, records.stream().filter(r -> r.getLong("type") == 0L && "right".equals(r.getString("targetarea"))).count());
        String[] areas = {"8d_d2data", "8d_d4data", "8d_d5data", "8d_d8data"};
        for (int i = 0; i < areas.length; i++) {
            String area = areas[i];
            // An area can hold several assistant records, such as the marker and the JSON, so the
            // last one selected is compared.
            List<String> saved = records.stream().filter(r -> r.getLong("type") == 1L && area.equals(r.getString("targetarea")))
                    .map(r -> r.getString("content_tag")).collect(Collectors.toList());
            // The area name is the failure message, so a mismatch names its stage.
            assertEquals(stageJson.get(i), saved.get(saved.size() - 1), area);
        }
        // the main graph paused in each stage and ended
        List<String> next = nextNodes(session.getId());
        // distinct keeps first appearances and the filter drops other node ids. For example, D0,
        // D2, D2, D4, D5, LW_SUMMARY, __END__ reduces to the expected list, which checks the order
        // of the pauses.
        assertEquals(List.of("D2", "D4", "D5", "LW_SUMMARY", "__END__"), next.stream().distinct()
                .filter(n -> List.of("D2", "D4", "D5", "LW_SUMMARY", "__END__").contains(n)).collect(Collectors.toList()));
        // The newest checkpoint must be the end node; a paused graph would leave a stage id here.
        assertEquals("__END__", next.get(next.size() - 1));
    }

    @Test
    void aLightweightIdWithASuffixRunsTheLightweightGraph() throws Exception {
        // Calls ChatTurns directly because the local turn helper fixes the id to light-analysis.
        List<String[]> first = ChatTurns.actions(ChatTurns.turn("s-lwx", "light-analysis-x", "8D_L", PROBLEM));
        // Two D2 messages and a pause at D2 are what a light-analysis first turn gives, so the
        // suffixed id is expected to take the same graph.
        assertEquals(2, messages(first, "chat 8d_d2data").size());
        SessionRecord session = new SessionRepository().findByChatSessionId("s-lwx").get();
        List<String> next = nextNodes(session.getId());
        assertEquals("D2", next.get(next.size() - 1));
    }

    @Test
    void emptyQueryIsAskedForTheProblemFirst() throws Exception {
        List<String[]> first = turn("s-empty", "");
        // With no problem text, only two left messages and one recommended question come; no stage
        // area appears.
        assertEquals("waiting, chat left, chat left, chat recommendQuestion, endOutput, waitingDone", kinds(first));
        assertEquals("[\"发现xx产品出现xx缺陷，产品型号xx、内部料号xx、缺陷件数量xx\"]", messages(first, "chat recommendQuestion").get(0));
        SessionRecord session = new SessionRepository().findByChatSessionId("s-empty").get();
        // Every checkpoint of the session names D0, so the graph paused without reaching D2.
        assertEquals(List.of("D0"), nextNodes(session.getId()).stream().distinct().collect(Collectors.toList()));
        // the answer leaves the D0 loop: D2 describes the problem given now
        List<String> d2 = messages(turn("s-empty", PROBLEM), "chat 8d_d2data");
        // Index 1 is the D2 JSON, after the progress marker at index 0.
        assertEquals("M-001", JSON.parseObject(d2.get(1)).getJSONObject("product_info").getString("product_code"));
    }
}
