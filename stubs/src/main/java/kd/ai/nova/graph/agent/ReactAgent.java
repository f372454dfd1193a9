// Stand-in for the AI framework's ReAct agent (kd.ai.nova): a model/tool loop run as a resumable sub-graph node.
package kd.ai.nova.graph.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.StreamingChatModel;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.graph.CompileConfig;
import kd.ai.nova.graph.CompiledGraph;
import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.action.AsyncNodeAction;
import kd.ai.nova.graph.agent.hook.AgentHook;
import kd.ai.nova.graph.agent.hook.InterruptionHook;
import kd.ai.nova.graph.agent.hook.toolcalllimit.ToolCallLimitHook;
import kd.ai.nova.graph.agent.interceptor.ModelCallHandler;
import kd.ai.nova.graph.agent.interceptor.ModelInterceptor;
import kd.ai.nova.graph.agent.interceptor.ModelRequest;
import kd.ai.nova.graph.agent.interceptor.ModelResponse;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.graph.streaming.StreamingOutput;

/**
 * asNode() is a one-node graph (node id = name) compiled with the given CompileConfig and added as a
 * sub-graph node, so it runs under thread parentThreadId + "_subgraph_" + name and checkpoints there.
 * The node starts from the state's "messages", calls the model (system prompt first, through the model
 * interceptors, streamed as StreamingOutputs of each chunk), runs the tools the answer asks for
 * (ToolContext: _AGENT_STATE_, _AGENT_STATE_FOR_UPDATE_, _AGENT_CONFIG_), streams their results as one
 * ToolResponseMessage and calls the model again until an answer asks for no tool. It outputs
 * "messages" and every key the tools wrote.
 */
public class ReactAgent {
  private final Builder b;
  private final Map<String, KeyStrategy> strategies = new HashMap<>();
  /** Thread ids whose tool asked to stop, and feedback to add when a thread's agent runs next. */
  private final Set<String> stops = ConcurrentHashMap.newKeySet();
  private final Map<String, String> feedback = new ConcurrentHashMap<>();

  private ReactAgent(Builder b) {
    this.b = b;
    for (AgentHook h : b.hooks) strategies.putAll(h.getKeyStrategys());
  }

  public static Builder builder() { return new Builder(); }
  public String name() { return b.name; }

  /** Both flags are ignored: the agent always starts from the state's messages and never returns reasoning text. */
  public AsyncNodeAction asNode(boolean includeContents, boolean returnReasoningContents) throws GraphStateException {
    return new StateGraph(() -> strategies)
        .addNode(b.name, AsyncNodeAction.node_async(this::run))
        .addEdge(StateGraph.START, b.name)
        .addEdge(b.name, StateGraph.END)
        .compile(b.compileConfig)
        .asNode();
  }

  /** Called by a tool with the agent's run config: after the current tool batch the agent saves its conversation and stops. */
  public void interrupt(RunnableConfig config) {
    if (b.hooks.stream().anyMatch(h -> h instanceof InterruptionHook)) stops.add(config.threadId().orElse(""));
  }

  /** The next run of this agent on config's thread resumes its saved conversation with humanFeedback as a user message. */
  public void interrupt(String humanFeedback, RunnableConfig config) { feedback.put(config.threadId().orElse(""), humanFeedback); }

