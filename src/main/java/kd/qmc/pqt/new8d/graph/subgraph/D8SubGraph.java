/*
 * Builds the final 8D stage as a state graph. It announces the stage, seeds d8_data and a feedback
 * prompt, has an LLM write the team recognition JSON, displays it and waits for human feedback. An
 * LLM then classifies the feedback into an intent. Confirm generates WORD and PPT reports and ends
 * the graph. Modify sends the request to a second LLM whose JSON reply is parsed into per-stage
 * updates. Any other intent loops back to feedback. Nodes talk only through state keys such as
 * d8_data, modify_return, next_node_id and d8_confirm_intent, so the names used by producers and
 * routers must match.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.util.ConvertUtils;
import kd.qmc.pqt.new8d.advisor.JsonRetryAdvisor;
import kd.qmc.pqt.new8d.attachment.model.FileUploadResult;
import kd.qmc.pqt.new8d.enums.ReportFormatEnum;
import kd.qmc.pqt.new8d.exception.AIDataParseException;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.graph.node.HumanFeedbackNode;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.graph.node.MessageNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.service.EightDReportGenerationService;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * D8子图：团队表彰与报告生成流程
 *
 * <p>流程：</p>
 * <ol>
 *   <li>progress_node → message_enter → init → summary(LLM) → display → human_feedback</li>
 *   <li>human_feedback → confirm_intent(LLM) → parse_intent</li>
 *   <li>parse_intent --{CONFIRM}--> report_generate → END</li>
 *   <li>parse_intent --{MODIFY}--> update_report(LLM) → parse_modify_return</li>
 *   <li>parse_modify_return --{success}--> display</li>
 *   <li>parse_modify_return --{other}--> human_feedback（循环）</li>
 *   <li>parse_intent --{other}--> human_feedback（循环）</li>
 * </ol>
 *
 * <p>支持 HITL 中断/恢复：D8是最终阶段，无下游阶段，确认后生成报告并结束流程</p>
 */
public class D8SubGraph extends AbstractSubGraph {

    private static final Log logger = LogFactory.getLog(D8SubGraph.class);

    public D8SubGraph(GraphContext context) {
        super(context);
    }

