// Stand-in for the LLM server: OpenAI-compatible POST .../chat/completions (streamed and not), answers computed from the request.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Answers, in this order: with tools offered that the system prompt names, a call of each in the order
 * the prompt names them, one per answer, from the last call of the first (a ReAct script), each required
 * string parameter set to the same-named value of the system prompt's ```json block, else to the last
 * user message; once all are called, a text naming the tools called, in call order; with tools offered and none
 * named, a call of the first tool unless a tool result follows the last user message; after a tool result
 * (following the last user message), a text naming the tools called; else the last ```json block of the system and
 * user prompts; else the last user message's text. With {@code enable_thinking} true, a short
 * reasoning_content comes first.
 */
public final class LlmServer implements HttpHandler {

    private static final Pattern JSON_BLOCK = Pattern.compile("```json\\s*\\n(.*?)```", Pattern.DOTALL);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Only messages, tools, model, stream and enable_thinking are read; sampling settings
            // such as temperature or max_tokens have no effect, and the reply is computed from the
            // messages by answer rather than generated by a model.
            JSONObject request = HostServer.body(exchange);
            JSONObject message = answer(request.getJSONArray("messages"), request.getJSONArray("tools"));
            String reasoning = request.getBooleanValue("enable_thinking") ? "Reading the request and preparing the answer." : null;
            String finish = message.containsKey("tool_calls") ? "tool_calls" : "stop";
            JSONObject head = new JSONObject(true).fluentPut("id", "chatcmpl-" + System.nanoTime())
                    .fluentPut("created", System.currentTimeMillis() / 1000).fluentPut("model", request.getString("model"));
            if (!request.getBooleanValue("stream")) {
                if (reasoning != null) {
                    message.put("reasoning_content", reasoning);
                }
                JSONObject choice = new JSONObject(true).fluentPut("index", 0).fluentPut("message", message).fluentPut("finish_reason", finish);
                // No usage block is included, unlike the OpenAI API, which reports prompt and
                // completion token counts in a non-streamed completion.
                HostServer.send(exchange, 200, head.fluentPut("object", "chat.completion").fluentPut("choices", List.of(choice)));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            head.put("object", "chat.completion.chunk");
            List<JSONObject> deltas = new ArrayList<>();
            if (reasoning != null) {
                deltas.add(new JSONObject().fluentPut("reasoning_content", reasoning));
            }
            String content = message.getString("content");
            for (int i = 0; content != null && i < content.length(); ) {
                int end = Math.min(i + 16, content.length());
                if (end < content.length() && Character.isHighSurrogate(content.charAt(end - 1))) {
                    end++;
                }
                deltas.add(new JSONObject().fluentPut("content", content.substring(i, end)));
                i = end;
            }
            if (message.containsKey("tool_calls")) {
                JSONObject call = message.getJSONArray("tool_calls").getJSONObject(0);
                // The whole tool call, id, name and complete arguments string, goes out in a
                // single delta; the OpenAI API streams a call's arguments as fragments spread over
                // several chunks.
                deltas.add(new JSONObject().fluentPut("tool_calls", List.of(new JSONObject(true).fluentPut("index", 0).fluentPutAll(call))));
            }
            deltas.add(new JSONObject());
            for (int i = 0; i < deltas.size(); i++) {
                JSONObject delta = deltas.get(i);
                if (i == 0) {
                    delta.put("role", "assistant");
                }
                JSONObject choice = new JSONObject(true).fluentPut("index", 0).fluentPut("delta", delta)
                        .fluentPut("finish_reason", i == deltas.size() - 1 ? finish : null);
                // The stream never carries a usage chunk, even if stream_options asks for one.
                out.write(("data: " + JSON.toJSONString(head.fluentPut("choices", List.of(choice)), com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The assistant message: content, or tool_calls. */
    private static JSONObject answer(JSONArray messages, JSONArray tools) {
        int lastUser = -1;
        boolean toolResult = false;
        boolean anyToolResult = false;
        StringBuilder system = new StringBuilder();
        String json = null;
        String systemJson = null;
        List<String> called = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String role = m.getString("role");
            if ("user".equals(role)) {
                lastUser = i;
                toolResult = false;
            } else if ("tool".equals(role)) {
                toolResult = true;
                anyToolResult = true;
            } else if ("system".equals(role)) {
                system.append(text(m.get("content"))).append('\n');
            } else if ("assistant".equals(role) && m.getJSONArray("tool_calls") != null) {
                m.getJSONArray("tool_calls").forEach(c -> called.add(((JSONObject) c).getJSONObject("function").getString("name")));
            }
            if ("user".equals(role) || "system".equals(role)) {
                for (Matcher block = JSON_BLOCK.matcher(text(m.get("content"))); block.find(); ) {
                    json = block.group(1).trim();
                    systemJson = "system".equals(role) ? json : systemJson;
                }
            }
        }
        String userText = lastUser < 0 ? "" : text(messages.getJSONObject(lastUser).get("content"));
        JSONObject message = new JSONObject(true).fluentPut("role", "assistant");
        JSONObject function = null;
        if (tools != null && !tools.isEmpty()) {
            List<JSONObject> named = new ArrayList<>();
            tools.forEach(t -> named.add(((JSONObject) t).getJSONObject("function")));
            named.removeIf(f -> system.indexOf(f.getString("name")) < 0);
            named.sort((a, b) -> system.indexOf(a.getString("name")) - system.indexOf(b.getString("name")));
            if (named.isEmpty()) {
                function = toolResult ? null : tools.getJSONObject(0).getJSONObject("function");
            } else {
                int first = called.lastIndexOf(named.get(0).getString("name"));
                List<String> since = called.subList(first + 1, called.size());
                function = first < 0 ? named.get(0)
                        : named.stream().skip(1).filter(f -> !since.contains(f.getString("name"))).findFirst().orElse(null);
                toolResult = function == null && anyToolResult;
            }
        }
        if (toolResult) {
            return message.fluentPut("content", "Tools called: " + String.join(", ", called) + ".");
        }
        if (function != null) {
            JSONObject example = systemJson != null && systemJson.startsWith("{") ? JSON.parseObject(systemJson) : new JSONObject();
            JSONObject parameters = function.getJSONObject("parameters");
            JSONObject arguments = new JSONObject(true);
            JSONArray required = parameters == null ? null : parameters.getJSONArray("required");
            for (int i = 0; required != null && i < required.size(); i++) {
                JSONObject property = parameters.getJSONObject("properties").getJSONObject(required.getString(i));
                if (property != null && "string".equals(property.getString("type"))) {
                    Object value = example.get(required.getString(i));
                    arguments.put(required.getString(i), value == null ? userText : value instanceof String ? value : JSON.toJSONString(value));
                }
            }
            // The call id comes from the message count, so two requests with the same number of
            // messages get the same id; OpenAI issues a distinct id for each call.
            JSONObject call = new JSONObject(true).fluentPut("id", "call_" + messages.size()).fluentPut("type", "function")
                    .fluentPut("function", new JSONObject(true).fluentPut("name", function.getString("name")).fluentPut("arguments", arguments.toJSONString()));
            return message.fluentPut("content", null).fluentPut("tool_calls", List.of(call));
        }
        return message.fluentPut("content", json != null ? json : userText);
    }

    /** A message's content as text; image parts become "[image N: mime, bytes]". */
    private static String text(Object content) {
        if (!(content instanceof JSONArray)) {
            return content == null ? "" : content.toString();
        }
        List<String> parts = new ArrayList<>();
        int images = 0;
        for (Object o : (JSONArray) content) {
            JSONObject part = (JSONObject) o;
            if ("image_url".equals(part.getString("type"))) {
                String url = part.getJSONObject("image_url").getString("url");
                int comma = url.indexOf(',');
                String mime = url.startsWith("data:") ? url.substring(5, url.indexOf(';') < 0 ? comma : url.indexOf(';')) : url;
                int bytes = url.startsWith("data:") ? Base64.getDecoder().decode(url.substring(comma + 1)).length : 0;
                parts.add("[image " + ++images + ": " + mime + ", " + bytes + "]");
            } else {
                parts.add(part.getString("text"));
            }
        }
        return String.join("\n", parts);
    }
}
