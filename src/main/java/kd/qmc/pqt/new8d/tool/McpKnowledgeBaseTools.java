/*
 * Provides four agent search tools that differ only in the remote MCP tool name they pass to one
 * shared routine. That routine checks the Pro license from MaasContext, rejects blank queries,
 * clamps the result count, and looks up an endpoint for the tool name in KnowledgeConfigService.
 * With an endpoint it calls the remote tool through McpHttpClient and normalizes whatever comes
 * back into a JSON array; without one it falls back to the local RagQueryService search. Every
 * path returns the same {summary, data} JSON shape, with data "[]" for no results and null for
 * errors.
 */
package kd.qmc.pqt.new8d.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.config.MaasContext;
import kd.qmc.pqt.new8d.knowledge.KnowledgeConfigService;
import kd.qmc.pqt.new8d.knowledge.RagQueryService;
import kd.qmc.pqt.new8d.knowledge.mcp.McpHttpClient;
import kd.qmc.pqt.new8d.knowledge.model.RagReference;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;

/**
 * 基于 MCP 协议的知识库访问工具集合
 */
public class McpKnowledgeBaseTools {

    private static final Log logger = LogFactory.getLog(McpKnowledgeBaseTools.class);

    // -----------------------------------------------------------------------
    // MCP 工具名常量
    // -----------------------------------------------------------------------

    /** 企业 8D 历史案例检索 */
    private static final String TOOL_8D_CASES = "mcp_kb_retrieve_8d_cases";

    /** 行业根因失效模式检索 */
    private static final String TOOL_INDUSTRY_PATTERNS = "mcp_kb_retrieve_industry_patterns";

    /** 行业标准与规范检索 */
    private static final String TOOL_STANDARDS = "mcp_kb_retrieve_standards";

    /** 最佳实践与纠正措施检索 */
    private static final String TOOL_BEST_PRACTICES = "mcp_kb_retrieve_practices";

    /** 默认返回结果数 */
    private static final int DEFAULT_TOP_K = 5;

    /** top_k 范围下限 */
    private static final int MIN_TOP_K = 1;

    /** top_k 范围上限 */
    private static final int MAX_TOP_K = 10;

    // -----------------------------------------------------------------------
    // Tool 方法
    // -----------------------------------------------------------------------

    @Tool(name = "search_8d_cases",
          description = "Search the 8D historical case knowledge base for similar quality cases "
                  + "including defect descriptions, root cause analysis (D4), corrective actions (D5), "
                  + "and preventive measures (D7). Use when you need historical 8D case reference "
                  + "for D0/D3/D4/D5 phases.")
    public String search8dCases(
            @ToolParam(description = "Problem description or keywords, should include product, process, "
                    + "and defect phenomenon, at least 10 characters") String query,
            @ToolParam(description = "Number of results to return, range 1-10, default 5") Integer topK) {
        // The exposed tool name differs from the forwarded one; TOOL_8D_CASES serves both as the
        // endpoint lookup key and as the remote tool name.
        return doMcpSearch(TOOL_8D_CASES, query, topK);
    }

    @Tool(name = "search_industry_patterns",
          description = "Search the industry root cause pattern knowledge base for failure modes, "
                  + "failure mechanisms, and typical countermeasures. Use when enterprise case "
                  + "library has no match, covers welding, injection molding, stamping, electronic assembly.")
    public String searchIndustryPatterns(
            @ToolParam(description = "Defect description or problem characteristic keywords, "
                    + "recommend including process type and defect phenomenon") String query,
            @ToolParam(description = "Number of results to return, range 1-10, default 5") Integer topK) {
        // Only the MCP tool name changes, and with it the endpoint that is looked up.
        return doMcpSearch(TOOL_INDUSTRY_PATTERNS, query, topK);
    }

    @Tool(name = "search_standards",
          description = "Search industry standards knowledge base for IATF16949, ISO9001, PPAP, "
                  + "FMEA, SPC standard clauses. Use for D2 problem description standardization "
                  + "and D7 preventive action standard references.")
    public String searchStandards(
            @ToolParam(description = "Standard-related keywords or quality management scenario, "
                    + "can input standard number or management area") String query,
            @ToolParam(description = "Number of results to return, range 1-10, default 5") Integer topK) {
        return doMcpSearch(TOOL_STANDARDS, query, topK);
    }

    @Tool(name = "search_best_practices",
          description = "Search best practices knowledge base for effective corrective actions, "
                  + "verification methodologies (SPC/DOE/MSA/hypothesis testing), and best practice "
                  + "solutions. Use for D5 corrective action recommendations and D6 verification "
                  + "method recommendations.")
    public String searchBestPractices(
            @ToolParam(description = "Root cause type, action direction, or verification needs "
                    + "description") String query,
            @ToolParam(description = "Number of results to return, range 1-10, default 5") Integer topK) {
        return doMcpSearch(TOOL_BEST_PRACTICES, query, topK);
    }

    // -----------------------------------------------------------------------
    // 核心查询逻辑
    // -----------------------------------------------------------------------

