/*
 * Builds a graph node that asks a chat model which candidate methods fit a case, records the
 * chosen methods against that case, and narrows the candidate list in state for later nodes. The
 * node's lambda runs doExecute, which resolves a case ID, reads the case text and the candidate
 * JSON, and maps normalized names to IDs. It then streams the model's reply and accepts matches by
 * ID first and by name second. Every exit, including a thrown exception, returns a map with the
 * same three keys: the candidate list, the structured case data, and a route value under the
 * caller's outputKey. The class keeps no per-call state; only constants, the logger and the prompt
 * service are shared.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.graph.OverAllState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.advisor.LoggingAdvisor;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.knowledge.method.MethodRegistry;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;
import kd.qmc.pqt.new8d.util.LlmJsonCleaner;

/**
 * 方法匹配节点。
 *
 * 读取"d0_available_methods"（候选方法列表）和案例内容
 * （优先"d0_structured_case_data"，为空时读取"selected_knowledge_cases"），
 * 使用LLM根据案例文本判断哪些候选方法适用，
 * 通过MethodRegistry批量保存案例-方法关联关系，
 * 同时过滤候选方法列表（只保留匹配的方法），写回state供后续节点使用。
 */
public class MethodMatchNode {

    private static final Log logger = LogFactory.getLog(MethodMatchNode.class);

    /**
     * Shared by all node runs; callLlm uses it to fetch both the system prompt and the user prompt
     * template for PromptCode.D0_METHOD_MATCH.
     */
    private static final PromptService promptService = PromptServiceImpl.getInstance();

    /** 案例内容占位符 */
    private static final String VAR_CASE_CONTENT = "{{d0_case_content}}";

    /** 候选方法列表占位符 */
    private static final String VAR_AVAILABLE_METHODS = "{{d0_available_methods}}";

    private MethodMatchNode() {
        // 工具类，禁止实例化
    }

    /**
     * 创建方法匹配CustomNode。
     *
     * @param nodeId    节点ID
     * @param outputKey 输出路由键，值为"match_done"、"match_skipped"或"match_failed"
     * @return CustomNode实例
     */
    public static CustomNode create(String nodeId, String outputKey) {
        // The lambda captures nodeId and outputKey, so each created node logs and routes under its
        // own values.
        return new CustomNode(nodeId, (OverAllState state) -> {
            try {
                return doExecute(state, nodeId, outputKey);
            } catch (Exception e) {
                logger.error("[MethodMatchNode] 方法匹配节点执行失败, nodeId={}", nodeId, e);
                // Any exception that escapes doExecute becomes a match_failed route that echoes
                // the current state values, so the node returns a normal result map instead of
                // propagating the error.
                return buildSkipResult(outputKey, "match_failed", state);
            }
        });
    }

