/*
 * Turns loosely formatted language-model replies into text that fastjson can parse by running a
 * fixed four-step pipeline. The steps strip a Markdown code fence, unwrap a JSON string that holds
 * the real JSON, cut out the first balanced object or array, and correct mismatched closing
 * brackets. clean runs the pipeline; the two parse helpers run it, then parse, and on failure log
 * a preview and return null. All state is local to each call.
 */
package kd.qmc.pqt.new8d.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM 输出 JSON 清洗工具类（统一入口）
 *
 * <h3>使用方式</h3>
 * <pre>{@code
 * // 替代 JSONArray.parseArray()
 * JSONArray result = LlmJsonCleaner.cleanAndParseArray(llmResponse);
 *
 * // 替代 JSONObject.parseObject()
 * JSONObject result = LlmJsonCleaner.cleanAndParseObject(llmResponse);
 *
 * // 仅清洗不解析
 * String cleaned = LlmJsonCleaner.clean(llmResponse);
 * }</pre>
 *
 * <h3>处理管道</h3>
 * <ol>
 *   <li>去除 Markdown 代码块包裹（```json ... ```）</li>
 *   <li>去除字符串首尾引号包裹（双重序列化）</li>
 *   <li>用栈匹配提取首个完整 JSON 结构</li>
 *   <li>基于栈修复括号类型不匹配（LLM 幻觉修复）</li>
 * </ol>
 *
 * <h3>异常策略</h3>
 * <ul>
 *   <li>便捷方法 {@link #cleanAndParseArray} / {@link #cleanAndParseObject}：
 *       解析失败返回 {@code null}，不抛异常</li>
 *   <li>{@link #clean} 不抛异常，返回最佳尝试</li>
 * </ul>
 */
public final class LlmJsonCleaner {

    private static final Logger log = LoggerFactory.getLogger(LlmJsonCleaner.class);

    private LlmJsonCleaner() {
        // 工具类，禁止实例化
    }

    // ========================================================================
    // 公开 API
    // ========================================================================

    /**
     * 清洗 LLM 输出的 JSON 字符串
     * <p>执行完整清洗管道，但不做 JSON 解析。
     *
     * @param raw LLM 原始输出
     * @return 清洗后的 JSON 字符串；如果原始内容为 null/空白则原样返回
     */
    public static String clean(String raw) {
        // Null or whitespace-only input is returned unchanged rather than trimmed.
        if (raw == null || raw.trim().isEmpty()) {
            return raw;
        }
        String result = raw.trim();
        // Order matters here. The fence goes first so the quote check sees the payload's own first
        // and last characters. Unwrapping comes before extraction so escaped quotes are real
        // quotes when brackets are counted. Repair runs last, on the extracted structure only.
        result = stripMarkdownCodeBlock(result);
        result = unescapeIfQuoteWrapped(result);
        result = extractFirstJsonStructure(result);
        result = repairBrackets(result);
        return result;
    }

    /**
     * 清洗并解析为 {@link JSONArray}
     * <p>替代 {@code JSONArray.parseArray(raw)}，自动处理 LLM 常见的格式污染。
     *
     * @param raw LLM 原始输出
     * @return 解析后的 JSONArray；解析失败返回 {@code null}
     */
    public static JSONArray cleanAndParseArray(String raw) {
        String cleaned = clean(raw);
        try {
            return JSON.parseArray(cleaned);
        } catch (Exception e) {
            // Only the first 200 characters are logged to keep large replies short; the exception
            // is the final slf4j argument, so its stack trace is logged as well.
            String preview = cleaned != null && cleaned.length() > 200
                    ? cleaned.substring(0, 200) : cleaned;
            log.warn("[LlmJsonCleaner] JSONArray 解析失败, content(前200字符): {}", preview, e);
            return null;
        }
    }

    /**
     * 清洗并解析为 {@link JSONObject}
     * <p>替代 {@code JSONObject.parseObject(raw)}，自动处理 LLM 常见的格式污染。
     *
     * @param raw LLM 原始输出
     * @return 解析后的 JSONObject；解析失败返回 {@code null}
     */
    public static JSONObject cleanAndParseObject(String raw) {
        String cleaned = clean(raw);
        try {
            return JSON.parseObject(cleaned);
        } catch (Exception e) {
            String preview = cleaned != null && cleaned.length() > 200
                    ? cleaned.substring(0, 200) : cleaned;
            log.warn("[LlmJsonCleaner] JSONObject 解析失败, content(前200字符): {}", preview, e);
            return null;
        }
    }

    // ========================================================================
    // 内部清洗步骤
    // ========================================================================

    /**
     * 去除 Markdown 代码块包裹
     * <p>示例：```json\n[...]\n``` → [...]
     */
    private static String stripMarkdownCodeBlock(String str) {
        // Runs only when the text begins with three backticks. The regexes then drop the opening
        // fence with a letters-only language tag and one line break, plus a closing fence with its
        // preceding line break. For example, a fenced json block around [1] becomes [1]. Prose
        // before a fence makes this step a no-op, and extraction later skips both the prose and
        // the fence.
        if (!str.startsWith("```")) {
            return str;
        }
        // 去除开头 ``` 和可选语言标记
        String stripped = str.replaceAll("^```[a-zA-Z]*\\r?\\n?", "");
        // 去除结尾 ```
        stripped = stripped.replaceAll("\\r?\\n?```$", "").trim();
        log.debug("[LlmJsonCleaner] 已去除 Markdown 代码块包裹");
        return stripped;
    }

    /**
     * 反转义双重序列化
     * <p>示例：{@code "{\"key\":\"value\"}"} → {@code {"key":"value"}}
     * <p>仅当字符串首尾是双引号时才尝试处理；
     * 反转义失败或结果为空白时原样返回。
     */
    private static String unescapeIfQuoteWrapped(String str) {
        // At least two characters are required so a lone quote is not taken as both ends.
        if (str.length() < 2 || str.charAt(0) != '"' || str.charAt(str.length() - 1) != '"') {
            return str;
        }
        try {
            // Parsing the whole text as a JSON string literal undoes one level of escaping; a
            // literal that yields blank text falls through to returning the input unchanged.
            String unescaped = JSON.parseObject(str, String.class);
            if (unescaped != null && !unescaped.trim().isEmpty()) {
                log.debug("[LlmJsonCleaner] 已处理引号包裹的转义 JSON");
                return unescaped.trim();
            }
        } catch (Exception e) {
            // 不是双重序列化，原样返回
            log.debug("[LlmJsonCleaner] 引号反转义失败（非双重序列化），跳过此步骤", e);
        }
        return str;
    }

    /**
     * 用栈匹配提取首个完整 JSON 结构
     * <p>跳过前部叙述文本（如 "Here is the result:\n{...}"），
     * 仅提取第一个完整的 JSON 对象或数组，去除后续多余文本。
     */
    private static String extractFirstJsonStructure(String str) {
        // 找到第一个 { 或 [
        int start = -1;
        // The first brace or bracket anywhere wins, even one inside leading prose, so stray
        // brackets before the real JSON move the start point.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '{' || c == '[') {
                start = i;
                break;
            }
        }
        if (start < 0) {
            // 没有找到 JSON 结构起始符，返回原文
            return str;
        }

        // 用栈匹配找到完整结构
        Deque<Character> stack = new ArrayDeque<>();
        boolean inString = false;
        boolean escaped = false;

        // The stack tracks depth only: any closer pops whatever is on top, so mismatched types
        // such as [1} still close the structure and are left for repairBrackets.
        for (int i = start; i < str.length(); i++) {
            char c = str.charAt(i);

            // Quote and escape tracking keeps brackets inside string values from being counted; a
            // backslash escapes the next character only while inside a string.
            if (escaped) {
                escaped = false;
                continue;
            }
            if (c == '\\' && inString) {
                escaped = true;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }

            if (c == '{' || c == '[') {
                stack.push(c);
            } else if (c == '}' || c == ']') {
                if (!stack.isEmpty()) {
                    stack.pop();
                }
                // Depth back at zero ends the scan at once. For example, for the text Here:
                // {"a":[1]} done, the result is {"a":[1]}, with the prose on both sides dropped.
                if (stack.isEmpty()) {
                    // 找到完整结构，提前退出
                    String extracted = str.substring(start, i + 1);
                    if (start > 0 || i < str.length() - 1) {
                        log.debug("[LlmJsonCleaner] 已提取首个 JSON 结构（去除前后多余文本）");
                    }
                    return extracted;
                }
            }
        }

        // 未找到完整结构（括号不平衡），返回从起始符到末尾
        return str.substring(start);
    }

    /**
     * 基于栈的括号修复
     * <p>修复括号类型不匹配（如 <code>[...}</code> 修复为 <code>[...]</code>）。
     * <p>仅在整体解析失败时才执行，合法 JSON 直接返回。
     * <p>使用栈追踪括号嵌套，修复括号类型不匹配问题。
     *
     * @param json 可能存在括号问题的 JSON 字符串
     * @return 修复后的 JSON 字符串
     */
    private static String repairBrackets(String json) {
        if (json == null || json.isEmpty()) {
            return json;
        }

        // 快速路径：如果已经是合法 JSON，直接返回
        try {
            // Valid text is returned as is, so the rewrite below runs only on input fastjson
            // already rejects.
            JSON.parse(json);
            return json;
        } catch (Exception ignored) {
            // 解析失败，进入修复流程
        }

        StringBuilder sb = new StringBuilder(json.length());
        Deque<Character> stack = new ArrayDeque<>();
        boolean inString = false;
        boolean escaped = false;
        boolean repaired = false;

        // The rewrite copies every character and changes only closers outside strings, using the
        // same quote and escape tracking as extraction.
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            if (escaped) {
                sb.append(c);
                escaped = false;
                continue;
            }
            if (c == '\\' && inString) {
                sb.append(c);
                escaped = true;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                sb.append(c);
                continue;
            }
            if (inString) {
                sb.append(c);
                continue;
            }

            if (c == '{' || c == '[') {
                stack.push(c);
                sb.append(c);
            } else if (c == '}' || c == ']') {
                if (!stack.isEmpty()) {
                    // A closer is replaced by the one matching the innermost open bracket, so
                    // [1,2} becomes [1,2]. The opener is popped either way.
                    char open = stack.peek();
                    char expectedClose = (open == '{') ? '}' : ']';
                    if (c != expectedClose) {
                        log.debug("[LlmJsonCleaner] JSON括号修复: 位置{} 将 '{}' 替换为 '{}'",
                                i, c, expectedClose);
                        sb.append(expectedClose);
                        repaired = true;
                    } else {
                        sb.append(c);
                    }
                    stack.pop();
                } else {
                    // stack 为空说明多余的闭合括号，保留原样
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        // Missing closers are not appended and extra ones are kept, so the result can still fail
        // to parse; that failure shows up in cleanAndParseArray or cleanAndParseObject.
        String result = sb.toString();
        if (repaired) {
            log.info("[LlmJsonCleaner] JSON 括号修复完成");
        }
        return result;
    }
}
