package kd.ai.nova.chat.advisor.api;
public interface Advisor { String getName(); int getOrder(); }
