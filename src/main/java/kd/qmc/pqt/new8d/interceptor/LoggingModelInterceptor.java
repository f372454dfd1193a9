/*
 * Forwards each model request to the next handler unchanged and returns its response as is. Apart
 * from reporting the name "LoggingModel", it adds no behaviour of its own.
 */
package kd.qmc.pqt.new8d.interceptor;

import kd.ai.nova.graph.agent.interceptor.ModelCallHandler;
import kd.ai.nova.graph.agent.interceptor.ModelInterceptor;
import kd.ai.nova.graph.agent.interceptor.ModelRequest;
import kd.ai.nova.graph.agent.interceptor.ModelResponse;

public class LoggingModelInterceptor extends ModelInterceptor {


    @Override
    public String getName() {
        return "LoggingModel";
    }

    @Override
    public ModelResponse interceptModel(ModelRequest request, ModelCallHandler handler) {
        return handler.call(request);
    }
}
