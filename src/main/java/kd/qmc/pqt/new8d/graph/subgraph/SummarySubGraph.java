/*
 * Builds the graph that writes a lightweight root-cause report with the LLM, shows it, and then
 * loops through feedback and edits until the user confirms. The path is: a progress message, an
 * init step that sets the feedback prompt, an LLM summary stored in d8_data, and a display step
 * that pushes d8_data to the 8d_d8data area. After display, the kb_analysis_mode state value picks
 * between an automatic "confirm" and the human feedback node. Both lead to intent recognition and
 * parsing. Confirm ends the graph, modify runs the modification LLM, and unknown or cancel return
 * to human feedback. A successful modification is written back into the stage keys and the report
 * is shown again; a refusal goes back to feedback with the LLM's message.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.action.AsyncEdgeAction;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.pqt.core.util.ConvertUtils;
import kd.qmc.pqt.new8d.exception.AIDataParseException;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.graph.node.HumanFeedbackNode;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.graph.node.MessageNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * 轻量级根因分析报告生成子图
 * 
 * 职责：生成和修改轻量级根因分析报告
 * 流程：初始化 -> LLM 总结 -> 展示 -> 人工确认/意图识别 -> 修改更新 -> 重新展示
 */
public class SummarySubGraph extends AbstractSubGraph {
      
    /**
     * Passes the shared context to the base class, which provides the prompt service, chat client,
     * request options and node factory helpers used in doBuild.
     */
    public SummarySubGraph(GraphContext context) {
        super(context);
    }
    
    /**
     * Reports lw_summary_human_feedback to the base class as the only after-interrupt node, so it
     * is the single point in this subgraph where user input is awaited.
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        return Collections.singletonList("lw_summary_human_feedback");
    }
    
    /**
     * These three keys are rewritten on every pass of the feedback loop, so each is registered
     * with REPLACE and a new report, intent or prompt takes the place of the previous one.
     */
    @Override  
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d8_data", KeyStrategy.REPLACE);
        strategyMap.put("d8_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("lw_summary_human_feedback_message", KeyStrategy.REPLACE);
    }
    
