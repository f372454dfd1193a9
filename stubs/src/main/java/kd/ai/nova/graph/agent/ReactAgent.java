package kd.ai.nova.graph.agent;
import java.util.List;
import kd.ai.nova.core.model.chat.StreamingChatModel; import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.graph.CompileConfig; import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.action.AsyncNodeAction; import kd.ai.nova.graph.agent.hook.Hook;
import kd.ai.nova.graph.agent.interceptor.ModelInterceptor; import kd.ai.nova.graph.exception.GraphStateException;
public class ReactAgent {
  public static Builder builder() { return new Builder(); }
  public String name() { return null; }
  public AsyncNodeAction asNode(boolean includeContents, boolean returnReasoningContents) throws GraphStateException { return null; }
  public void interrupt(RunnableConfig config) {}
  public void interrupt(String humanFeedback, RunnableConfig config) {}
  public static class Builder {
    public Builder streamingChatModel(StreamingChatModel m) { return this; }
    public Builder name(String n) { return this; }
    public Builder compileConfig(CompileConfig c) { return this; }
    public Builder modelInterceptor(ModelInterceptor i) { return this; }
    public Builder hooks(Hook... hooks) { return this; }
    public Builder tools(List<ToolCallback> tools) { return this; }
    public Builder systemPrompt(String p) { return this; }
    public ReactAgent build() { return new ReactAgent(); }
  }
}
