// Stand-in for the AI framework's message holding the results of one batch of tool calls (kd.ai.nova).
package kd.ai.nova.core.data.message;
import java.util.List; import java.util.stream.Collectors;
public class ToolResponseMessage implements ChatMessage {
  private final List<ToolExecutionResultMessage> messages;
  public ToolResponseMessage(List<ToolExecutionResultMessage> messages) { this.messages = List.copyOf(messages); }
  public List<ToolExecutionResultMessage> getMessages() { return messages; }
  public String text() { return messages.stream().map(ToolExecutionResultMessage::text).collect(Collectors.joining("\n")); }
}
