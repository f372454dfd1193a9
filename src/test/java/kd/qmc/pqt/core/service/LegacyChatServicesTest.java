/*
 * Exercises the legacy chat services (session paging, message paging, initial GAI config and the
 * SDK session) against gai_* records put into DataStore. Each test first calls
 * HostServer.prepare(), then gets the same assistant config (id 7) and four sessions, and loads
 * any further entities it needs itself. The services read those records back and the tests compare
 * their result objects field by field. Assistant id 7 is the argument that ties every service call
 * to the one loaded config row.
 */
package kd.qmc.pqt.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.qmc.pqt.core.model.agent.ChatMessage;
import kd.qmc.pqt.core.model.agent.ChatSession;
import kd.qmc.pqt.core.model.agent.ChatSessionPageQuery;
import kd.qmc.pqt.core.model.agent.PageQuery;
import kd.qmc.pqt.core.model.agent.PageResult;
import kd.qmc.pqt.core.model.domain.AssistantSkill;
import kd.qmc.pqt.core.model.domain.GaiInitConfig;
import kd.qmc.pqt.core.model.eightd.ChatSessionInfo;
import kd.qmc.pqt.core.service.impl.ChatSdkServiceImpl;
import kd.qmc.pqt.core.util.GaiUtils;
import standin.DataStore;
import standin.HostServer;

/** The legacy GAI chat portal's services (jobs.md F4) on stored gai_* records. */
class LegacyChatServicesTest {

    @BeforeEach
    void setUp() {
        HostServer.prepare();
        // The comma-separated chatsessiontag is what the session page is expected to hand back as
        // its options, split into the two entries "8D" and "质量".
        load("gai_gpt_assistant_config", "[{id:7,number:'8D',name:'8D助手',introduce:'质量问题分析',openingspeech:'你好',chatsessiontag:'8D,质量'}]");
        // cs-3 is newer than the rest but was created by user 2, and cs-4 has no lastmessagetime.
        // The expected first page of one, cs-2 (2024-03-03 10:00), therefore leaves out cs-3 and
        // puts cs-2 ahead of cs-1 (2024-03-02).
        load("gai_chat_session", "[{id:11,chatsessionid:'cs-1',name:'泵体漏油',enable:'1',assistantid:7,creator:1,lastmessagetime:'2024-03-02 10:00:00',tag:'8D'},"
                + "{id:12,chatsessionid:'cs-2',name:'电机异响',enable:'1',assistantid:7,creator:1,lastmessagetime:'2024-03-03 10:00:00'},"
                + "{id:13,chatsessionid:'cs-3',name:'他人的会话',enable:'1',assistantid:7,creator:2,lastmessagetime:'2024-03-04 10:00:00'},"
                + "{id:14,chatsessionid:'cs-4',name:'空会话',enable:'1',assistantid:7,creator:1}]");
    }

    private static void load(String entity, String json) {
        // The JSON texts use unquoted keys and single quotes, which fastjson's parseArray accepts;
        // the parsed array goes to DataStore under the entity name.
        DataStore.load(entity, JSON.parseArray(json));
    }

    @Test
    void chatSessionPageListsTheUsersSessionsNewestFirst() {
        ChatSessionPageQuery query = new ChatSessionPageQuery();
        // A page size of 1 leaves further sessions behind the first, so isHasMore is expected to
        // be true.
        query.setPageSize(1);
        PageResult<ChatSession> page = ChatService.getChatSessionPage(query, 7);
        assertEquals(List.of("cs-2"), page.getList().stream().map(ChatSession::getId).collect(Collectors.toList()));
        assertTrue(page.isHasMore());
        assertEquals(List.of("8D", "质量"), page.getOptions());
        // a cursor whose session is gone starts again from the newest
        query.setLasId(999L);
        assertEquals(List.of("cs-2"), ChatService.getChatSessionPage(query, 7).getList().stream().map(ChatSession::getId).collect(Collectors.toList()));
    }

