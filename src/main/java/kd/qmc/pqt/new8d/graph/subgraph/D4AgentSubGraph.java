/*
 * Builds the D4 root-cause subgraph as a straight line: a progress update, then a node that
 * renders the D4 user prompt into a single message. Next comes a RootCauseAnalysisAgent run as a
 * graph node, and finally an output node that turns d4_data into a JSON string and pushes it to
 * the 8d_d4data area. The agent is built, and resumed if an earlier run was interrupted, before
 * the nodes are wired. Non-string agent output goes through cleanValue, which strips type-tagged
 * list wrappers before fastjson serialises it.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.input.PromptTemplate;
import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.util.Jdk8Compatible;
import kd.qmc.pqt.new8d.agent.RootCauseAnalysisAgent;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.SubGraphType;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;

public class D4AgentSubGraph extends AbstractAgentSubGraph {

    public D4AgentSubGraph(GraphContext context) {
        super(context);
    }

    /**
     * messages is REPLACE so the single-message list from d4_input overwrites any earlier
     * conversation instead of being appended to it.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d4_data", KeyStrategy.REPLACE);
        strategyMap.put("messages", KeyStrategy.REPLACE);
        strategyMap.put("d4_root_cause_analysis", KeyStrategy.REPLACE);
        strategyMap.put("d4_human_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("d4_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d4_enhanced_query", KeyStrategy.REPLACE);
    }

    /**
     * resumeAgentIfInterrupted runs after the agent is built and before it is registered, so the
     * instance checked for an interrupted run is the same one added as a node.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 创建进度更新节点
        CustomNode progressNode = createProgressNode("D4", "8d_d4data");

        // 创建输入节点：准备用户消息
        CustomNode inputNode = new CustomNode("d4_input", (OverAllState state) -> {
            // 获取用户提示模板
            String userPrompt = promptService.getUserPrompt(PromptCode.D4_ROOT_CAUSE_ANALYSIS_REACT);
            // 使用详细数据初始化消息
            PromptTemplate promptTemplate = new PromptTemplate(userPrompt);
            // The whole state map from state.data() supplies the template variables, and the
            // rendered text becomes the only message in the list stored under messages.
            return Jdk8Compatible.Map.of("messages", Lists.newArrayList(new UserMessage(promptTemplate.render(state.data()))));
        });

        // 构建根因分析代理
        ReactAgent rootCauseAnalysisAgent = new RootCauseAnalysisAgent(getCompileConfig()).build();

        // 检查是否有中断状态，如果有则恢复执行
        resumeAgentIfInterrupted(SubGraphType.D4, rootCauseAnalysisAgent);

        // 创建输出节点：处理代理的输出
        CustomNode outputNode = new CustomNode("d4_output", (OverAllState state) -> {
            // Normalises the agent result to a string: absent becomes "{}", a string passes
            // through unchanged, and anything else is cleaned and serialised.
            Object d4Data = state.value("d4_data").orElse(null);
            String d4Json;
            if (d4Data == null) {
                d4Json = "{}";
            } else if (d4Data instanceof String) {
                d4Json = (String) d4Data;
            } else {
                d4Json = sanitizeToJsonString(d4Data);
            }
            // The JSON is pushed to the 8d_d4data area and the stream is then marked done; the
            // string form is written back so later readers always get d4_data as text.
            MessagePusher messagePusher = getMessagePusher(state);
            messagePusher.pushChat(d4Json, 0, MessageOptions.builder().targetArea("8d_d4data").build());
            messagePusher.pushStreamDone();
            Map<String, Object> result = new HashMap<>();
            result.put("d4_data", d4Json);
            return result;
        });

        // 添加节点
        stateGraph.addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(rootCauseAnalysisAgent.name(), rootCauseAnalysisAgent.asNode(true, false))
                .addNode(inputNode.getNodeId(), inputNode.async())
                .addNode(outputNode.getNodeId(), outputNode.async())
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), inputNode.getNodeId())
                .addEdge(inputNode.getNodeId(), rootCauseAnalysisAgent.name())
                .addEdge(rootCauseAnalysisAgent.name(), outputNode.getNodeId())
                .addEdge(outputNode.getNodeId(), "__END__");
    }

    /**
     * Cleans the structure first, then serialises with fastjson; for example
     * {k=["java.util.ArrayList", [1, 2]]} yields {"k":[1,2]}.
     */
    private static String sanitizeToJsonString(Object data) {
        Object cleaned = cleanValue(data);
        return JSON.toJSONString(cleaned);
    }

    private static Object cleanValue(Object val) {
        if (val == null) {
            return null;
        }
        if (val instanceof Map) {
            Map<?, ?> srcMap = (Map<?, ?>) val;
            // LinkedHashMap keeps the source order; keys go through String.valueOf, so a null key
            // becomes "null", and keys 1 and "1" collapse into one entry with the later value
            // winning.
            Map<String, Object> cleanMap = new LinkedHashMap<>(srcMap.size());
            for (Map.Entry<?, ?> entry : srcMap.entrySet()) {
                cleanMap.put(String.valueOf(entry.getKey()), cleanValue(entry.getValue()));
            }
            return cleanMap;
        }
        if (val instanceof List) {
            List<?> list = (List<?>) val;
            // 形如 [类型名, 值] 的带类型包装列表，只保留值
            if (list.size() == 2 && list.get(0) instanceof String) {
                String first = (String) list.get(0);
                if (first.startsWith("com.alibaba.fastjson.") || first.startsWith("java.util.")) {
                    return cleanValue(list.get(1));
                }
            }
            // Any other list is rebuilt element by element, so wrappers nested deeper are
            // unwrapped too.
            List<Object> cleanList = new ArrayList<>(list.size());
            for (Object item : list) {
                cleanList.add(cleanValue(item));
            }
            return cleanList;
        }
        // Strings, numbers and other scalars are returned unchanged.
        return val;
    }

}
