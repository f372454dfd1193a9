/*
 * Serves the 8D assistant front end through two entry points. event reads an action and its data,
 * handles stopStream itself by removing the pusher registered for that session and trace, and
 * passes any other action to the handler registered for it, or answers with an error. chat returns
 * a BlockingIterator at once, registered under the session and trace ids. On the calling thread it
 * loads or creates the session, checks and charges the license, sets up the MAAS context, saves
 * the user message and builds a CapabilityContext. It then runs the capability handler on
 * New8dThreadPool, which streams messages into the iterator; the worker closes the iterator if it
 * was started, and otherwise chat's own finally block does.
 */
package kd.qmc.pqt.new8d;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.GaiErrorCode;
import kd.qmc.pqt.core.enums.RequestActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.core.util.GaiExceptionUtil;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.capability.CapabilityFactory;
import kd.qmc.pqt.new8d.capability.CapabilityHandler;
import kd.qmc.pqt.new8d.capability.CapabilityInitializer;
import kd.qmc.pqt.new8d.config.MaasContext;
import kd.qmc.pqt.new8d.config.New8dThreadPool;
import kd.qmc.pqt.new8d.constant.MessagePersistenceConst;
import kd.qmc.pqt.new8d.handler.EventHandler;
import kd.qmc.pqt.new8d.handler.EventHandlerRegistry;
import kd.qmc.pqt.new8d.model.MessageRecord;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.persistence.MessagePersistenceFactory;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;
import kd.qmc.pqt.new8d.utils.LicenseUtils;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;
import kd.qmc.pqt.new8d.utils.StreamingMessageHelper;

/**
 * 8D 助手前端入口
 *
 * <p>接收前端事件请求，通过 EventHandlerRegistry 分发到对应的事件处理器；
 * 对话请求（chat）在工作线程中执行能力处理器，消息以 SSE 形式写入返回的迭代器。</p>
 *
 * <p>请求格式：</p>
 * <pre>
 * {
 *   "action": "事件名称",   // 如 newChat、listHistorys、getHistory
 *   "data": {...}           // 事件参数
 * }
 * </pre>
 */
public class New8dEndpoint {

    private static final Log logger = LogFactory.getLog(New8dEndpoint.class);

