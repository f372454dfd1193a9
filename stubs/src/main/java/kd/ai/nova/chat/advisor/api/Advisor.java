// Stand-in for the AI framework's advisor (kd.ai.nova): a named, ordered step around a chat call.
package kd.ai.nova.chat.advisor.api;
public interface Advisor { String getName(); int getOrder(); }