    /**
     * 执行方法匹配逻辑：LLM判断哪些候选方法适用该案例。
     */
    private static Map<String, Object> doExecute(OverAllState state, String nodeId, String outputKey) {
        // 1. 获取案例ID，获取不到时跳过方法匹配
        String caseId = resolveCaseId(state);
        // A blank ID counts as missing. Without a case ID there is nothing to attach relations to,
        // so the route is match_skipped rather than match_failed.
        if (caseId == null || caseId.trim().isEmpty()) {
            logger.info("[MethodMatchNode] 无案例ID (resolveCaseId三级兜底均未获取到)，跳过方法匹配, nodeId={}", nodeId);
            return buildSkipResult(outputKey, "match_skipped", state);
        }
        logger.info("[MethodMatchNode] 获取案例ID成功: caseId={}, nodeId={}", caseId, nodeId);

        // 2. 读取案例内容：优先使用结构化案例数据，为空时兜底读取原始案例
        String caseContent = state.value("d0_structured_case_data", "");
        // value() already returns "" for a missing or null entry; the assignment assumes any
        // stored value is a String.
        if (caseContent == null || caseContent.trim().isEmpty()) {
            logger.info("[MethodMatchNode] D0_STRUCTURED_CASE_DATA为空，尝试兜底读取SELECTED_KNOWLEDGE_CASES, nodeId={}", nodeId);
            caseContent = state.value("selected_knowledge_cases", "");
        }
        // Missing content ends in match_failed, unlike a missing case ID, because the model would
        // have no case text to judge.
        if (caseContent == null || caseContent.trim().isEmpty()) {
            logger.warn("[MethodMatchNode] 未读取到案例内容 (D0_STRUCTURED_CASE_DATA和SELECTED_KNOWLEDGE_CASES均为空), nodeId={}", nodeId);
            return buildSkipResult(outputKey, "match_failed", state);
        }
        logger.info("[MethodMatchNode] 案例内容长度={}, nodeId={}", caseContent.length(), nodeId);

        // 3. 读取候选方法列表
        String availableMethodsJson = state.value("d0_available_methods", "");
        if (availableMethodsJson == null || availableMethodsJson.trim().isEmpty()) {
            logger.warn("[MethodMatchNode] 未读取到候选方法列表 (D0_AVAILABLE_METHODS), nodeId={}", nodeId);
            return buildSkipResult(outputKey, "match_failed", state);
        }

        // 4. 构建名称-ID映射表（用于LLM返回methodName时映射回methodId）
        // LLM返回的methodName可能与候选名称存在大小写、空白差异，
        // 因此对两边名称做相同归一化后再查找。
        Map<String, Long> nameToIdMap = buildNameToIdMap(availableMethodsJson);
        // An empty map means no record had both a non-blank name and a positive id, or the JSON
        // did not parse. With no valid IDs no match could be accepted, so the model is never
        // called.
        if (nameToIdMap.isEmpty()) {
            logger.warn("[MethodMatchNode] 候选方法列表中无有效的名称-ID映射, nodeId={}", nodeId);
            return buildSkipResult(outputKey, "match_failed", state);
        } else {
            logger.info("[MethodMatchNode] 名称-ID映射表构建完成, 方法名列表(normalized): {}, nodeId={}",
                    nameToIdMap.keySet(), nodeId);
        }

        // 5. 调用LLM判断方法适用性，methodIdSet存储匹配到的方法ID
        Set<Long> methodIdSet = new HashSet<>();
        // A null return means the call threw and routes match_failed. An empty string means it
        // streamed no text, leaves methodIdSet empty and falls through to the no-match path.
        String llmRaw = callLlm(caseContent, availableMethodsJson, nodeId);
        if (llmRaw == null) {
            return buildSkipResult(outputKey, "match_failed", state);
        }
        if (!llmRaw.trim().isEmpty()) {
            // 记录LLM原始返回的前500字符，便于调试
            String rawPreview = llmRaw.length() > 500 ? llmRaw.substring(0, 500) + "..." : llmRaw;
            logger.info("[MethodMatchNode] LLM原始返回(截取前500字符): {}, nodeId={}", rawPreview, nodeId);

            // 清洗并解析LLM返回的JSON数组
            JSONArray matchArray = LlmJsonCleaner.cleanAndParseArray(llmRaw);
            if (matchArray != null && !matchArray.isEmpty()) {
                // 候选ID集合：用于校验LLM返回的methodId是否在候选范围内
                Set<Long> candidateMethodIds = new HashSet<>(nameToIdMap.values());
                for (int i = 0; i < matchArray.size(); i++) {
                    JSONObject matchObj = matchArray.getJSONObject(i);
                    if (matchObj != null) {
                        // 优先使用LLM直接返回的methodId（避免名称歧义）
                        Long directMethodId = matchObj.getLong("methodId");
                        // An ID outside the candidate set, or a missing one, is not accepted here
                        // and falls through to the name lookup below.
                        if (directMethodId != null && candidateMethodIds.contains(directMethodId)) {
                            // methodIdSet is a set, so a method returned twice, once by ID and
                            // again by name, is saved only once.
                            methodIdSet.add(directMethodId);
                            logger.info("[MethodMatchNode] ID直接匹配成功: methodId={}, nodeId={}", directMethodId, nodeId);
                            continue;
                        }
                        // 回退方案：methodId缺失或不在候选集合中时，尝试通过名称匹配
                        String originalName = matchObj.getString("methodName");
                        if (originalName != null && !originalName.trim().isEmpty()) {
                            // Example: " Five Why " and "five  why" both normalize to "fivewhy"
                            // and hit the same map key.
                            String normalizedName = normalizeName(originalName);
                            Long methodId = nameToIdMap.get(normalizedName);
                            if (methodId != null) {
                                methodIdSet.add(methodId);
                                logger.info("[MethodMatchNode] 名称匹配成功: originalName={}, normalized={}, methodId={}",
                                        originalName, normalizedName, methodId);
                            } else {
                                logger.warn("[MethodMatchNode] 名称未匹配到候选方法: originalName={}, normalized={}, nodeId={}",
                                        originalName, normalizedName, nodeId);
                            }
                        } else {
                            logger.warn("[MethodMatchNode] 匹配结果中 methodId和methodName 均为空: {}, nodeId={}",
                                    matchObj.toJSONString(), nodeId);
                        }
                    }
                }
            }
        }

        // 6. 保存案例-方法关联关系
        if (methodIdSet.isEmpty()) {
            // 未匹配到方法不视为失败，LLM可能判定所有方法均不适用
            logger.info("[MethodMatchNode] 未匹配到任何方法关联, caseId={}, nodeId={}", caseId, nodeId);
        } else {
            // Runs only when at least one ID matched, and the set is copied into a list for the
            // registry call. An exception here reaches the catch in create and routes
            // match_failed.
            MethodRegistry.getInstance().batchSaveCaseMethodRels(caseId, new ArrayList<>(methodIdSet));
            logger.info("[MethodMatchNode] 批量保存案例-方法关联完成: caseId={}, count={}, nodeId={}",
                    caseId, methodIdSet.size(), nodeId);
        }

        // 7. 过滤候选方法列表，只保留匹配的方法ID对应的记录；未匹配时保留原列表
        String filteredJson;
        // With no matches, the untouched candidate list is passed on, so later nodes still see
        // every candidate rather than an empty list.
        if (!methodIdSet.isEmpty()) {
            filteredJson = filterMatchedMethods(availableMethodsJson, methodIdSet, nodeId);
        } else {
            filteredJson = availableMethodsJson;
        }

        logger.info("[MethodMatchNode] 方法匹配完成: 匹配到{}个方法, caseId={}, nodeId={}",
                methodIdSet.size(), caseId, nodeId);

        // 同步输出D0_STRUCTURED_CASE_DATA，保持原值
        String structuredCaseData = state.value("d0_structured_case_data", "");
        if (structuredCaseData == null) {
            structuredCaseData = "";
        }

        // The route value written is match_done whether or not any method matched.
        return buildResult(outputKey, filteredJson, !methodIdSet.isEmpty(), structuredCaseData);
    }

