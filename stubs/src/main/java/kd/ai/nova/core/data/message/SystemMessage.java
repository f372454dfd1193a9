// Stand-in for the AI framework's system message (kd.ai.nova).
package kd.ai.nova.core.data.message;
public class SystemMessage implements ChatMessage {
  private final String text;
  public SystemMessage(String t) { text = t; }
  public String text() { return text; }
}
