/*
 * Answers the getConfig event by reading raw values from EightDAgentConfigService and returning
 * them in a result map built by ResponseResultHelper. handle picks a mode first: a non-empty
 * configKeys array goes to handleBatchQuery, and otherwise a single configKey goes to
 * handleSingleQuery. A single-key failure becomes a flat error map from buildErrorResponse. A
 * batch reports each key's failure inside its own item, so one bad key does not abort the others.
 * Every path returns the result under the getConfig action name.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;

/**
 * 配置查询事件处理器
 * 
 * <p>处理 getConfig 事件，用于查询8D插件的配置信息。
 * 支持单个查询（configKey）和批量查询（configKeys）两种模式。</p>
 * 
 * <p>请求参数（单个查询）：</p>
 * <pre>
 * {
 *   "configKey": "resultAudioPath"
 * }
 * </pre>
 * 
 * <p>请求参数（批量查询）：</p>
 * <pre>
 * {
 *   "configKeys": ["configKey1", "configKey2"]
 * }
 * </pre>
 * 
 * <p>响应数据（单个查询）：</p>
 * <pre>
 * {
 *   "success": true,
 *   "configKey": "resultAudioPath",
 *   "configValue": "...",
 *   "configured": true,
 *   "errorMessage": ""
 * }
 * </pre>
 * 
 * <p>响应数据（批量查询）：</p>
 * <pre>
 * {
 *   "success": true,
 *   "items": [
 *     { "configKey": "key1", "configValue": "value1", "configured": true },
 *     { "configKey": "key2", "configValue": "value2", "configured": true }
 *   ],
 *   "errorMessage": ""
 * }
 * </pre>
 * 
 * <p>注意：configValue 字段返回原始配置值。</p>
 * 
 */
public class GetConfigHandler implements EventHandler {

    private static final Log logger = LogFactory.getLog(GetConfigHandler.class);

    @Override
    public String getEventName() {
        return "getConfig";
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        // 尝试获取批量查询参数
        JSONArray configKeysArr = requestData.getJSONArray("configKeys");
        // Batch mode wins whenever configKeys has at least one element, so configKey is then
        // ignored. An empty array falls through to single mode.
        if (configKeysArr != null && !configKeysArr.isEmpty()) {
            // 批量查询模式
            return handleBatchQuery(configKeysArr);
        }
        
        // 单个查询模式
        String configKey = requestData.getString("configKey");
        // A null or empty key goes to buildErrorResponse with a null key. The response therefore
        // carries configKey "" with success false.
        if (configKey == null || configKey.isEmpty()) {
            return buildErrorResponse(null, "Parameter 'configKey' is required");
        }

        return handleSingleQuery(configKey);
    }

    /**
     * 处理单个配置查询
     */
    private Map<String, Object> handleSingleQuery(String configKey) {
        Map<String, Object> data = new HashMap<>(6);

        try {
            EightDAgentConfigService configService = EightDAgentConfigService.getInstance();
            
            // 使用 getRawConfigValue 获取原始配置值
            String rawValue = configService.getRawConfigValue(configKey);
            // A key counts as configured only when its value is non-null and non-empty, so a
            // stored "" reports configured false.
            boolean configured = (rawValue != null && !rawValue.isEmpty());

            data.put("success", true);
            data.put("configKey", configKey);
            // A null raw value is sent as "", so callers must use configured, not configValue, to
            // tell an unset key from an empty one.
            data.put("configValue", rawValue != null ? rawValue : "");
            data.put("configured", configured);
            data.put("errorMessage", "");

            logger.info("Config query success: key={}, configured={}", configKey, configured);

        } catch (Exception e) {
            // Any exception from the service, including from getInstance, turns into a
            // success-false response that echoes the requested key.
            logger.error("Config query failed: key={}, error={}", configKey, e.getMessage(), e);
            return buildErrorResponse(configKey, e.getMessage());
        }

        return ResponseResultHelper.buildResult(ResultActionType.getConfig.name(), data);
    }

    /**
     * 处理批量配置查询
     */
    private Map<String, Object> handleBatchQuery(JSONArray configKeysArr) {
        List<Map<String, Object>> items = new ArrayList<>(configKeysArr.size());
        Map<String, Object> data = new HashMap<>(4);

        try {
            EightDAgentConfigService configService = EightDAgentConfigService.getInstance();
            
            for (int i = 0; i < configKeysArr.size(); i++) {
                String key = configKeysArr.getString(i);
                Map<String, Object> item = new HashMap<>(5);
                
                // Each key has its own try, so a failing key still adds an item with configValue
                // "" and configured false. For example, with keys [a, b] where b throws, items has
                // two entries and success stays true.
                try {
                    // 使用 getRawConfigValue 获取原始配置值
                    String rawValue = configService.getRawConfigValue(key);
                    boolean configured = (rawValue != null && !rawValue.isEmpty());
                    
                    item.put("configKey", key);
                    item.put("configValue", rawValue != null ? rawValue : "");
                    item.put("configured", configured);
                } catch (Exception e) {
                    logger.error("Config query failed for key: {}, error: {}", key, e.getMessage());
                    item.put("configKey", key);
                    item.put("configValue", "");
                    item.put("configured", false);
                }
                
                items.add(item);
            }

            data.put("success", true);
            data.put("items", items);
            data.put("errorMessage", "");

            logger.info("Batch config query success: count={}", items.size());

        } catch (Exception e) {
            // This is reached only for failures outside the per-key try. The items collected so
            // far are still returned alongside success false.
            logger.error("Batch config query failed: {}", e.getMessage(), e);
            data.put("success", false);
            data.put("items", items);
            // When the exception has no message, a localized generic text is used instead, so
            // errorMessage is never null here.
            data.put("errorMessage", e.getMessage() != null ? e.getMessage() :
                    ResManager.loadKDString("批量查询配置失败", "GetConfigHandler_0", "qmc-pqt-8dcore"));
        }

        return ResponseResultHelper.buildResult(ResultActionType.getConfig.name(), data);
    }

    /**
     * 构建错误响应
     */
    private Map<String, Object> buildErrorResponse(String configKey, String errorMessage) {
        // This map has the same keys as a single-query success (success, configKey, configValue,
        // configured, errorMessage), so clients can read both shapes the same way.
        Map<String, Object> data = new HashMap<>(6);
        
        data.put("success", false);
        data.put("configKey", configKey != null ? configKey : "");
        data.put("configValue", "");
        data.put("configured", false);
        data.put("errorMessage", errorMessage != null ? errorMessage :
                ResManager.loadKDString("查询配置失败", "GetConfigHandler_1", "qmc-pqt-8dcore"));

        return ResponseResultHelper.buildResult(ResultActionType.getConfig.name(), data);
    }
}
