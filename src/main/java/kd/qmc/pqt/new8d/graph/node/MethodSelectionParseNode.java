/*
 * Turns the user's free-form reply in human_feedback into a JSON array of chosen methods, taken
 * from d0_available_methods, and returns it under d0_selected_method as a state update. The reply
 * is read three ways in a fixed order. First it is tried as a JSON object of type method_selection
 * matched by methodId, then as an all keyword, then as a list of 1-based positions. The first
 * reading that applies decides the result, and unrecognised text or any thrown exception gives an
 * empty array string. A blank input or an unparseable or empty method list returns an empty map,
 * so the key is not written at all.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.nova.graph.OverAllState;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 方法选择解析节点（静默模式）
 *
 * <p>解析 human_feedback 中的方法选择，结果写入 state。
 * 本节点仅做解析，不输出 response。
 *
 * <p>支持的输入格式：
 * <ul>
 *   <li>JSON: {"type":"method_selection","selectedIds":[101,102]}</li>
 *   <li>全部关键词: "全部"/"all"</li>
 *   <li>文本编号: "1"/"1,2"/"1，3"（序号，1-based）</li>
 * </ul>
 *
 * <h3>输入依赖</h3>
 * <ul>
 *   <li>human_feedback (String): 用户方法选择</li>
 *   <li>d0_available_methods (String): 可用方法列表 JSON 数组（含 methodId，用于 ID 匹配）</li>
 * </ul>
 *
 * <h3>输出到 State</h3>
 * <ul>
 *   <li>d0_selected_method (String): 选中方法 JSON 数组</li>
 * </ul>
 *
 */
public class MethodSelectionParseNode {

    private static final Log logger = LogFactory.getLog(MethodSelectionParseNode.class);

    /** 纯数字列表模式：只含数字、逗号、顿号、空格（无任何汉字或字母） */
    private static final Pattern NUMBER_LIST_PATTERN = Pattern.compile("^[\\d,，、\\s]+$");

    /** 提取数字的正则 */
    private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");

    /**
     * Only the static create factory is used, and instances hold no state.
     */
    private MethodSelectionParseNode() {}

    /**
     * The returned CustomNode reads both state keys again on every run; nodeId appears only in log
     * messages.
     */
    public static CustomNode create(String nodeId) {
        return new CustomNode(nodeId, state -> {
            try {
                String userFeedback = state.value("human_feedback", "");
                String methodsJson = state.value("d0_available_methods", "");

                // 空值防御
                if (userFeedback == null || userFeedback.trim().isEmpty()
                    || methodsJson == null || methodsJson.trim().isEmpty()) {
                    logger.info("[方法选择解析] 用户反馈或可用方法列表为空，跳过解析, nodeId={}", nodeId);
                    return Collections.emptyMap();
                }

                // 解析可用方法列表
                JSONArray allMethods;
                try {
                    allMethods = JSON.parseArray(methodsJson);
                } catch (Exception e) {
                    logger.warn("[方法选择解析] 可用方法列表JSON解析失败, nodeId={}", nodeId, e);
                    return Collections.emptyMap();
                }

                if (allMethods == null || allMethods.isEmpty()) {
                    logger.info("[方法选择解析] 可用方法列表为空, nodeId={}", nodeId);
                    return Collections.emptyMap();
                }

                String trimmedInput = userFeedback.trim();

                // ============================================================
                // 情况1：JSON 输入（优先级最高）
                // ============================================================
                JSONArray selectedMethods = tryParseJsonSelection(trimmedInput, allMethods);
                // A null result means the input was not a method_selection object, so the later
                // readings are tried. A non-null empty array means it was one but matched nothing;
                // that result is final and never falls through to the keyword or number readings.
                if (selectedMethods != null) {
                    if (selectedMethods.isEmpty()) {
                        logger.info("[方法选择解析] JSON方式: 未匹配到方法, nodeId={}", nodeId);
                        return Collections.singletonMap("d0_selected_method", new JSONArray().toJSONString());
                    }
                    logger.info("[方法选择解析] JSON方式: 选中{}个方法, nodeId={}", selectedMethods.size(), nodeId);
                    return Collections.singletonMap("d0_selected_method", selectedMethods.toJSONString());
                }

                // ============================================================
                // 情况2："全部"关键词
                // ============================================================
                if (isSelectAllKeyword(trimmedInput)) {
                    logger.info("[方法选择解析] 检测到\"全部\"关键字, 选择所有{}个方法, nodeId={}",
                        allMethods.size(), nodeId);
                    return Collections.singletonMap("d0_selected_method", allMethods.toJSONString());
                }

                // ============================================================
                // 情况3：文本编号（序号映射）
                // ============================================================
                List<Integer> indices = parseTextSelection(trimmedInput);
                // An empty list means the text was not a pure number list; for example, "method 1"
                // contains letters and gives []. A valid number list whose positions are all out
                // of range, such as "0,9" against three methods, still enters this branch and
                // yields an empty array.
                if (!indices.isEmpty()) {
                    JSONArray matched = matchMethodsByIndex(allMethods, indices);
                    if (matched.isEmpty()) {
                        logger.info("[方法选择解析] 文本编号方式: 序号超出范围, 输入='{}', nodeId={}", trimmedInput, nodeId);
                        return Collections.singletonMap("d0_selected_method", new JSONArray().toJSONString());
                    }
                    logger.info("[方法选择解析] 文本编号方式: 选中{}个方法, 输入='{}', nodeId={}",
                        matched.size(), trimmedInput, nodeId);
                    return Collections.singletonMap("d0_selected_method", matched.toJSONString());
                }

                // 无法解析 → 写入空选择
                logger.info("[方法选择解析] 无法识别为方法选择, 跳过注入, 输入='{}', nodeId={}",
                    trimmedInput, nodeId);
                return Collections.singletonMap("d0_selected_method", new JSONArray().toJSONString());

            } catch (Exception e) {
                logger.error("[方法选择解析] 解析异常, 静默跳过, nodeId={}", nodeId, e);
                return Collections.singletonMap("d0_selected_method", new JSONArray().toJSONString());
            }
        });
    }

