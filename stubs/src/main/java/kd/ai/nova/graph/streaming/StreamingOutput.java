package kd.ai.nova.graph.streaming;
import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.graph.NodeOutput;
public class StreamingOutput<T> extends NodeOutput { public ChatMessage message() { return null; } public T getOriginData() { return null; } }
