package kd.qmc.pqt.new8d;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.GaiErrorCode;
import kd.qmc.pqt.core.enums.RequestActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.core.util.GaiExceptionUtil;
import kd.qmc.pqt.new8d.handler.EventHandler;
import kd.qmc.pqt.new8d.handler.EventHandlerRegistry;

/**
 * 8D 助手前端入口
 *
 * <p>接收前端事件请求，通过 EventHandlerRegistry 分发到对应的事件处理器。</p>
 *
 * <p>请求格式：</p>
 * <pre>
 * {
 *   "action": "事件名称",   // 如 newChat、listHistorys、getHistory
 *   "data": {...}           // 事件参数
 * }
 * </pre>
 */
public class New8dEndpoint {

    private static final Log logger = LogFactory.getLog(New8dEndpoint.class);

    /**
     * 处理前端事件
     *
     * @param request 请求体
     * @return 响应结果
     */
    public Map<String, Object> event(JSONObject request) {
        String action = request.getString("action");
        JSONObject data = request.getJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        String chatSessionId = data.getString("chatSessionId");

        // 停止流式输出
        if (RequestActionType.stopStream.name().equals(action)) {
            logger.info("stopStream: chatSessionId={}", chatSessionId);
            return ResponseResultHelper.buildStopStream(chatSessionId);
        }

        // 按事件名称分发
        EventHandler handler = EventHandlerRegistry.getHandler(action);
        if (handler == null) {
            logger.warn("未注册的事件: {}", action);
            String msg = ResManager.loadKDString("未知事件：{0}", "New8dEndpoint_0", "qmc-pqt-8dcore", action);
            return ResponseResultHelper.buildErrMsg(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.ERR_ASSISTANT, msg), chatSessionId);
        }
        return handler.handle(data);
    }
}