    /**
     * Registers all ten nodes and their edges. Only the four nodes after display branch: display
     * chooses by mode, parse-intent routes by recognized intent, and parse-modify-return routes by
     * the next_node_id it writes. Intent recognition is reached from both the auto-confirm node
     * and the human feedback node, so one-step mode goes through the same intent parsing as a real
     * reply.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 进度提示节点
        MessageNode progressNode = MessageNode.builder()
            .nodeId("lw_summary_progress")
            .messages(ResManager.loadKDString("总结本次质量分析的关键信息，预览生成中", "SummarySubGraph_0", "qmc-pqt-8dcore"))
            .build();
        
        // 初始化节点
        CustomNode initNode = CustomNode.of("lw_init", Jdk8Compatible.Map.of(
            "lw_summary_human_feedback_message",
            ResManager.loadKDString("轻量级根因分析报告已生成，请检查是否需要补充或修改。", "SummarySubGraph_1", "qmc-pqt-8dcore")
        ));
        
        // LLM 总结节点 - 生成轻量级根因分析报告
        LlmNode summaryNode = LlmNode.builder()
            .nodeId("lw_summary_node")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.LIGHTWEIGHT_SUMMARY))
            .userPrompt(promptService.getUserPrompt(PromptCode.LIGHTWEIGHT_SUMMARY))
            .requestOptions(requestOptions())
            .outputKey("d8_data")
            .chatClient(chatClient())
            .build();
        
        // 展示节点
        MessageNode displayNode = MessageNode.builder()
            .nodeId("lw_summary_display")
            .messageOptions(MessageOptions.builder().targetArea("8d_d8data").build())
            .messageFunction(state -> state.value("d8_data", "{}"))
            .build();
        
        // 单步分析模式：跳过人工确认，直接进入意图识别（模拟用户确认）
        CustomNode oneStepAutoConfirmNode = new CustomNode("lw_summary_one_step_check", state -> {
            // Writes the literal "confirm" as if the user had typed it, so the intent nodes handle
            // one-step mode exactly like a manual confirmation and normally end the graph.
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", "confirm");
            return result;
        });
        
        // 人工确认节点（使用工厂方法）
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode(
            "lw_summary_human_feedback",
            "lw_summary_human_feedback_message",
            "LW_SUMMARY"
        );
        
        // 意图识别节点
        LlmNode confirmIntentNode = createConfirmIntentNode(
            "lw_summary_confirm_intent",
            PromptCode.D8_INTENT_RECOGNITION,
            "human_feedback",
            "d8_confirm_intent"
        );
        
        // 意图解析节点
        CustomNode parseIntentNode = createParseIntentNode(
            "lw_summary_parse_intent",
            "d8_confirm_intent",
            "lw_summary_human_feedback_message"
        );
        
        // 修改节点
        LlmNode modifyNode = LlmNode.builder()
            .nodeId("d8_update_report")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.LIGHTWEIGHT_SUMMARY_MODIFICATION))
            .userPrompt(promptService.getUserPrompt(PromptCode.LIGHTWEIGHT_SUMMARY_MODIFICATION))
            .requestOptions(requestOptions())
            .outputKey("modify_return")
            .chatClient(chatClient())
            .build();
        
        // 解析修改返回节点
        CustomNode parseModifyReturnNode = new CustomNode("d8_parse_modify_return", state -> {
            // A missing modify_return defaults to "{}", which has no status and is therefore
            // treated as a failed modification carrying a null message.
            String modifyReturnJson = state.value("modify_return", "{}");
            Object modifyMessage = null;
            List<Map<String, Object>> modifyDatas = null;
            Map<String, Object> modifyReturnData;
            try {
                // Any JSON parse failure is rethrown as AIDataParseException together with the raw
                // text, so a malformed LLM reply stops this node instead of being routed.
                modifyReturnData = SerializationUtils.fromJsonString(modifyReturnJson, Map.class);
            } catch (Exception e) {
                throw new AIDataParseException("Failed to parse modify return JSON", e, modifyReturnJson, "modifyReturn");
            }
            
            // status decides the whole branch. When it is true, "data" must be a list of stage
            // entries; otherwise only "message" is read and shown back to the user.
            boolean status = ConvertUtils.toBoolean(modifyReturnData.get("status"));
            if (status) {
                Object modifyDataObj = modifyReturnData.get("data");
                if (!(modifyDataObj instanceof List)) {
                    throw new AIDataParseException("MODIFY_DATA is not a List type", modifyReturnJson, "modifyReturn");
                }
                // Each element is expected to be a map with a "stage" name and a "data" payload;
                // the loop below reads those two keys.
                modifyDatas = (List) modifyDataObj;
            } else {
                modifyMessage = modifyReturnData.get("message");
            }
            
            if (status) {
                // index numbers every chat chunk pushed in this call. It runs across the stage
                // pushes and the warning, and after the loop it also shows whether anything was
                // pushed at all.
                int index = 0;
                // Before pushing, an SSE pusher is switched to immediate saving; any other pusher
                // is used as it is.
                MessagePusher messagePusher = getMessagePusher(state);
                if (messagePusher instanceof SseMessagePusher) {
                    ((SseMessagePusher) messagePusher).saveImmediately(true);
                }
                Map<String, Object> resultMap = new HashMap<>(16);
                // A successful update always routes back to display, which shows the refreshed
                // d8_data and then branches by mode again.
                resultMap.put("next_node_id", "lw_summary_display");
                // 仅推送并回写状态中已存在的阶段数据
                for (Map<String, Object> modifyData : modifyDatas) {
                    // Example: stage "D8" becomes "d8", giving state key "d8_data" and target area
                    // "8d_d8data", the same key and area the display node uses. Stage "D3" would
                    // map to "d3_data" and "8d_d3data".
                    String stageValue = ConvertUtils.toString(modifyData.get("stage")).toLowerCase();
                    String stageDataKey = stageValue + "_data";
                    // Stages whose key is not already set in state are skipped, so the LLM cannot
                    // add stage data that this analysis never produced.
                    if (state.value(stageDataKey).orElse(null) != null) {
                        String targetArea = "8d_" + stageValue + "data";
                        // The stage payload is re-serialized to JSON. The same string is pushed to
                        // the page and stored under the stage key, so what is shown and what is
                        // saved match.
                        String stageData = SerializationUtils.toJsonString(modifyData.get("data"));
                        messagePusher.pushChat(stageData, index++,
                            MessageOptions.builder().targetArea(targetArea).build());
                        resultMap.put(stageDataKey, stageData);
                    }
                }
                // An optional warning is pushed as one more chat chunk without a target area. For
                // example, two updated stages plus a warning use indexes 0, 1 and 2.
                String warningTip = ConvertUtils.toString(modifyReturnData.get("warning"));
                if (StringUtils.isNotEmpty(warningTip)) {
                    messagePusher.pushChat(warningTip, index++, MessageOptions.builder().build());
                }
                // The stream is closed only when at least one chunk was sent. If every stage was
                // skipped and there was no warning, only the routing result is returned.
                if (index > 0) {
                    messagePusher.pushStreamDone();
                }
                return resultMap;
            }
            
            // On failure, the LLM's message replaces the feedback prompt and the route returns to
            // human feedback, so the user sees why the change was not applied.
            return Jdk8Compatible.Map.of(
                "lw_summary_human_feedback_message", modifyMessage,
                "next_node_id", "lw_summary_human_feedback");
        });
        
        // 添加所有节点
        stateGraph
            .addNode(progressNode.getNodeId(), progressNode.async())
            .addNode(initNode.getNodeId(), initNode.async())
            .addNode(summaryNode.getNodeId(), summaryNode.async())
            .addNode(displayNode.getNodeId(), displayNode.async())
            .addNode(oneStepAutoConfirmNode.getNodeId(), oneStepAutoConfirmNode.async())
            .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
            .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
            .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
            .addNode(modifyNode.getNodeId(), modifyNode.async())
            .addNode(parseModifyReturnNode.getNodeId(), parseModifyReturnNode.async())
            
            // 定义边
            .addEdge("__START__", progressNode.getNodeId())
            .addEdge(progressNode.getNodeId(), initNode.getNodeId())
            .addEdge(initNode.getNodeId(), summaryNode.getNodeId())
            .addEdge(summaryNode.getNodeId(), displayNode.getNodeId())
            // 展示后根据模式选择：单步模式自动确认，常规模式人工确认
            .addConditionalEdges(displayNode.getNodeId(),
                AsyncEdgeAction.edge_async(state -> "one_step".equals(state.value("kb_analysis_mode", "")) ? "one_step" : "normal"),
                Jdk8Compatible.Map.of(
                    "one_step", oneStepAutoConfirmNode.getNodeId(),
                    "normal", humanFeedbackNode.getNodeId()))
            .addEdge(oneStepAutoConfirmNode.getNodeId(), confirmIntentNode.getNodeId())
            .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
            .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
            .addEdge(modifyNode.getNodeId(), parseModifyReturnNode.getNodeId())
            
            // 使用安全版条件边
            .addConditionalEdges(
                parseModifyReturnNode.getNodeId(),
                safeStateRoute("next_node_id", "lw_summary_display", "lw_summary_human_feedback", "lw_summary_display"),
                Jdk8Compatible.Map.of(
                    "lw_summary_human_feedback", "lw_summary_human_feedback",
                    "lw_summary_display", "lw_summary_display"
                )
            )
            
            .addConditionalEdges(
                parseIntentNode.getNodeId(),
                createIntentRouter("d8_confirm_intent"),
                Jdk8Compatible.Map.of(
                    "confirm", "__END__",
                    "modify", modifyNode.getNodeId(),
                    "unknown", humanFeedbackNode.getNodeId(),
                    "cancel", humanFeedbackNode.getNodeId()
                )
            );
    }
}
