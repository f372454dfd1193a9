// Stand-in for the AI framework's agent instruction message (kd.ai.nova).
package kd.ai.nova.graph.serializer;
import kd.ai.nova.core.data.message.ChatMessage;
public class AgentInstructionMessage implements ChatMessage {
  private final String text;
  public AgentInstructionMessage(String t) { text = t; }
  public String text() { return text; }
}
