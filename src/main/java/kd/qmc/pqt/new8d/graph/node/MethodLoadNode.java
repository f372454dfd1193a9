/*
 * Builds the D0 graph node that loads the enabled analysis methods as candidates for the selected
 * case. The candidates are written to d0_available_methods as a JSON array whose objects carry the
 * id both as id and as methodId, plus name, category and description, so that MethodMatchNode and
 * MethodSelectionParseNode can read them. The route under the caller's outputKey is has_methods, or
 * one_step_has_methods when kb_analysis_mode is one_step, and no_methods when nothing was found or
 * loading failed.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.OverAllState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.method.MethodRegistry;
import kd.qmc.pqt.new8d.knowledge.model.AnalysisMethod;

/**
 * 方法加载节点。
 *
 * 从方法库加载已启用的方法作为候选方法，写入"d0_available_methods"（JSON数组），
 * 并在outputKey中写入路由："has_methods"、"one_step_has_methods"或"no_methods"。
 */
public class MethodLoadNode {

    private static final Log logger = LogFactory.getLog(MethodLoadNode.class);

    private MethodLoadNode() {
        // 工具类，禁止实例化
    }

    /**
     * 创建方法加载CustomNode。
     *
     * @param nodeId    节点ID
     * @param outputKey 输出路由键
     * @return CustomNode实例
     */
    public static CustomNode create(String nodeId, String outputKey) {
        return new CustomNode(nodeId, (OverAllState state) -> {
            Map<String, Object> result = new HashMap<>(4);
            try {
                List<AnalysisMethod> methods = MethodRegistry.getInstance().findEnabledMethods();
                JSONArray methodArray = new JSONArray();
                for (AnalysisMethod method : methods) {
                    JSONObject methodObj = new JSONObject();
                    methodObj.put("id", method.getId());
                    methodObj.put("methodId", method.getId());
                    methodObj.put("name", method.getName());
                    methodObj.put("category", method.getCategory());
                    methodObj.put("description", method.getDescription());
                    methodArray.add(methodObj);
                }
                result.put("d0_available_methods", methodArray.toJSONString());

                String route = "no_methods";
                if (!methodArray.isEmpty()) {
                    route = "one_step".equals(state.value("kb_analysis_mode", "")) ? "one_step_has_methods" : "has_methods";
                }
                logger.info("[MethodLoadNode] 加载候选方法{}个, route={}, nodeId={}", methodArray.size(), route, nodeId);
                result.put(outputKey, route);
            } catch (Exception e) {
                // 加载失败降级为无方法
                logger.error("[MethodLoadNode] 方法加载失败, nodeId={}", nodeId, e);
                result.put(outputKey, "no_methods");
            }
            return result;
        });
    }
}
