// Stand-in for the AI framework's model request (kd.ai.nova): what one model call of an agent sends.
package kd.ai.nova.graph.agent.interceptor;
import java.util.List; import java.util.Map;
import kd.ai.nova.chat.RequestOptions; import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.tool.ToolCallback; import kd.ai.nova.graph.OverAllState;
/** messages is the whole prompt sent to the model, the system message first when there is one. */
public class ModelRequest {
  private final Builder b;
  private ModelRequest(Builder b) { this.b = b; }
  public static Builder builder() { return new Builder(); }
  public List<ChatMessage> getMessages() { return b.messages; }
  public SystemMessage getSystemMessage() { return b.systemMessage; }
  public List<ToolCallback> getToolCallbacks() { return b.toolCallbacks; }
  public List<ToolCallback> getDynamicToolCallbacks() { return b.dynamicToolCallbacks; }
  public RequestOptions getOptions() { return b.options; }
  public Map<String, Object> getContext() { return b.context; }
  public OverAllState getState() { return b.state; }
  public List<String> getTools() { return b.tools; }
  public static class Builder {
    private List<ChatMessage> messages; private SystemMessage systemMessage; private List<ToolCallback> toolCallbacks, dynamicToolCallbacks;
    private RequestOptions options; private Map<String, Object> context; private OverAllState state; private List<String> tools;
    public Builder messages(List<ChatMessage> m) { messages = m; return this; }
    public Builder systemMessage(SystemMessage m) { systemMessage = m; return this; }
    public Builder toolCallbacks(List<ToolCallback> t) { toolCallbacks = t; return this; }
    public Builder dynamicToolCallbacks(List<ToolCallback> t) { dynamicToolCallbacks = t; return this; }
    public Builder options(RequestOptions o) { options = o; return this; }
    public Builder context(Map<String, Object> c) { context = c; return this; }
    public Builder state(OverAllState s) { state = s; return this; }
    public Builder tools(List<String> t) { tools = t; return this; }
    public ModelRequest build() { return new ModelRequest(this); }
  }
}