    // ==================== LLM调用 ====================

    /**
     * 调用LLM判断方法适用性，返回原始文本结果。
     *
     * @param caseContent       案例内容
     * @param availableMethodsJson 候选方法列表JSON字符串
     * @param nodeId            节点ID（日志追踪）
     * @return LLM原始返回文本，调用失败时返回null
     */
    private static String callLlm(String caseContent, String availableMethodsJson, String nodeId) {
        try {
            // Both prompts come from the same prompt code, and the user prompt is a template that
            // contains the two placeholder tokens defined above.
            String systemPrompt = promptService.getSystemPrompt(PromptCode.D0_METHOD_MATCH);
            String userPromptTemplate = promptService.getUserPrompt(PromptCode.D0_METHOD_MATCH);

            // String.replace swaps every occurrence of each token literally. A null method list
            // becomes "[]", so the prompt still shows an empty JSON array.
            String userPrompt = userPromptTemplate
                    .replace(VAR_CASE_CONTENT, caseContent != null ? caseContent : "")
                    .replace(VAR_AVAILABLE_METHODS, availableMethodsJson != null ? availableMethodsJson : "[]");

            List<ChatMessage> messages = new ArrayList<>();
            messages.add(new SystemMessage(systemPrompt));
            messages.add(new UserMessage(userPrompt));

            ChatClient chatClient = ChatConfig.chatClient();
            StringBuilder fullResult = new StringBuilder();

            // The reply is streamed, and blockLast waits for the stream to end, so this method
            // returns only after the full text has been assembled. LoggingAdvisor is attached to
            // this one request.
            chatClient.request(ChatConfig.requestOptions())
                    .messages(messages)
                    .advisors(new Advisor[]{new LoggingAdvisor()})
                    .stream()
                    .doOnNext((ChatResponse chatResponse) -> {
                        // Chunks are appended in arrival order, and null or empty chunks add
                        // nothing.
                        String text = chatResponse.aiMessage().getText();
                        if (text != null && !text.isEmpty()) {
                            fullResult.append(text);
                        }
                    })
                    .blockLast();

            return fullResult.toString();

        } catch (Exception e) {
            // The error is logged and swallowed, and the null return lets doExecute route
            // match_failed.
            logger.error("[MethodMatchNode] LLM调用失败, nodeId={}", nodeId, e);
            return null;
        }
    }

