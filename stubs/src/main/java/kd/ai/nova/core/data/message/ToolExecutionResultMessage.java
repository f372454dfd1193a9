// Stand-in for the AI framework's result of one tool call (kd.ai.nova).
package kd.ai.nova.core.data.message;
public class ToolExecutionResultMessage implements ChatMessage {
  private final String id, name, text;
  public ToolExecutionResultMessage(String id, String name, String text) { this.id = id; this.name = name; this.text = text; }
  /** The id of the tool call this answers. */
  public String id() { return id; }
  public String name() { return name; }
  public String text() { return text; }
}