    /**
     * Reports d8_human_feedback as the single interrupt point of this subgraph; every other node
     * runs through without pausing for the user.
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        return Collections.singletonList("d8_human_feedback");
    }

    /**
     * Each of these keys is overwritten on every write rather than merged, so a second modify
     * round replaces the previous d8_data, intent and feedback prompt instead of accumulating
     * them.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d8_data", KeyStrategy.REPLACE);
        strategyMap.put("d8_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d8_human_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("d8_enhanced_query", KeyStrategy.REPLACE);
    }

    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 进度追踪节点
        CustomNode progressNode = createProgressNode("D8", "8d_d8data");

        // 入场消息节点
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d8_message_enter")
                .messages(ResManager.loadKDString("进入D8最终的团队表彰。", "D8SubGraph_0", "qmc-pqt-8dcore", new Object[0]))
                .build();

        // 初始化数据节点
        CustomNode initNode = CustomNode.of("d8_init", Jdk8Compatible.Map.of(
                "d8_data", "{}",
                "d8_human_feedback_message", ResManager.loadKDString("8D主流程已经完成，请检查D1～D8的数据是否还有补充或修改。如确认无误，下一步我会生成8D报告文档。", "D8SubGraph_2", "qmc-pqt-8dcore", new Object[0])));

        // 团队表彰汇总节点（LLM）
        LlmNode summaryNode = LlmNode.builder()
                .nodeId("d8_summary")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D8_TEAM_RECOGNITION))
                .userPrompt(promptService.getUserPrompt(PromptCode.D8_TEAM_RECOGNITION))
                .requestOptions(requestOptions())
                .outputKey("d8_data")
                .chatClient(chatClient())
                .build();

        // 报告生成节点（业务逻辑）
        CustomNode reportGenerateNode = new CustomNode("d8_report_generate", state -> {
            // Missing keys default to an empty chat session id and 0L, which the guard below
            // treats as nothing to generate.
            String chatSessionId = state.value("chatSessionId", "");
            Object sessionIdRaw = state.value("sessionId", 0L);
            // sessionId may be stored as a Long, another Number, a list or a string; extractLong
            // normalizes it, so the list [42] yields 42 and the string "abc" yields 0.
            Long sessionId = extractLong(sessionIdRaw);
            // The raw value and its class are logged next to the converted id, so a 0 caused by an
            // unexpected type can be told apart from a truly missing session.
            logger.info("【D8报告生成】进入报告生成节点, sessionId={}, chatSessionId={}, sessionIdRaw={}, sessionIdRawType={}",
                    sessionId, chatSessionId, sessionIdRaw, sessionIdRaw != null ? sessionIdRaw.getClass().getName() : "null");

            // Whichever branch runs, the only state written back is reportGenerating=false.
            Map<String, Object> result = new HashMap<>();

            // Both a positive session id and a non-empty chat session id are required; otherwise
            // generation is skipped with a warning, and the node still flows to __END__.
            if (sessionId > 0 && !chatSessionId.isEmpty()) {
                MessagePusher pusher = getMessagePusher(state);
                EightDReportGenerationService reportService = new EightDReportGenerationService();

                // 收集所有生成的文件链接
                JSONArray urlArray = new JSONArray();

                // 生成 WORD 和 PPT 两种格式
                ReportFormatEnum[] formats = {ReportFormatEnum.WORD, ReportFormatEnum.PPT};

                // Formats are produced one after another, WORD first and then PPT, and each is
                // attempted independently of the other's outcome.
                for (ReportFormatEnum format : formats) {
                    try {
                        // A null or unsuccessful upload result is passed over quietly: nothing is
                        // added to the array, pushed or logged for that format.
                        FileUploadResult uploadResult = reportService.generateSingleReport(sessionId, chatSessionId, format);

                        if (uploadResult != null && uploadResult.isSuccess()) {
                            // 构建文件信息对象
                            JSONObject item = new JSONObject(true);
                            // Null fields are replaced by an empty string or 0 so every entry
                            // always has all four keys; new JSONObject(true) keeps the keys in
                            // insertion order.
                            item.put("fileUrl", uploadResult.getFileUrl() != null ? uploadResult.getFileUrl() : "");
                            item.put("fileId", uploadResult.getFileId() != null ? uploadResult.getFileId() : 0L);
                            item.put("fileName", uploadResult.getFileName() != null ? uploadResult.getFileName() : "");
                            item.put("fileSize", uploadResult.getFileSize() != null ? uploadResult.getFileSize() : 0L);
                            urlArray.add(item);

                            // 每生成一个格式就推送一次
                            if (pusher != null) {
                                // 构建对象作为推送数据
                                JSONObject msg = new JSONObject(true);
                                // The whole accumulated array is pushed, not only the new item, so
                                // when PPT also succeeds the second message carries both the WORD
                                // and the PPT entries and the download area can be redrawn from
                                // the latest message alone.
                                msg.put("reportDownloadUrls", urlArray);
                                // Each push goes to the 8d_report_download area with index 0 and
                                // is closed by pushStreamDone, so every format arrives as its own
                                // complete message.
                                pusher.pushChat(msg.toJSONString(), 0,
                                        MessageOptions.builder().targetArea("8d_report_download").build());
                                pusher.pushStreamDone();

                                logger.info("【D8报告生成】{}下载链接已推送: {}", format.getExtension(), msg.toJSONString());
                            }
                        }
                    } catch (Exception e) {
                        // The failure is caught per format, so an exception while building WORD
                        // still lets PPT be tried; the error is sent to the same download area as
                        // an object with error=true.
                        logger.error("【D8报告生成】{}报告生成异常", format.getExtension(), e);
                        if (pusher != null) {
                            // When the exception has no message, its simple class name is used
                            // instead, so the localized text always has a detail to fill {0}.
                            String errorDetail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                            // 对象格式错误信息
                            JSONObject errorMsg = new JSONObject(true);
                            errorMsg.put("error", true);
                            errorMsg.put("message", ResManager.loadKDString("报告生成失败：{0}", "D8SubGraph_1",
                                    "qmc-pqt-8dcore", new Object[]{errorDetail}));
                            pusher.pushChat(errorMsg.toJSONString(), 0,
                                    MessageOptions.builder().targetArea("8d_report_download").build());
                            pusher.pushStreamDone();
                        }
                        // 单个格式失败不影响另一个格式，继续尝试下一个
                    }
                }

                // Counts only formats that uploaded successfully, so 1 here means one of the two
                // reports is missing.
                logger.info("【D8报告生成】全部完成, 成功数量={}", urlArray.size());
                result.put("reportGenerating", false);
            } else {
                logger.warn("【D8报告生成】跳过：sessionId={}, chatSessionId={}", sessionId, chatSessionId);
                result.put("reportGenerating", false);
            }

            return result;
        });

        // 结果展示节点
        MessageNode displayNode = MessageNode.builder()
                .nodeId("d8_display")
                .messageOptions(MessageOptions.builder().targetArea("8d_d8data").build())
                .messageFunction(state -> state.value("d8_data", "{}"))
                .build();

        // Human Feedback 节点
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode(
                "d8_human_feedback",
                "d8_human_feedback_message",
                "D8"
        );
        // 意图识别节点（LLM）
        LlmNode confirmIntentNode = createConfirmIntentNode(
                "d8_confirm_intent",
                PromptCode.D8_INTENT_RECOGNITION,
                "human_feedback",
                "d8_confirm_intent"
        );

        // 修改输出节点（LLM）
        LlmNode modifyNode = LlmNode.builder()
                .nodeId("d8_update_report")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D8_TEAM_RECOGNITION_MODIFICATION))
                .userPrompt(promptService.getUserPrompt(PromptCode.D8_TEAM_RECOGNITION_MODIFICATION))
                .requestOptions(requestOptions())
                .outputKey("modify_return")
                .chatClient(chatClient())
                .build();

        // 解析意图节点
        CustomNode parseIntentNode = createParseIntentNode(
                "d8_parse_intent",
                "d8_confirm_intent",
                "d8_human_feedback_message"
        );

        // 解析修改返回节点（D8支持多阶段更新）
        CustomNode parseModifyReturnNode = new CustomNode("d8_parse_modify_return", state -> {
            // modify_return holds the raw JSON text that d8_update_report wrote; an empty object
            // is used when it is absent.
            String modifyReturnJson = state.value("modify_return", "{}");

            Map<String, Object> modifyReturnData;
            Object modifyMessage = null;
            List<Map<String, Object>> modifyDatas = null;
            try {
                // Any parse failure is rethrown as AIDataParseException carrying the raw text and
                // the modifyReturn tag, which stops this node instead of routing anywhere.
                modifyReturnData = SerializationUtils.fromJsonString(modifyReturnJson, Map.class);
            } catch (Exception e) {
                throw new AIDataParseException("Failed to parse modify return JSON", e, modifyReturnJson, "modifyReturn");
            }
            // Expected reply shape: status, data as a list of {stage, data} entries, plus optional
            // message and warning fields. When status does not convert to true, the reply's
            // message becomes the next feedback prompt.
            boolean status = ConvertUtils.toBoolean(modifyReturnData.get("status"));
            if (status) {
                Object modifyDataObj = modifyReturnData.get("data");
                // With a true status the data field must be a list; anything else fails parsing
                // rather than silently applying no updates.
                if (!(modifyDataObj instanceof List)) {
                    throw new AIDataParseException("MODIFY_DATA is not a List type", modifyReturnJson, "modifyReturn");
                }
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> tempModifyDatas = (List<Map<String, Object>>) modifyDataObj;
                modifyDatas = tempModifyDatas;
            } else {
                // 修改失败时，将返回的提示作为反馈消息
                modifyMessage = modifyReturnData.get("message");
            }

            if (status) {
                int i = 0;
                // saveImmediately(true) is set only when the pusher is an SseMessagePusher; other
                // pushers are used as they are.
                MessagePusher messagePusher = getMessagePusher(state);
                // 修改成功，修改数据需立即推送到前台
                if (messagePusher instanceof SseMessagePusher) {
                    ((SseMessagePusher) messagePusher).saveImmediately(true);
                }

                // next_node_id=d8_display makes the conditional edge re-show the D8 result, which
                // then leads back to feedback for another round.
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("next_node_id", "d8_display");
                // status 为 true 时 modifyDatas 已校验为 List，无需判空
                for (Map<String, Object> modifyData : modifyDatas) {
                    // The lowercased stage name builds both the state key and the display area,
                    // following the pattern of d8_data and 8d_d8data; for example stage "D3" gives
                    // key d3_data and area 8d_d3data.
                    String stageValue = ConvertUtils.toString(modifyData.get("stage")).toLowerCase();
                    String stageDataKey = stageValue + "_data";
                    // A stage whose key is absent or null in state is skipped without incrementing
                    // i, so the LLM can only change stages that already hold data.
                    if (state.value(stageDataKey).orElse(null) == null) {
                        // 若原数据为空，无需更新
                        continue;
                    }
                    String targetArea = "8d_" + stageValue + "data";
                    // The stage payload is serialized back to a JSON string, and that same string
                    // is both pushed to the screen and stored in state.
                    String stageData = SerializationUtils.toJsonString(modifyData.get("data"));
                    // i numbers the pushed messages in order. With two updated stages they get
                    // indexes 0 and 1, and a warning would then take index 2.
                    messagePusher.pushChat(stageData, i++, MessageOptions.builder().targetArea(targetArea).build());
                    resultMap.put(stageDataKey, stageData);
                }

                String warningTip = ConvertUtils.toString(modifyReturnData.get("warning"));
                if (StringUtils.isNotEmpty(warningTip)) {
                    messagePusher.pushChat(warningTip, i++, MessageOptions.builder().build());
                }
                // The stream is closed when at least one stage update or the warning was pushed.
                if (i > 0) {
                    messagePusher.pushStreamDone();
                }
                // Besides next_node_id, the map holds each updated stage key, so those stage data
                // values are replaced in graph state.
                return resultMap;

            } else {
                // On failure nothing is pushed; routing returns to d8_human_feedback with the
                // LLM's message as the new prompt.
                return Jdk8Compatible.Map.of(
                        "d8_human_feedback_message", modifyMessage,
                        "next_node_id", "d8_human_feedback"
                );
            }
        });

        // 添加所有节点
        stateGraph
                .addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(summaryNode.getNodeId(), summaryNode.async())
                .addNode(reportGenerateNode.getNodeId(), reportGenerateNode.async())
                .addNode(displayNode.getNodeId(), displayNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(modifyNode.getNodeId(), modifyNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(parseModifyReturnNode.getNodeId(), parseModifyReturnNode.async())

                // 添加边：主流程
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                .addEdge(initNode.getNodeId(), summaryNode.getNodeId())
                .addEdge(summaryNode.getNodeId(), displayNode.getNodeId())
                .addEdge(displayNode.getNodeId(), humanFeedbackNode.getNodeId())

                // 添加边：Human Feedback 流程
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(modifyNode.getNodeId(), parseModifyReturnNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())

                // 报告生成节点 → END
                .addEdge(reportGenerateNode.getNodeId(), "__END__")

                // 条件边：修改结果路由与意图路由
                .addConditionalEdges(parseModifyReturnNode.getNodeId(),
                        safeStateRoute("next_node_id",
                                "d8_display",
                                "d8_human_feedback",
                                "d8_display"),
                        Jdk8Compatible.Map.of(
                                "d8_human_feedback", "d8_human_feedback",
                                "d8_display", "d8_display"))
                .addConditionalEdges(parseIntentNode.getNodeId(),
                        createIntentRouter("d8_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", reportGenerateNode.getNodeId(),
                                "modify", modifyNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()
                        ));
    }

    /**
     * 安全地将 Object 转换为 Long
     * 处理 Long、Number、List、String 等多种类型
     */
    private Long extractLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        // Other Number types go through longValue, so a Double 3.9 becomes 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Only the first element of a list is used, recursively, so [[7]] gives 7, while an empty
        // list falls through to 0.
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (!list.isEmpty()) {
                return extractLong(list.get(0));
            }
        }
        // Strings must hold a plain decimal long; "12" gives 12, while "12.5" gives 0.
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        // Null and any other type yield 0, which the report node treats as having no session.
        return 0L;
    }
}
