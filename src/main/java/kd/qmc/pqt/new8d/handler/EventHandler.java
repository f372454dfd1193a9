package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 事件处理器接口
 * 
 * 使用策略模式分发事件，每个事件一个处理器实现
 */
public interface EventHandler {
    
    /**
     * 获取事件名称
     * 
     * @return 事件名称
     */
    String getEventName();
    
    /**
     * 处理事件
     * 
     * @param requestData 请求数据
     * @return 响应结果
     */
    Map<String, Object> handle(JSONObject requestData);
}
