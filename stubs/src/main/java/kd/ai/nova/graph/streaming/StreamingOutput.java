// Stand-in for the AI framework's streamed agent output (kd.ai.nova): a model chunk or a batch of tool results.
package kd.ai.nova.graph.streaming;
import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.graph.NodeOutput;
public class StreamingOutput<T> extends NodeOutput {
  private final ChatMessage message;
  private final T originData;
  public StreamingOutput(String agent, ChatMessage message, T originData) { super(agent); this.message = message; this.originData = originData; }
  public ChatMessage message() { return message; }
  /** The model's ChatResponse chunk, or null for tool results. */
  public T getOriginData() { return originData; }
}
