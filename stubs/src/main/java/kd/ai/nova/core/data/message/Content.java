// Stand-in for the AI framework's user-message content part (kd.ai.nova).
package kd.ai.nova.core.data.message;
public interface Content extends java.io.Serializable {}