    /**
     * 执行 MCP 知识库检索
     *
     * <p>流程：
     * <ol>
     *   <li>校验许可（Pro 版）</li>
     *   <li>校验参数</li>
     *   <li>从 {@link KnowledgeConfigService} 获取 MCP 端点</li>
     *   <li>通过 {@link McpHttpClient} 调用远程 MCP 工具</li>
     *   <li>解析返回的 JSON 数组</li>
     *   <li>构建标准返回结构 {summary, data}</li>
     * </ol>
     *
     * @param toolName  MCP 工具名
     * @param query     检索关键词
     * @param topK      返回结果数（null 使用默认值）
     * @return 统一结构 {summary, data} 的 JSON 字符串
     */
    private String doMcpSearch(String toolName, String query, Integer topK) {
        // 1. 许可校验
        if (!checkLicense()) {
            // The license is checked before the query, so a non-Pro session gets the license
            // message even for an empty query.
            return buildResult(ResManager.loadKDString("知识库功能需要 8D_L_PRO 许可，当前会话暂不支持知识库检索。",
                    "McpKnowledgeBaseTools_0", "qmc-pqt-8dcore"), null);
        }

        // 2. 参数校验
        if (query == null || query.trim().isEmpty()) {
            logger.warn("McpKnowledgeBaseTools.doMcpSearch - query is empty, toolName={}", toolName);
            // A blank query is rejected before any remote or local call, with null data.
            return buildResult(ResManager.loadKDString("查询关键词不能为空。",
                    "McpKnowledgeBaseTools_1", "qmc-pqt-8dcore"), null);
        }

        // A null value falls back to DEFAULT_TOP_K, then the result is clamped into
        // MIN_TOP_K..MAX_TOP_K: null gives 5, 0 or -3 gives 1, 15 gives 10, and 7 stays 7.
        int effectiveTopK = topK != null ? topK : DEFAULT_TOP_K;
        if (effectiveTopK < MIN_TOP_K) {
            effectiveTopK = MIN_TOP_K;
        } else if (effectiveTopK > MAX_TOP_K) {
            effectiveTopK = MAX_TOP_K;
        }

        // 3. 获取 MCP 端点配置
        KnowledgeConfigService configService = KnowledgeConfigService.getInstance();
        Map<String, String> endpoints = configService.getMcpEndpoints();
        // A null endpoint map is treated like a missing entry. Lookups are keyed by the MCP tool
        // name, so each of the four tools can point at its own endpoint.
        String endpointUrl = endpoints != null ? endpoints.get(toolName) : null;

        // 4. 若 MCP 端点未配置，降级到现有本地知识库检索
        if (endpointUrl == null || endpointUrl.trim().isEmpty()) {
            logger.info("McpKnowledgeBaseTools.doMcpSearch - MCP endpoint not configured for toolName={}, "
                    + "falling back to legacy knowledge base", toolName);
            // An unconfigured endpoint is not an error; the trimmed query goes to the local search
            // instead.
            return fallbackToLegacySearch(query.trim(), effectiveTopK);
        }

        // 5. 调用 MCP 工具
        String responseJson;
        try {
            // A new client is built for every call from the configured URL.
            McpHttpClient client = new McpHttpClient(endpointUrl);
            Map<String, Object> arguments = buildArguments(query.trim(), effectiveTopK);
            // Any exception from building the client or arguments, or from the call itself, ends
            // in the failure summary with null data, logged with the untrimmed query.
            responseJson = client.callTool(toolName, arguments);
        } catch (Exception e) {
            logger.error(
                    "McpKnowledgeBaseTools.doMcpSearch - MCP 调用异常, toolName={}, query={}",
                    toolName, query, e);
            return buildResult(ResManager.loadKDString("知识库查询失败，请稍后重试。",
                    "McpKnowledgeBaseTools_4", "qmc-pqt-8dcore"), null);
        }

        // 6. 解析响应：MCP 返回 JSON 数组
        if (responseJson == null || responseJson.trim().isEmpty()) {
            // An empty or whitespace-only response counts as "no results" and gets "[]" data
            // rather than null.
            logger.info("McpKnowledgeBaseTools.doMcpSearch - MCP 返回空结果, toolName={}, query={}",
                    toolName, query);
            return buildResult(ResManager.loadKDString("未在知识库中找到相关结果。", "McpKnowledgeBaseTools_5",
                    "qmc-pqt-8dcore"), "[]");
        }

        int resultCount = 0;
        String dataArray;
        try {
            // JSONObject.parse yields a JSONArray, a JSONObject or a scalar, and each case is
            // mapped so that data is always a JSON array string.
            Object parsed = JSONObject.parse(responseJson);
            if (parsed instanceof JSONArray) {
                // An array response is passed on as the original text, and its size becomes the
                // count, so a three-element array yields 3.
                dataArray = responseJson;
                resultCount = ((JSONArray) parsed).size();
            } else if (parsed instanceof JSONObject) {
                // A single object is wrapped as a one-element array, so {"a":1} becomes [{"a":1}]
                // with a count of 1.
                JSONArray wrapper = new JSONArray();
                wrapper.add(parsed);
                dataArray = wrapper.toJSONString();
                resultCount = 1;
            } else {
                // 非标准 JSON（纯文本/标量），按字符串数组包装
                JSONArray wrapper = new JSONArray();
                // For a scalar, the raw response text is wrapped as one string element rather than
                // the parsed value.
                wrapper.add(responseJson);
                dataArray = wrapper.toJSONString();
                resultCount = 1;
            }
        } catch (Exception e) {
            // MCP 返回非 JSON（如纯文本），包装为字符串数组返回
            logger.warn("McpKnowledgeBaseTools.doMcpSearch - MCP 返回非标准 JSON, toolName={}, response={}",
                    toolName, abbreviate(responseJson, 500));
            // Unparseable text takes the same one-string-element shape as a scalar, so callers see
            // one layout for every non-array response. The log shows at most 500 characters of it.
            JSONArray wrapper = new JSONArray();
            wrapper.add(responseJson);
            dataArray = wrapper.toJSONString();
            resultCount = 1;
        }

        // 7. 构建返回结构
        String summary = String.format(ResManager.loadKDString("在知识库中检索到 %d 条相关结果，已作为参考资料展示。", "McpKnowledgeBaseTools_6",
                "qmc-pqt-8dcore"), resultCount);
        // An empty remote array still reaches here and yields a summary of 0 with "[]" data.
        return buildResult(summary, dataArray);
    }