    // ==================== 私有方法 ====================

    /**
     * 是否为"全部"关键词
     */
    private static boolean isSelectAllKeyword(String input) {
        // Lower-casing lets "ALL" or "All" match, and the localized keyword is compared against
        // the same lower-cased text.
        String normalized = input.toLowerCase().trim();
        String allKeyword = ResManager.loadKDString("全部", "MethodSelection_All", "qmc-pqt-8dcore");
        return allKeyword.equals(normalized) || "all".equals(normalized);
    }

    /**
     * 尝试解析 JSON 格式的方法选择，返回 null 表示不是 JSON 格式
     */
    private static JSONArray tryParseJsonSelection(String input, JSONArray allMethods) {
        try {
            // Parse exceptions are caught and reported as null, the same as a missing or different
            // type field, so text that is not such an object falls through to the later readings.
            JSONObject selectionJson = JSON.parseObject(input);
            if (selectionJson == null || !"method_selection".equals(selectionJson.getString("type"))) {
                return null;
            }
            JSONArray selectedIds = selectionJson.getJSONArray("selectedIds");
            // A missing or empty selectedIds still counts as a JSON selection and produces an
            // empty array, not null.
            if (selectedIds == null || selectedIds.isEmpty()) {
                return new JSONArray();
            }
            return matchMethodsById(allMethods, selectedIds);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析纯文本数字编号，返回序号列表；空列表表示不是纯文本编号。
     *
     * <p>支持格式（纯数字+分隔符，无任何汉字字母）：
     * <ul>
     *   <li>"1" → [1]</li>
     *   <li>"1,3" → [1, 3]</li>
     *   <li>"1，5" → [1, 5]</li>
     *   <li>"1、3" → [1, 3]</li>
     *   <li>"1 3" → [1, 3]</li>
     * </ul>
     */
    private static List<Integer> parseTextSelection(String input) {
        List<Integer> result = new ArrayList<>();
        if (input.isEmpty()) {
            return result;
        }

        // 纯数字列表模式：只含数字、逗号、顿号、空格
        if (!NUMBER_LIST_PATTERN.matcher(input).matches()) {
            return result;
        }

        // 提取所有数字
        Matcher matcher = DIGIT_PATTERN.matcher(input);
        while (matcher.find()) {
            try {
                // A digit run too long for an int, e.g. "99999999999", throws
                // NumberFormatException and is dropped, so "2,99999999999" yields [2].
                result.add(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException e) {
                // 超出 int 范围的数字忽略
            }
        }
        return result;
    }

    /**
     * The result follows the order of allMethods, not of selectedIds, and each available method is
     * added at most once. For example, ids [102,101] against methods 101, 102, 103 give [101,102].
     * Ids that are not in the list are ignored, and methodId is compared as a Long read through
     * getLong.
     */
    private static JSONArray matchMethodsById(JSONArray allMethods, JSONArray selectedIds) {
        int selectedSize = selectedIds != null ? selectedIds.size() : 0;
        JSONArray selectedMethods = new JSONArray(selectedSize);
        if (allMethods == null || selectedIds == null) {
            return selectedMethods;
        }
        Set<Long> idSet = new HashSet<>(selectedSize);
        for (int i = 0; i < selectedIds.size(); i++) {
            idSet.add(selectedIds.getLong(i));
        }
        for (int i = 0; i < allMethods.size(); i++) {
            JSONObject methodObj = allMethods.getJSONObject(i);
            if (methodObj != null && idSet.contains(methodObj.getLong("methodId"))) {
                selectedMethods.add(methodObj);
            }
        }
        return selectedMethods;
    }

    /**
     * 根据序号列表（1-based）从可用方法列表中匹配
     * @param allMethods 可用方法列表
     * @param indices 序号列表（1-based）
     * @return 匹配到的方法，序号越界的跳过
     */
    private static JSONArray matchMethodsByIndex(JSONArray allMethods, List<Integer> indices) {
        // The output follows the order of indices and keeps repeats, so "2,2,1" against three
        // methods gives method 2, method 2, method 1. A 0 becomes -1 and, like any value above the
        // list size, is skipped.
        JSONArray selectedMethods = new JSONArray();
        if (allMethods == null || indices == null) {
            return selectedMethods;
        }
        for (int idx : indices) {
            int zeroBased = idx - 1;
            if (zeroBased >= 0 && zeroBased < allMethods.size()) {
                selectedMethods.add(allMethods.getJSONObject(zeroBased));
            }
        }
        return selectedMethods;
    }
}
