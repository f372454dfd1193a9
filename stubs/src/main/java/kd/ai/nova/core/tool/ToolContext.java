// Stand-in for the AI framework's tool context (kd.ai.nova): the values a tool method gets through @ToolMemoryId.
package kd.ai.nova.core.tool;
import java.util.Map;
public class ToolContext {
  private final Map<String, Object> context;
  public ToolContext(Map<String, Object> c) { context = c; }
  public Object get(String key) { return context.get(key); }
}