    // -----------------------------------------------------------------------
    // 内部辅助方法
    // -----------------------------------------------------------------------

    /**
     * 构建工具调用参数
     *
     * @param query 检索关键词
     * @param topK  返回结果数
     * @return 参数 Map（query, top_k）
     */
    private Map<String, Object> buildArguments(String query, int topK) {
        // The keys query and top_k are the argument names sent to the remote tool.
        Map<String, Object> arguments = new HashMap<String, Object>(2);
        arguments.put("query", query);
        arguments.put("top_k", topK);
        return arguments;
    }

    /**
     * 统一构建工具返回结构
     */
    private String buildResult(String summary, String data) {
        // Summary stays first in the ordered object. Data is stored as a string, so it appears as
        // a quoted JSON string that callers must parse again; with fastjson defaults, a null data
        // is omitted.
        JSONObject result = new JSONObject(true);
        result.put("summary", summary);
        result.put("data", data);
        return result.toJSONString();
    }

    /**
     * 检查 Pro 版本授权
     */
    private boolean checkLicense() {
        // The license is read from MaasContext on every call, so each tool invocation re-evaluates
        // it.
        String licenseTypeCode = MaasContext.getLicenseType();
        boolean isPro = LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseTypeCode);
        if (!isPro) {
            logger.info("[KB许可] McpKnowledgeBaseTools.checkLicense - 非 Pro 版本许可, licenseType={}",
                    licenseTypeCode);
        }
        return isPro;
    }

    /**
     * 降级查询：当 MCP 端点未配置时，使用现有本地知识库
     *
     * @param query 检索关键词
     * @param topK  返回结果数
     * @return 统一结构 {summary, data} 的 JSON 字符串
     */
    private String fallbackToLegacySearch(String query, int topK) {
        try {
            // Local results use the same six fields in the same order as the search_knowledge_base
            // tool, so a deployment without MCP endpoints returns the same record layout.
            List<RagReference> references = RagQueryService.getInstance()
                    .queryAsRagReferences(query);
            if (references == null || references.isEmpty()) {
                return buildResult(ResManager.loadKDString("未在知识库中找到相关结果。", "McpKnowledgeBaseTools_5",
                        "qmc-pqt-8dcore"), "[]");
            }
            JSONArray dataArray = new JSONArray();
            for (RagReference ref : references) {
                if (dataArray.size() >= topK) {
                    break;
                }
                JSONObject item = new JSONObject(true);
                item.put("title", ref.getTitle());
                item.put("content", ref.getContent());
                item.put("score", ref.getScore());
                item.put("docType", ref.getDocType());
                item.put("jumpLink", ref.getJumpLink());
                item.put("sourceInfo", ref.getSourceInfo());
                dataArray.add(item);
            }
            // The count is taken from the built array, which holds at most topK of the references
            // returned.
            String summary = String.format(ResManager.loadKDString("在知识库中检索到 %d 条相关结果，已作为参考资料展示。", "McpKnowledgeBaseTools_6",
                    "qmc-pqt-8dcore"), dataArray.size());
            return buildResult(summary, dataArray.toJSONString());
        } catch (Exception e) {
            // A failure in the local search ends in the same failure summary and null data as a
            // failed remote call.
            logger.error("McpKnowledgeBaseTools.fallbackToLegacySearch - 降级查询失败, query={}", query, e);
            return buildResult(ResManager.loadKDString("知识库查询失败，请稍后重试。", "McpKnowledgeBaseTools_4",
                    "qmc-pqt-8dcore"), null);
        }
    }

    /**
     * 截断超长字符串，用于日志输出
     */
    private static String abbreviate(String text, int maxLen) {
        if (text == null) {
            return "null";
        }
        // A 600-character text returns its first 500 characters followed by "...(truncated)"; null
        // returns the word "null".
        if (text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, maxLen) + "...(truncated)";
    }
}
