/*
 * Outlet for server responses to the front end: chat and think text with optional MessageOptions,
 * waiting and completion signals, errors, and pusher, session, trace and capability ids.
 */
package kd.qmc.pqt.new8d.utils;

/**
 * 消息推送接口
 * 定义消息推送的标准接口，用于将服务端的响应推送给前端
 * 支持普通输出和流式输出两种模式
 */
public interface MessagePusher {

    void pushChat(String content, int number);

    void pushChat(String content, int number, MessageOptions options);

    void pushThinkChat(String content, int number);

    void pushThinkChat(String content, int number, MessageOptions options);

    void pushWaiting();

    void pushStreamDone();

    void pushEndOutput();

    void pushWaitingDone();

    void pushError(String errorMessage);

    void pushCompleted(String result);

    String getPusherId();

    String getSessionId();

    String getChatTraceId();

    String getCapabilityId();
}
