/*
 * Forwards each tool call request to the next handler unchanged and returns its response as is.
 * Apart from reporting the name "LoggingTool", it adds no behaviour of its own.
 */
package kd.qmc.pqt.new8d.interceptor;

import kd.ai.nova.graph.agent.interceptor.ToolCallHandler;
import kd.ai.nova.graph.agent.interceptor.ToolCallRequest;
import kd.ai.nova.graph.agent.interceptor.ToolCallResponse;
import kd.ai.nova.graph.agent.interceptor.ToolInterceptor;

public class LoggingToolInterceptor extends ToolInterceptor {


    @Override
    public String getName() {
        return "LoggingTool";
    }

    @Override
    public ToolCallResponse interceptToolCall(ToolCallRequest request, ToolCallHandler handler) {
        return handler.call(request);
    }
}
