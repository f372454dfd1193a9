/*
 * Checks two paths that reach the user centre: the getLicenseInfo event with the IGA licence
 * setting on, and a MAAS-mode chat call whose LLM key must come from the user centre. The host
 * server starts once on a port it picks itself, and an LLM handler is mounted at /maas; before
 * passing each request on, the handler records its headers into SEEN so the tests can check what
 * the gateway was sent. Each test re-prepares the host, and MaasContext is cleared afterwards so a
 * session or cached key cannot carry into the next test.
 */
package kd.qmc.pqt.new8d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.nova.core.data.message.UserMessage;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.config.MaasContext;
import kd.qmc.pqt.new8d.utils.LicenseUtils;
import standin.DataStore;
import standin.HostServer;
import standin.LlmServer;
import standin.UserCenterServer;

/** The user centre (jobs.md H2–H5): the licence in IGA mode, and the LLM key of MAAS mode. */
class UserCentreTest {

    /** What the LLM stand-in was called with, behind the MAAS URL. */
    private static final Map<String, String> SEEN = new ConcurrentHashMap<>();
    /**
     * Port returned by HostServer.start; the MAAS base URL in the second test is built from it.
     */
    private static int port;

    @BeforeAll
    static void serve() throws Exception {
        port = HostServer.start(0);
        HostServer.mount("/maas", exchange -> {
            // Header names are stored lower-cased so lookups such as "authorization" match
            // whatever case the client sent; only the first value of each header is kept.
            exchange.getRequestHeaders().forEach((name, values) -> SEEN.put(name.toLowerCase(), values.get(0)));
            new LlmServer().handle(exchange);
        });
    }

    @BeforeEach
    void setUp() {
        // Runs before each test so the two tests start from the same prepared host.
        HostServer.prepare();
    }

    @AfterEach
    void tearDown() {
        // Drops the scene session and any cached API key set during the test.
        MaasContext.clear();
    }

    @Test
    void licenceInfoInIgaModeStillShowsNoLicence() {
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'EIGHTD_USE_IGA_LICENSE',value:'true'}]"));
        // Overwrites any cached token with null, so the non-null check at the end can pass only if
        // this event fetched a fresh token from the user centre.
        AppCache.get(LicenseUtils.CACHE_REGION).put(LicenseUtils.CACHE_KEY_TOKEN, null, 0);
        Map<String, Object> result = new New8dEndpoint().event(JSON.parseObject("{action:'getLicenseInfo',data:{}}"));
        // The endpoint returns a map; it is serialised and reparsed to JSON to reach
        // actionList[0].data.
        JSONObject data = JSON.parseObject(JSON.toJSONString(result)).getJSONArray("actionList").getJSONObject(0).getJSONObject("data");
        assertFalse(data.getBooleanValue("hasLicense"));
        assertEquals("NONE", data.getString("currentLicenseType"));
        assertEquals(0, data.getJSONArray("groups").size());
        // the user centre was reached: its token is cached
        assertNotNull(AppCache.get(LicenseUtils.CACHE_REGION).get(LicenseUtils.CACHE_KEY_TOKEN, String.class));
    }

    @Test
    void maasChatModelCallsTheLlmWithTheKeyFromTheUserCentre() {
        // Removes any stored key and base URL so the key has to come from the user centre and the
        // only URL is the one loaded on the next line.
        DataStore.delete("pqt_8d_param", new QFilter[]{new QFilter("number", "in", List.of("EIGHTD_AI_API_KEY", "EIGHTD_AI_MAAS_BASE_URL"))});
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'EIGHTD_AI_MAAS_BASE_URL',value:'http://127.0.0.1:" + port + "/maas'}]"));
        MaasContext.set("8D_L", MaasContext.generateSceneSessionId());
        // The LLM handler answers with the user text, so the echoed question shows the request
        // went through /maas.
        String answer = ChatConfig.chatClient().request(ChatConfig.requestOptions()).user("泵体漏油").call().aiMessage().getText();
        assertEquals("泵体漏油", answer);
        assertEquals("Bearer " + UserCenterServer.llmSecret("ai_8d"), SEEN.get("authorization"));
        assertEquals("ai_8d", SEEN.get("x-maas-source-code"));
        // The key obtained for source code "ai_8d" is also cached in MaasContext, not just sent
        // once.
        assertEquals(UserCenterServer.llmSecret("ai_8d"), MaasContext.getCachedApiKey());
        // the agents' streaming model sends the same gateway headers
        SEEN.clear();
        // blockLast waits for the stream to finish, so the headers are recorded before they are
        // checked; SEEN was cleared just before, so the entry must come from this call.
        ChatConfig.streamingChatModel().stream(List.of(new UserMessage("泵体漏油"))).blockLast();
        assertEquals("ai_8d", SEEN.get("x-maas-source-code"));
    }
}
