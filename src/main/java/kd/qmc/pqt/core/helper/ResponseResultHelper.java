/*
 * Builds the response maps sent back for a chat session. Each map carries an actionList holding
 * exactly one ActionVO, whose type is a ResultActionType constant and whose data is the payload.
 * Timestamps are epoch milliseconds converted to strings. Both error overloads end in one method,
 * which sends the stop-stream error code to buildStopStream, so the caller receives a stopStream
 * action instead of an error action.
 */
package kd.qmc.pqt.core.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.exception.ErrorCode;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.model.domain.ActionVO;
import kd.qmc.pqt.core.model.domain.GaiInitConfig;

public class ResponseResultHelper {

    /**
     * Wraps the init config as the initial action; unlike buildResult, it adds no requestId.
     */
    public static Map<String, Object> buildInitial(GaiInitConfig gaiInitConfig) {
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.initial);
        actionVO.setData(gaiInitConfig);

        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("time", System.currentTimeMillis() + "");
        dataMap.put("actionList", Collections.singletonList(actionVO));

        return dataMap;
    }

    /**
     * 构建错误消息体
     *
     * @param error         错误信息
     * @param chatSessionId 会话ID
     * @return 封装后的错误消息体
     */
    public static Map<String, Object> buildErrMsg(ErrorCode error, String chatSessionId) {
        // Passes on the code and message of the ErrorCode; a null error throws
        // NullPointerException here.
        return buildErrMsg(error.getCode(), error.getMessage(), chatSessionId);
    }

    public static Map<String, Object> buildErrMsg(String code, String msg, String chatSessionId) {
        // 停止流式输出的错误码按停止流处理
        if (code.equals("gai.llm.stopstream")) {
            return buildStopStream(chatSessionId);
        }
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.error);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("id", chatSessionId);
        dataMap.put("code", code);
        dataMap.put("desc", msg);
        // For errors the time goes inside the action data, whereas the other builders put it at
        // the top level of the returned map.
        dataMap.put("time", System.currentTimeMillis() + "");

        actionVO.setData(dataMap);
        Map<String, Object> map = new HashMap<>();
        map.put("actionList", Collections.singletonList(actionVO));

        return map;
    }

    public static Map<String, Object> buildStopStream(String chatSessionId) {

        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.stopStream);
        Map<String, String> dataMap = new HashMap<>(2);
        dataMap.put("id", chatSessionId);
        actionVO.setData(dataMap);

        Map<String, Object> map = new HashMap<>(2);

        // The map is keyed by time and actionList only; the session id travels inside the action
        // data.
        map.put("time", System.currentTimeMillis() + "");
        map.put("actionList", Collections.singletonList(actionVO));

        return map;
    }


    public static Map<String, Object> buildResult(String resultActionType, Object data) {
        ActionVO actionVO = new ActionVO();
        // valueOf needs the exact constant name: an unknown name throws IllegalArgumentException,
        // and null throws NullPointerException.
        actionVO.setType(ResultActionType.valueOf(resultActionType));
        actionVO.setData(data);

        Map<String, Object> map = new HashMap<>(2);
        map.put("time", System.currentTimeMillis() + "");
        map.put("actionList", Collections.singletonList(actionVO));
        // Each call gets a fresh random requestId, which lets separate results be told apart.
        map.put("requestId", UUID.randomUUID().toString());
        return map;
    }
}
