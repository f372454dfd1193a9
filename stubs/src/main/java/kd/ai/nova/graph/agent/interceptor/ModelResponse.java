// Stand-in for the AI framework's model response (kd.ai.nova): the assistant message of one model call.
package kd.ai.nova.graph.agent.interceptor;
import kd.ai.nova.core.data.message.AiMessage;
public class ModelResponse {
  private final AiMessage message;
  public ModelResponse(AiMessage message) { this.message = message; }
  public AiMessage getMessage() { return message; }
}