    // ==================== 名称映射 ====================

    /**
     * 构建名称-ID映射表。
     *
     * <p>从D0_AVAILABLE_METHODS JSON列表中提取所有方法名称及其对应ID（仅保留ID大于0的记录），
     * 对名称做归一化处理（去除首尾空格、转小写、去除所有空白字符）后作为key存入Map。
     * 供后续LLM返回methodName时做相同归一化处理后查找。</p>
     *
     * @param availableMethodsJson D0_AVAILABLE_METHODS JSON字符串
     * @return 归一化名称 → methodId的映射表（非null，可能为空）
     */
    private static Map<String, Long> buildNameToIdMap(String availableMethodsJson) {
        Map<String, Long> map = new HashMap<>();
        try {
            // A parse failure lands in the catch. Entries added before the failure stay in the
            // map; if none were added, doExecute treats the empty map as match_failed.
            JSONArray allMethods = JSON.parseArray(availableMethodsJson);
            if (allMethods != null) {
                for (int i = 0; i < allMethods.size(); i++) {
                    JSONObject methodObj = allMethods.getJSONObject(i);
                    if (methodObj != null) {
                        String name = methodObj.getString("name");
                        Long id = methodObj.getLong("id");
                        if (name != null && !name.trim().isEmpty() && id != null && id > 0) {
                            // Two candidates whose names normalize alike collide: the later
                            // record's ID overwrites the earlier one, so the name fallback can
                            // reach only that later method.
                            map.put(normalizeName(name), id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("[MethodMatchNode] 构建名称-ID映射表失败", e);
        }
        return map;
    }

    /**
     * 归一化方法名称：trim + 转小写 + 去除所有空白字符。
     *
     * <p>用于methodId不可用时的名称回退匹配。</p>
     *
     * @param name 原始方法名称
     * @return 归一化后的名称，name为null时返回空字符串
     */
    private static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        // The \s+ pattern removes inner whitespace as well, and toLowerCase uses the default
        // locale. Example: "Root Cause\tAnalysis" becomes "rootcauseanalysis".
        return name.trim().toLowerCase().replaceAll("\\s+", "");
    }

    /**
     * 从state中获取案例ID。
     *
     * 获取优先级：
     *   1. selected_case_id（若非空）
     *   2. selected_knowledge_case_ids（JSON数组，取第一个元素）
     *   3. selected_knowledge_cases（JSON数组取第一个对象，或JSON对象，提取id字段）
     *
     * @return 案例ID，均获取不到时返回null
     */
    private static String resolveCaseId(OverAllState state) {
        // 优先尝试从selected_case_id获取
        String caseId = state.value("selected_case_id", String.class).orElse(null);
        // A blank selected_case_id counts as absent, and the lookup moves on to the next source.
        if (caseId != null && !caseId.trim().isEmpty()) {
            return caseId;
        }

        // 从SELECTED_KNOWLEDGE_CASE_IDS获取（取第一个ID）
        String caseIdsJson = state.value("selected_knowledge_case_ids", "");
        if (caseIdsJson != null && !caseIdsJson.trim().isEmpty()) {
            try {
                JSONArray idsArr = JSON.parseArray(caseIdsJson.trim());
                if (idsArr != null && !idsArr.isEmpty()) {
                    // The first element is read as a string whether it was stored as a number or
                    // as text. For example, [1024, 2048] yields "1024".
                    caseId = idsArr.getString(0);
                    logger.info("[MethodMatchNode] 从 SELECTED_KNOWLEDGE_CASE_IDS 获取案例ID: {}", caseId);
                    return caseId;
                }
            } catch (Exception e) {
                logger.warn("[MethodMatchNode] 从 SELECTED_KNOWLEDGE_CASE_IDS 提取caseId失败", e);
            }
        }

        // 从SELECTED_KNOWLEDGE_CASES获取（提取id字段）
        String casesJson = state.value("selected_knowledge_cases", "");
        if (casesJson != null && !casesJson.trim().isEmpty()) {
            try {
                String jsonClean = casesJson.trim();
                // The first character decides the shape: an array uses its first object, and an
                // object is read directly. Any other text leaves caseId null and falls through to
                // the final warning.
                if (jsonClean.startsWith("[")) {
                    JSONArray casesArr = JSON.parseArray(jsonClean);
                    if (casesArr != null && !casesArr.isEmpty()) {
                        caseId = casesArr.getJSONObject(0).getString("id");
                    }
                } else if (jsonClean.startsWith("{")) {
                    JSONObject caseObj = JSON.parseObject(jsonClean);
                    if (caseObj != null) {
                        caseId = caseObj.getString("id");
                    }
                }
                if (caseId != null && !caseId.trim().isEmpty()) {
                    logger.info("[MethodMatchNode] 从 SELECTED_KNOWLEDGE_CASES 提取案例ID: {}", caseId);
                    return caseId;
                }
            } catch (Exception e) {
                logger.warn("[MethodMatchNode] 从案例JSON提取caseId失败", e);
            }
        }

        logger.warn("[MethodMatchNode] 未能从state中获取案例ID，关联关系将不被保存");
        return null;
    }

    // ==================== 结果过滤 ====================

    /**
     * 过滤候选方法列表，只保留LLM判定匹配的方法ID对应的记录。
     *
     * @param availableMethodsJson 完整候选方法列表JSON
     * @param matchedIdSet       LLM判定匹配的方法ID集合
     * @param nodeId             节点ID（日志）
     * @return 过滤后的JSON数组字符串（只包含匹配的方法），解析失败时返回原列表
     */
    private static String filterMatchedMethods(String availableMethodsJson, Set<Long> matchedIdSet, String nodeId) {
        // Guard for direct callers; doExecute calls this only with a non-empty set.
        if (matchedIdSet.isEmpty()) {
            return "[]";
        }
        try {
            JSONArray allMethods = JSON.parseArray(availableMethodsJson);
            if (allMethods == null || allMethods.isEmpty()) {
                return "[]";
            }
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < allMethods.size(); i++) {
                JSONObject methodObj = allMethods.getJSONObject(i);
                if (methodObj != null) {
                    Long id = methodObj.getLong("id");
                    // Matching records keep their original order and full content. A record
                    // without an id, or whose id was not matched, is dropped.
                    if (id != null && matchedIdSet.contains(id)) {
                        filtered.add(methodObj);
                    }
                }
            }
            logger.info("[MethodMatchNode] 候选方法过滤: 原{}个 -> 匹配{}个, nodeId={}",
                    allMethods.size(), filtered.size(), nodeId);
            return filtered.toJSONString();
        } catch (Exception e) {
            logger.error("[MethodMatchNode] 过滤候选方法列表失败, 降级返回原列表, nodeId={}", nodeId, e);
            // On failure the full list is returned, so later nodes see unfiltered candidates
            // rather than nothing.
            return availableMethodsJson;
        }
    }

    // ==================== 结果构建 ====================

    private static Map<String, Object> buildResult(String outputKey, String filteredMethodsJson,
                                                    boolean hasMatched, String structuredCaseData) {
        // A capacity of 4 holds the three entries without resizing under the default load factor.
        Map<String, Object> result = new HashMap<>(4);
        // 始终覆写D0_AVAILABLE_METHODS，无论是否匹配到方法
        result.put("d0_available_methods", filteredMethodsJson);
        // 透传D0_STRUCTURED_CASE_DATA，确保后续步骤能获取到案例摘要
        result.put("d0_structured_case_data", structuredCaseData);
        result.put(outputKey, "match_done");
        return result;
    }

    private static Map<String, Object> buildSkipResult(String outputKey, String routeValue, OverAllState state) {
        Map<String, Object> result = new HashMap<>(4);
        // 与buildResult对齐，跳过/失败时也输出全部3个key
        String structuredCaseData = state.value("d0_structured_case_data", "");
        result.put("d0_structured_case_data", structuredCaseData != null ? structuredCaseData : "");
        // 原样输出匹配前的候选方法列表
        String availableMethods = state.value("d0_available_methods", "");
        result.put("d0_available_methods", availableMethods != null ? availableMethods : "");
        // routeValue is match_skipped or match_failed here; only buildResult writes match_done.
        result.put(outputKey, routeValue);
        return result;
    }
}
