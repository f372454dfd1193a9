// Stand-in for the AI framework's chat message type (kd.ai.nova).
package kd.ai.nova.core.data.message;
public interface ChatMessage extends java.io.Serializable { String text(); }
