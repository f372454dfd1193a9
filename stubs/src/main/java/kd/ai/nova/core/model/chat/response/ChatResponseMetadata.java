// Stand-in for the AI framework's chat response metadata (kd.ai.nova): "reasoning" (Boolean) and "finishReason".
package kd.ai.nova.core.model.chat.response;
import java.util.Map;
public class ChatResponseMetadata implements java.io.Serializable {
  private final Map<String, Object> values;
  public ChatResponseMetadata(Map<String, Object> values) { this.values = Map.copyOf(values); }
  public Object getOrDefault(String key, Object def) { return values.getOrDefault(key, def); }
}
