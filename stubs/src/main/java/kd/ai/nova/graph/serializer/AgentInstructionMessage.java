package kd.ai.nova.graph.serializer;
import kd.ai.nova.core.data.message.ChatMessage;
public class AgentInstructionMessage implements ChatMessage { public AgentInstructionMessage(String t) {} public String text() { return null; } }