    /**
     * 处理前端事件
     *
     * @param request 请求体
     * @return 响应结果
     */
    public Map<String, Object> event(JSONObject request) {
        String action = request.getString("action");
        JSONObject data = request.getJSONObject("data");
        // Missing data becomes an empty object, so the getString calls below and the handler never
        // receive null.
        if (data == null) {
            data = new JSONObject();
        }
        String chatSessionId = data.getString("chatSessionId");

        // 停止流式输出
        if (RequestActionType.stopStream.name().equals(action)) {
            // stopStream is checked before the registry lookup, so it needs no registered handler;
            // it only removes the pusher registered for this session and trace and reports the
            // stop.
            logger.info("stopStream: chatSessionId={}", chatSessionId);
            MessagePusherFactory.remove(chatSessionId, data.getString("chatTraceId"));
            return ResponseResultHelper.buildStopStream(chatSessionId);
        }

        // 按事件名称分发
        EventHandler handler = EventHandlerRegistry.getHandler(action);
        // An unknown or null action is answered with an error response that carries the session
        // id, not with an exception.
        if (handler == null) {
            logger.warn("未注册的事件: {}", action);
            String msg = ResManager.loadKDString("未知事件：{0}", "New8dEndpoint_0", "qmc-pqt-8dcore", action);
            return ResponseResultHelper.buildErrMsg(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.ERR_ASSISTANT, msg), chatSessionId);
        }
        return handler.handle(data);
    }

    /**
     * 处理对话请求
     *
     * @param request 请求体 {chatSessionId, chatTraceId, query, capabilityId, capabilityType, attachmentIds}
     * @return SSE 消息迭代器（立即返回，处理结束后关闭）
     */
    public BlockingIterator<String> chat(JSONObject request) {
        String chatSessionId = request.getString("chatSessionId");
        String chatTraceId = request.getString("chatTraceId");
        String capabilityId = request.getString("capabilityId");
        String capabilityType = request.getString("capabilityType");
        JSONArray ids = request.getJSONArray("attachmentIds");
        // Without attachmentIds the list is empty rather than null, so the later steps can iterate
        // it.
        List<Long> attachmentIds = ids != null ? ids.toJavaList(Long.class) : new ArrayList<>();

        BlockingIterator<String> iterator = new BlockingIterator<>();
        // Registration comes before any work, so a stopStream for the same session and trace can
        // find this stream even while setup is still running.
        MessagePusherFactory.register(chatSessionId, chatTraceId, iterator);
        SseMessagePusher pusher = new SseMessagePusher(chatSessionId, chatTraceId, capabilityId);
        StreamingMessageHelper helper = new StreamingMessageHelper(pusher);
        // Stays false until the task has been handed to the pool; while it is false the finally
        // block closes the iterator, so early returns and failures still end the stream.
        boolean running = false;
        try {
            // 会话
            SessionRepository repository = new SessionRepository();
            SessionRecord session = repository.getOrCreate(chatSessionId, capabilityId, capabilityType);
            repository.updateLastMessageTime(session.getId());
            pusher.sessionIdForPersistence(session.getId());

            // 许可校验：无可用许可时拒绝；新会话扣减许可并记录许可类型
            EightDAgentConfigService config = EightDAgentConfigService.getInstance();
            String licenseType = session.getLicenseType();
            LicenseGroupType type = LicenseUtils.getCurrentLicenseType();
            // With no license the error is pushed and the iterator returned; the finally block
            // still closes it because running is false.
            if (type == LicenseGroupType.NONE) {
                helper.error(ResManager.loadKDString("许可不足，请联系管理员。", "New8dEndpoint_1", "qmc-pqt-8dcore"));
                helper.complete();
                return iterator;
            }
            // Only a session with no stored license type is charged, so later messages in the same
            // session reuse the stored type without a second deduction.
            if (StringUtils.isEmpty(licenseType)) {
                LicenseUtils.deductLicense(type);
                licenseType = type.getLicenseCode();
                repository.updateLicenseType(session.getId(), licenseType);
            }

            // MAAS 上下文
            if (config.isMaasMode()) {
                // Values already stored on the session win over fresh ones, and they are written
                // back below so later turns keep the same scene session and key.
                String sceneSessionId = StringUtils.isNotEmpty(session.getMaasSceneSessionId())
                        ? session.getMaasSceneSessionId() : MaasContext.generateSceneSessionId();
                String apiKey = StringUtils.isNotEmpty(session.getMaasApiKey()) ? session.getMaasApiKey() : config.getMaasApiKey();
                MaasContext.set(licenseType, sceneSessionId);
                MaasContext.cacheApiKey(apiKey);
                MaasContext.setLicenseType(licenseType);
                repository.updateMaasInfo(session.getId(), apiKey, sceneSessionId);
            }

            // 保存用户消息并绑定附件（使用会话主键）
            MessageRecord message = new MessageRecord();
            message.setSessionId(session.getId());
            message.setChatTraceId(chatTraceId);
            message.setType(MessagePersistenceConst.TYPE_USER);
            message.setTargetArea(MessagePersistenceConst.AREA_RIGHT);
            message.setContentTag(MessageContentBuilder.buildContentTag(request.getString("query"), attachmentIds));
            message.setMsgStatus(MessagePersistenceConst.STATUS_SENT);
            message.setEnable("1");
            // The saved record replaces the local one because binding the attachments and building
            // the context both need its id.
            message = MessagePersistenceFactory.getInstance().save(message);
            MessageContentBuilder.bindAttachmentMessage(attachmentIds, String.valueOf(session.getId()), message.getId());

            CapabilityContext context = CapabilityContext.builder()
                    .sessionId(session.getId())
                    .chatSessionId(chatSessionId)
                    .chatTraceId(chatTraceId)
                    .capabilityId(capabilityId)
                    .capabilityType(capabilityType)
                    .query(request.getString("query"))
                    .rawParams(request)
                    .attachmentIds(attachmentIds)
                    .userMessageId(message.getId())
                    .licenseType(licenseType)
                    .messagePusher(pusher)
                    .messageHelper(helper)
                    .build();
            CapabilityInitializer.initialize();
            CapabilityHandler handler = CapabilityFactory.getHandler(capabilityId, capabilityType);
            // Failures inside the handler are reported through fail, and the worker's finally
            // block closes the iterator when the handler ends.
            New8dThreadPool.execute(() -> {
                try {
                    handler.execute(context);
                } catch (Exception e) {
                    fail(helper, e);
                } finally {
                    close(iterator, chatSessionId, chatTraceId);
                }
            });
            running = true;
        } catch (Exception e) {
            fail(helper, e);
        } finally {
            // Runs on every exit from chat, whether or not the worker was started, so the MAAS
            // values set above are cleared before chat returns.
            MaasContext.clear();
            if (!running) {
                close(iterator, chatSessionId, chatTraceId);
            }
        }
        return iterator;
    }

    /**
     * Logs the cause, sends its message to the client as an error and completes the output; the
     * iterator itself is closed separately by close.
     */
    private static void fail(StreamingMessageHelper helper, Exception e) {
        logger.error("chat failed", e);
        helper.error(e.getMessage());
        helper.complete();
    }

    /**
     * Removes the registration made at the start of chat and then closes the iterator, which ends
     * the stream returned to the caller.
     */
    private static void close(BlockingIterator<String> iterator, String chatSessionId, String chatTraceId) {
        MessagePusherFactory.remove(chatSessionId, chatTraceId);
        iterator.close();
    }
}
