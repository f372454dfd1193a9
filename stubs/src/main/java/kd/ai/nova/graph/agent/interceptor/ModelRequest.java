package kd.ai.nova.graph.agent.interceptor;
import java.util.List; import java.util.Map;
import kd.ai.nova.chat.RequestOptions; import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.tool.ToolCallback; import kd.ai.nova.graph.OverAllState;
public class ModelRequest {
  public static Builder builder() { return new Builder(); }
  public List<ChatMessage> getMessages() { return null; }
  public SystemMessage getSystemMessage() { return null; }
  public List<ToolCallback> getToolCallbacks() { return null; }
  public List<ToolCallback> getDynamicToolCallbacks() { return null; }
  public RequestOptions getOptions() { return null; }
  public Map<String, Object> getContext() { return null; }
  public OverAllState getState() { return null; }
  public List<String> getTools() { return null; }
  public static class Builder {
    public Builder messages(List<ChatMessage> m) { return this; }
    public Builder systemMessage(SystemMessage m) { return this; }
    public Builder toolCallbacks(List<ToolCallback> t) { return this; }
    public Builder dynamicToolCallbacks(List<ToolCallback> t) { return this; }
    public Builder options(RequestOptions o) { return this; }
    public Builder context(Map<String, Object> c) { return this; }
    public Builder state(OverAllState s) { return this; }
    public Builder tools(List<String> t) { return this; }
    public ModelRequest build() { return new ModelRequest(); }
  }
}
