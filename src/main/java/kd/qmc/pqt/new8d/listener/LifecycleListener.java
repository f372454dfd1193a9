/*
 * Handles the end of a graph run. It acts only when the "__END__" node completes in the thread
 * whose id was given to the constructor, so other nodes and other threads, such as subgraphs, are
 * ignored. It then reads intent values from the run state. An intent of "0" closes the session at
 * once. A confirmed intent first pushes a completion message, if a pusher can be built, and then
 * closes the session.
 */
package kd.qmc.pqt.new8d.listener;

import java.util.Map;

import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.graph.RunnableConfig;
import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.core.util.ConvertUtils;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;

public class LifecycleListener implements GraphLifecycleListener {

    /**
     * Thread id of the top-level run; only completions on this thread are handled.
     */
    private final String mainThreadId;

    public LifecycleListener(String mainThreadId) {
        this.mainThreadId = mainThreadId;
    }

    public void onComplete(String nodeId, Map<String, Object> state, RunnableConfig config) {

        if (!"__END__".equals(nodeId)) {
            return;
        }

        String currentThreadId = config.threadId().orElse("");

        // 只有主图（threadId 与 mainThreadId 一致）才处理完成事件，子图不处理
        if (!currentThreadId.equals(mainThreadId)) {
            return;
        }

        // A missing d0_intent defaults to "1", which skips the immediate close and falls through
        // to the confirm check.
        String intent = (String) state.getOrDefault("d0_intent", "1");

        if ("0".equals(intent)) {
            // 关闭会话
            new SessionRepository().closeSession(ConvertUtils.toLong(state.get("sessionId")));
            return;
        }

        // Any value other than "confirm", including the "unknown" default, leaves the session open
        // and pushes nothing.
        String confirmIntent = (String) state.getOrDefault("d8_confirm_intent", "unknown");
        if ("confirm".equals(confirmIntent)) {
            MessagePusher sseMessagePusher;
            // If the factory returns null, no message is pushed, but the session is still closed
            // below.
            if ((sseMessagePusher = MessagePusherFactory.createMessagePusher(state)) != null) {
                // A missing __TYPE__ defaults to "8d-analysis"; any other value gets the
                // lightweight root-cause message.
                String type = (String) config.metadata("__TYPE__").orElse("8d-analysis");
                String completedMessage;
                if ("8d-analysis".equals(type)) {
                    completedMessage = ResManager.loadKDString("8D分析报告已完成。", "LifecycleListener_0",
                            "qmc-pqt-8dcore", new Object[0]);
                } else {
                    completedMessage = ResManager.loadKDString("轻量级根因分析报告已完成。", "LifecycleListener_1",
                            "qmc-pqt-8dcore", new Object[0]);
                }
                sseMessagePusher.pushCompleted(completedMessage);
            }
            // 关闭会话
            new SessionRepository().closeSession(ConvertUtils.toLong(state.get("sessionId")));
        }
    }
}
