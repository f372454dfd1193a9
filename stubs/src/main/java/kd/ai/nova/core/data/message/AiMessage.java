// Stand-in for the AI framework's assistant message (kd.ai.nova): text and the tool calls it asks for.
package kd.ai.nova.core.data.message;
import java.util.List;
public class AiMessage implements ChatMessage {
  private final String text;
  private final List<ToolCall> toolCalls;
  public AiMessage(String t) { this(t, List.of()); }
  public AiMessage(String t, List<ToolCall> toolCalls) { text = t; this.toolCalls = List.copyOf(toolCalls); }
  public String text() { return text; }
  public String getText() { return text; }
  public List<ToolCall> toolCalls() { return toolCalls; }
  public boolean hasToolCalls() { return !toolCalls.isEmpty(); }

  /** One function call: its id, the tool name and the arguments as a JSON object text. */
  public static final class ToolCall implements java.io.Serializable {
    private final String id, name, arguments;
    public ToolCall(String id, String name, String arguments) { this.id = id; this.name = name; this.arguments = arguments; }
    public String id() { return id; }
    public String name() { return name; }
    public String arguments() { return arguments; }
  }
}