  private Map<String, Object> run(OverAllState in) {
    CompiledGraph.NodeContext ctx = CompiledGraph.NodeContext.current();
    String thread = ctx.config().threadId().orElse("");
    ToolCallLimitHook limit = (ToolCallLimitHook) b.hooks.stream().filter(h -> h instanceof ToolCallLimitHook).findFirst().orElse(null);
    List<ChatMessage> messages = new ArrayList<>(in.value("messages", List.<ChatMessage>of()));
    String humanFeedback = feedback.remove(thread);
    if (humanFeedback != null) messages.add(new UserMessage(humanFeedback));
    OverAllState state = in;
    Set<String> written = new LinkedHashSet<>();
    while (true) {
      AiMessage answer = callModel(messages, state, ctx);
      messages.add(answer);
      if (!answer.hasToolCalls()) break;
      if (limit != null) limit.count(thread, answer.toolCalls().size());
      List<ToolExecutionResultMessage> results = new ArrayList<>();
      for (AiMessage.ToolCall call : answer.toolCalls()) {
        ToolCallback tool = b.tools.stream().filter(t -> t.name().equals(call.name())).findFirst()
            .orElseThrow(() -> new IllegalStateException("agent " + b.name + " has no tool " + call.name()));
        Map<String, Object> updates = new HashMap<>();
        ToolContext toolContext = new ToolContext(Map.of("_AGENT_STATE_", state, "_AGENT_STATE_FOR_UPDATE_", updates, "_AGENT_CONFIG_", ctx.config()));
        results.add(new ToolExecutionResultMessage(call.id(), call.name(), tool.call(call.arguments(), toolContext)));
        state = state.update(updates, strategies);
        written.addAll(updates.keySet());
      }
      ToolResponseMessage response = new ToolResponseMessage(results);
      messages.add(response);
      ctx.emit(new StreamingOutput<>(b.name, response, null));
      if (stops.remove(thread)) {
        ctx.interrupt();
        break;
      }
    }
    Map<String, Object> out = new HashMap<>();
    out.put("messages", messages);
    for (String k : written) out.put(k, state.data().get(k));
    return out;
  }

  private AiMessage callModel(List<ChatMessage> messages, OverAllState state, CompiledGraph.NodeContext ctx) {
    SystemMessage system = b.systemPrompt == null ? null : new SystemMessage(b.systemPrompt);
    List<ChatMessage> prompt = new ArrayList<>();
    if (system != null) prompt.add(system);
    prompt.addAll(messages);
    ModelCallHandler handler = request -> {
      StringBuilder text = new StringBuilder();
      List<AiMessage.ToolCall> calls = new ArrayList<>();
      b.model.stream(request.getMessages(), request.getToolCallbacks()).doOnNext(chunk -> {
        AiMessage m = chunk.aiMessage();
        ctx.emit(new StreamingOutput<>(b.name, m, chunk));
        if (m == null) return;
        calls.addAll(m.toolCalls());
        boolean reasoning = chunk.metadata() != null && Boolean.TRUE.equals(chunk.metadata().getOrDefault("reasoning", false));
        if (!reasoning && m.text() != null) text.append(m.text());
      }).blockLast();
      return new ModelResponse(new AiMessage(text.toString(), calls));
    };
    for (int i = b.interceptors.size() - 1; i >= 0; i--) {
      ModelInterceptor interceptor = b.interceptors.get(i);
      ModelCallHandler next = handler;
      handler = request -> interceptor.interceptModel(request, next);
    }
    List<String> toolNames = new ArrayList<>();
    b.tools.forEach(t -> toolNames.add(t.name()));
    return handler.call(ModelRequest.builder().messages(prompt).systemMessage(system).toolCallbacks(b.tools)
        .dynamicToolCallbacks(List.of()).context(new HashMap<>()).state(state).tools(toolNames).build()).getMessage();
  }

  public static class Builder {
    private StreamingChatModel model;
    private String name, systemPrompt;
    private CompileConfig compileConfig;
    private final List<ModelInterceptor> interceptors = new ArrayList<>();
    private List<AgentHook> hooks = List.of();
    private List<ToolCallback> tools = List.of();
    public Builder streamingChatModel(StreamingChatModel m) { model = m; return this; }
    public Builder name(String n) { name = n; return this; }
    public Builder compileConfig(CompileConfig c) { compileConfig = c; return this; }
    public Builder modelInterceptor(ModelInterceptor i) { interceptors.add(i); return this; }
    public Builder hooks(AgentHook... hooks) { this.hooks = List.of(hooks); return this; }
    public Builder tools(List<ToolCallback> tools) { this.tools = new ArrayList<>(tools); return this; }
    public Builder systemPrompt(String p) { systemPrompt = p; return this; }
    public ReactAgent build() { return new ReactAgent(this); }
  }
}