    @Test
    void chatMessagePageGivesMessagesWithRunStatusTraceAndThoughts() {
        // Message 103 is disabled, so the page lists only 101 and 102. Its content still reaches
        // the answer as a run step, because step 601 points at it through stepchatitemid 103.
        load("gai_chat_message", "[{id:101,sessionid:11,enable:'1',creatorid:1,type:0,content_tag:'泵体漏油怎么办',createtime:'2024-03-02 09:59:00'},"
                + "{id:102,sessionid:11,enable:'1',creatorid:1,type:1,content_tag:'请先确认漏油位置',runid:501,chattraceid:'tr-1',skillid:901,skilltype:'AGENT',createtime:'2024-03-02 10:00:00'},"
                + "{id:103,sessionid:11,enable:'0',creatorid:1,type:2,content_tag:'检索知识库',runid:501,runstepid:601,createtime:'2024-03-02 09:59:30'}]");
        // Run 501 is joined to message 102 by runid. The one-element trace array in metadata_tag
        // gives a trace size of 1. Step 601's type 'tool|知识检索' yields the step type name after the
        // bar. Its <think> details yield the first step message, "先查相似案例".
        load("gai_run", "[{id:501,runstatus:'completed',sessionid:11,metadata_tag:'{\"trace\":[{\"step\":\"retrieve\"}]}',gai_run_step_entry:["
                + "{id:601,type:'tool|知识检索',stepstatus:'completed',stepchatitemid:103,stepdetails_tag:'<think>先查相似案例</think>'}]}]");
        // an agent without a picture
        load("gai_agent", "[{id:901,number:'AG-1',name:'分析智能体'}]");
        PageQuery query = new PageQuery();
        query.setUserId(1L);
        // Ten is more than the two enabled messages, so the whole session fits on one page.
        query.setPageSize(10);
        List<ChatMessage> messages = ChatService.getChatMessagePage("cs-1", query).getList();
        assertEquals(List.of("101", "102"), messages.stream().map(ChatMessage::getMessageId).collect(Collectors.toList()));
        ChatMessage answer = messages.get(1);
        assertEquals("completed", answer.getRunStatus());
        assertEquals(1, answer.getTrace().size());
        assertEquals(List.of("先查相似案例", "检索知识库"), answer.getRunStepMessageList().stream().map(m -> m.getMessage()).collect(Collectors.toList()));
        assertEquals("知识检索", answer.getRunStepMessageList().get(1).getStepTypeName());
        // The skill comes from gai_agent 901, reached through message 102's skillid with skilltype
        // AGENT.
        assertEquals("分析智能体", answer.getSkill().getName());
    }

    @Test
    void initGaiConfigCarriesAssistantSessionUserAndAgreement() {
        // This agreement row for user 1 is what makes isUserAgree true.
        load("gai_user_agreement", "[{user:1,isagree:true,agreetime:'2024-03-01 08:00:00'}]");
        GaiInitConfig config = GaiUtils.getInitGaiConfig(new ChatSessionInfo("cs-1"), 7);
        assertEquals("cs-1", config.getChatSessionId());
        assertEquals("8D助手", config.getAssistantName());
        assertEquals("你好", config.getOpeningSpeech());
        assertTrue(config.isUserAgree());
        assertEquals("1", config.getChatUser().getUserId());
        // No avatar data is loaded for user 1, so the avatar is expected to point at a default
        // image.
        assertTrue(config.getAvatar().contains("Cosmic_48_48.png"));
    }

    @Test
    void chatSdkSessionCarriesTheEnabledTaskFlowsAsSkills() {
        // Process 802 has enable '0', so only 801 becomes a skill. Its filetypes JSON array
        // '["png","jpg"]' is expected to come back joined as "png,jpg".
        load("gai_process", "[{id:801,enable:'1',number:'8D',name:'8D分析',servicedesc:'8D问题分析',isnew:true,isupload:true,maxuploadnums:3,"
                + "filetypes:'[\"png\",\"jpg\"]',entryentity_suggestedask:[{question:'如何填写D2？'}]},{id:802,enable:'0',number:'old',name:'旧流程'}]");
        // No session row is given for this call; the returned info is only checked for a non-empty
        // session id.
        ChatSessionInfo info = ChatSdkServiceImpl.getInstance().getChatSessionInfo(7);
        assertTrue(!info.getChatSessionId().isEmpty());
        AssistantSkill skill = info.getSkillList().get(0);
        assertEquals(1, info.getSkillList().size());
        assertEquals("8D分析", skill.getName());
        assertEquals("png,jpg", skill.getResourceVO().getResources());
        assertEquals("如何填写D2？", skill.getSuggestedAsks().get(0).getQuestion());
    }
}
