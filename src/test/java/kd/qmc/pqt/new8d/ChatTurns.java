package kd.qmc.pqt.new8d;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.httpsse.core.BlockingIterator;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.capability.CapabilityFactory;
import kd.qmc.pqt.new8d.capability.CapabilityInitializer;
import kd.qmc.pqt.new8d.constant.MessagePersistenceConst;
import kd.qmc.pqt.new8d.model.MessageRecord;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.persistence.MessagePersistenceFactory;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;
import kd.qmc.pqt.new8d.utils.StreamingMessageHelper;

/**
 * One chat turn behind the licence check: the CapabilityContext built as New8dEndpoint.chat builds it after
 * its check (jobs.md §4.1 a, d, e, f) and the handler run to its end. HostServer must be serving (the LLM
 * stand-in at /llm) and prepared. A failing turn ends as the start ends it: an error event, then complete.
 */
public final class ChatTurns {

    private ChatTurns() {
    }

    /** Runs one turn of chatSessionId with the given licence code; returns the SSE strings the host would send. */
    public static List<String> turn(String chatSessionId, String capabilityId, String licenseType, String query,
                                    Long... attachmentIds) throws Exception {
        String chatTraceId = UUID.randomUUID().toString();
        List<Long> ids = Arrays.asList(attachmentIds);
        SessionRecord session = new SessionRepository().getOrCreate(chatSessionId, capabilityId, "eightd");

        MessageRecord message = new MessageRecord();
        message.setSessionId(session.getId());
        message.setChatTraceId(chatTraceId);
        message.setType(MessagePersistenceConst.TYPE_USER);
        message.setTargetArea(MessagePersistenceConst.AREA_RIGHT);
        message.setContentTag(MessageContentBuilder.buildContentTag(query, ids));
        message.setMsgStatus(MessagePersistenceConst.STATUS_SENT);
        message.setEnable("1");
        message = MessagePersistenceFactory.getInstance().save(message);
        MessageContentBuilder.bindAttachmentMessage(ids, String.valueOf(session.getId()), message.getId());

        BlockingIterator<String> iterator = new BlockingIterator<>();
        MessagePusherFactory.register(chatSessionId, chatTraceId, iterator);
        SseMessagePusher pusher = new SseMessagePusher(chatSessionId, chatTraceId, capabilityId).sessionIdForPersistence(session.getId());
        StreamingMessageHelper helper = new StreamingMessageHelper(pusher);
        CapabilityContext context = CapabilityContext.builder().sessionId(session.getId()).chatSessionId(chatSessionId)
                .chatTraceId(chatTraceId).capabilityId(capabilityId).capabilityType("eightd").query(query)
                .attachmentIds(new ArrayList<>(ids)).userMessageId(message.getId()).licenseType(licenseType)
                .messagePusher(pusher).messageHelper(helper).build();
        CapabilityInitializer.initialize();
        try {
            CapabilityFactory.getHandler(capabilityId, "eightd").execute(context);
        } catch (Exception e) {
            // as the start does (jobs.md §4.1 h)
            helper.error(e.getMessage());
            helper.complete();
        } finally {
            MessagePusherFactory.remove(chatSessionId, chatTraceId);
            iterator.close();
        }
        List<String> sse = new ArrayList<>();
        iterator.forEachRemaining(sse::add);
        return sse;
    }

    /**
     * The actions of the SSE strings, streamDone left out, each as "type area" (a flat event: its name)
     * mapped to its message: entries "chat 8d_d2data" → stage JSON, "completed" → its text, ...
     */
    public static List<String[]> actions(List<String> sse) {
        List<String[]> actions = new ArrayList<>();
        for (String s : sse) {
            JSONObject o = JSON.parseObject(s);
            if (!o.containsKey("actionList")) {
                actions.add(new String[]{o.getString("event"), o.getString("message")});
                continue;
            }
            for (JSONObject a : o.getJSONArray("actionList").toJavaList(JSONObject.class)) {
                JSONObject d = a.getJSONObject("data");
                String area = d.getString("targetArea");
                if (!"streamDone".equals(a.getString("type"))) {
                    actions.add(new String[]{a.getString("type") + (area == null ? "" : " " + area), d.getString("message")});
                }
            }
        }
        return actions;
    }

    /** The actions' "type area" entries joined by ", ". */
    public static String kinds(List<String[]> actions) {
        return actions.stream().map(a -> a[0]).collect(Collectors.joining(", "));
    }

    /** The messages of the actions of one "type area". */
    public static List<String> messages(List<String[]> actions, String kind) {
        return actions.stream().filter(a -> a[0].equals(kind)).map(a -> a[1]).collect(Collectors.toList());
    }

    /** The text of the report the last "chat 8d_report_download" message links at index (0 docx, 1 pptx), downloaded. */
    public static String reportText(List<String[]> actions, int index) throws Exception {
        List<String> downloads = messages(actions, "chat 8d_report_download");
        String url = JSON.parseObject(downloads.get(downloads.size() - 1)).getJSONArray("reportDownloadUrls").getJSONObject(index).getString("fileUrl");
        byte[] file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        if (index == 0) {
            try (XWPFWordExtractor word = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(file)))) {
                return word.getText();
            }
        }
        try (XMLSlideShow ppt = new XMLSlideShow(new ByteArrayInputStream(file))) {
            return new SlideShowExtractor<>(ppt).getText();
        }
    }
}
