/*
 * Looks up one stage of the structured case data for the first selected knowledge case and writes
 * that stage's text to a configurable state key. Status messages are pushed to the chat as it
 * goes. Only pro licenses perform the lookup. A non-pro license, an empty selection, empty
 * content, or any exception all leave an empty string under the key, so later nodes always find a
 * value. Each chat message is immediately followed by pushStreamDone.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.OverAllState;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.KbCaseStructuredRepository;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;

/**
 * 知识库案例查询节点
 * <p>
 * 根据 SELECTED_KNOWLEDGE_CASE_IDS 读取缓存中的结构化案例数据，
 * 并将指定阶段的内容写入对应的 state key。
 * <p>
 * 本节点基于 {@link KbCaseStructuredRepository} 查询某一阶段的结构化内容，供后续分析环节作为参考。
 */
public class KbCaseQueryNode extends AbstractTemplateNode {

    private static final Log logger = LogFactory.getLog(KbCaseQueryNode.class);
    /**
     * Stage key passed to findStageByDocumentId. It selects which part of the case is returned.
     */
    private final String stage;
    /**
     * Every path through doExecute writes exactly one entry, under this key.
     */
    private final String resultStateKey;

    /**
     * 构造函数。
     *
     * @param nodeId     节点标识
     * @param stage      知识库结构化案例中的阶段 key
     * @param resultStateKey 写入到 OverAllState 的 key
     */
    public KbCaseQueryNode(String nodeId, String stage, String resultStateKey) {
        super(nodeId);
        this.stage = stage;
        this.resultStateKey = resultStateKey;
    }

    /**
     * 创建节点
     *
     * @param nodeId 节点 ID
     */
    public static KbCaseQueryNode create(String nodeId, String stage, String resultStateKey) {
        return new KbCaseQueryNode(nodeId, stage, resultStateKey);
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        // The returned map only ever holds resultStateKey, with either the stage content or "".
        Map<String, Object> result = new HashMap<>(16);
        // Obtained before the try block, so a failure while getting the pusher is not turned into
        // an empty result.
        MessagePusher messagePusher = getMessagePusher(state);
        try {
            // Defaults to "" when license_type is absent, and that value is then passed to
            // fromLicenseCode.
            String licenseTypeCode = state.value("license_type", "");
            LicenseGroupType licenseType = LicenseGroupType.fromLicenseCode(licenseTypeCode);
            logger.info("[KbCaseQueryNode][{}] 从 state 读取许可类型: {}", stage, licenseTypeCode);
            // 非专业版不支持知识库案例查询
            if (!licenseType.isProVersion()) {
                // 推送「当前许可不支持知识库案例查询」提示
                messagePusher.pushChat(
                        ResManager.loadKDString(
                                "当前许可不支持知识库案例查询，已跳过检索。",
                                "KbCaseQueryNode_1",
                                "qmc-pqt-8dcore",
                                new Object[0]),
                        0);
                // Each status message is closed with pushStreamDone before the next step, and the
                // same pattern is used for every message below.
                messagePusher.pushStreamDone();
                // 返回空字符串，表示未查询到知识库案例
                result.put(resultStateKey, "");
                return result;
            }
            // 读取当前选中的案例 ID 数组
            String caseIdsJson = state.value(
                    "selected_knowledge_case_ids",
                    "[]"
            );

            // When the key is absent, the default "[]" gives an empty list, which takes the "no
            // case selected" branch.
            List<String> documentIds = SerializationUtils.fromJsonStringToList(
                    caseIdsJson, String.class);
            if (documentIds == null || documentIds.isEmpty()) {
                messagePusher.pushChat(
                        ResManager.loadKDString(
                                "未选择知识库参考案例，已跳过检索。",
                                "KbCaseQueryNode_2",
                                "qmc-pqt-8dcore",
                                new Object[0]),
                        0);
                messagePusher.pushStreamDone();
                result.put(resultStateKey, "");
                return result;
            }

            messagePusher.pushChat(
                    ResManager.loadKDString(
                            "正在检索历史分析案例与相关知识，预计耗时 2~3 秒…",
                            "KbCaseQueryNode_0",
                            "qmc-pqt-8dcore",
                            new Object[0]),
                    0);
            // This progress notice is pushed before the lookup, so it appears even if the lookup
            // then finds nothing or fails.
            messagePusher.pushStreamDone();

            // 只取第一个 documentId 作为参考案例
            String documentId = documentIds.get(0);
            // Only the first id is used. For ["A","B"], stage content comes from "A" alone and "B"
            // is ignored.
            String content = KbCaseStructuredRepository.getInstance()
                    .findStageByDocumentId(documentId, stage);

            // isNotEmpty is false for both null and "", so a missing stage leads to the "not
            // found" message and an empty result.
            if (StringUtils.isNotEmpty(content)) {
                // 推送「检索到相关历史案例」提示
                messagePusher.pushChat(
                        ResManager.loadKDString(
                                "检索到了相关历史案例，将基于此做进一步分析。",
                                "KbCaseQueryNode_3",
                                "qmc-pqt-8dcore",
                                new Object[0]),
                        0);
                messagePusher.pushStreamDone();

                result.put(resultStateKey, content);
            } else {
                // 推送「未检索到相关案例」提示
                messagePusher.pushChat(
                        ResManager.loadKDString(
                                "未检索到相关历史案例，将直接基于当前问题进行分析。",
                                "KbCaseQueryNode_4",
                                "qmc-pqt-8dcore",
                                new Object[0]),
                        0);
                messagePusher.pushStreamDone();
                result.put(resultStateKey, "");
            }
        } catch (Exception e) {
            // 异常时写入空字符串，不中断主流程
            logger.warn("[{}] 查询知识库案例{}阶段结构化内容失败", stage, stage, e);
            // Exceptions from message pushes also land here, so a failed push after a successful
            // lookup still discards the content and writes "".
            result.put(resultStateKey,"");
        }
        return result;
    }

    /**
     * 获取 MessagePusher 实例
     * <p>
     * 优先从状态中获取预置实例，如果不存在则创建新实例
     *
     * @param state 状态对象
     * @return MessagePusher 实例
     */
    private MessagePusher getMessagePusher(OverAllState state) {
        // instanceof is false for a missing or null entry, which falls through to the factory. A
        // pusher created there is not stored back into the state.
        Object pusherObj = state.data().get("messagePusher");
        if (pusherObj instanceof MessagePusher) {
            return (MessagePusher) pusherObj;
        }
        return MessagePusherFactory.createMessagePusher(state.data());
    }
}
