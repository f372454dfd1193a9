package kd.ai.nova.core.data.message;
import java.util.List;
public class ToolResponseMessage implements ChatMessage { public List<ToolExecutionResultMessage> getMessages() { return null; } public String text() { return null; } }
