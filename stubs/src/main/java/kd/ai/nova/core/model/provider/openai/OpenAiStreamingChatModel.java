// Stand-in for the AI framework's OpenAI-compatible chat model (kd.ai.nova): POST <baseUrl>/chat/completions over java.net.http, streamed (SSE) or not.
package kd.ai.nova.core.model.provider.openai;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.Content;
import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.TextContent;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.StreamingChatModel;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.ChatResponseMetadata;
import kd.ai.nova.core.tool.ToolCallback;
import reactor.core.publisher.Flux;

/**
 * Streamed chunks: a reasoning delta (metadata "reasoning" = true), a content delta, and, when the
 * model asks for tools, one last chunk whose AiMessage has text "" and the complete tool calls.
 */
public class OpenAiStreamingChatModel implements StreamingChatModel {
  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  private final Builder options;

  private OpenAiStreamingChatModel(Builder options) { this.options = options; }

  public Flux<ChatResponse> stream(List<ChatMessage> messages) { return stream(messages, List.of()); }

  @Override
  public Flux<ChatResponse> stream(List<ChatMessage> messages, List<ToolCallback> tools) {
    return Flux.defer(() -> {
      Stream<String> lines = send(body(messages, tools, true), HttpResponse.BodyHandlers.ofLines()).body();
      Map<Integer, String[]> calls = new TreeMap<>(); // index -> {id, name, arguments}
      return Flux.fromStream(lines)
          .filter(line -> line.startsWith("data:")).map(line -> line.substring(5).trim())
          .takeWhile(data -> !"[DONE]".equals(data))
          .concatMapIterable(data -> chunk(JSON.parseObject(data), calls))
          .concatWith(Flux.defer(() -> calls.isEmpty() ? Flux.empty()
              : Flux.just(response(new AiMessage("", calls.values().stream().map(c -> new AiMessage.ToolCall(c[0], c[1], c[2])).collect(Collectors.toList())), false, "tool_calls"))));
    });
  }

  /** One whole answer (stream false, no tools offered). */
  public ChatResponse chat(List<ChatMessage> messages) {
    JSONObject choice = JSON.parseObject(send(body(messages, List.of(), false), HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("choices").getJSONObject(0);
    JSONObject message = choice.getJSONObject("message");
    List<AiMessage.ToolCall> calls = new ArrayList<>();
    JSONArray toolCalls = message.getJSONArray("tool_calls");
    for (int i = 0; toolCalls != null && i < toolCalls.size(); i++) {
      JSONObject call = toolCalls.getJSONObject(i), function = call.getJSONObject("function");
      calls.add(new AiMessage.ToolCall(call.getString("id"), function.getString("name"), function.getString("arguments")));
    }
    String content = message.getString("content");
    return response(new AiMessage(content == null ? "" : content, calls), false, choice.getString("finish_reason"));
  }

  private List<ChatResponse> chunk(JSONObject data, Map<Integer, String[]> calls) {
    List<ChatResponse> out = new ArrayList<>();
    JSONArray choices = data.getJSONArray("choices");
    JSONObject delta = choices == null || choices.isEmpty() ? null : choices.getJSONObject(0).getJSONObject("delta");
    if (delta == null) return out;
    String reasoning = delta.getString("reasoning_content"), content = delta.getString("content");
    if (reasoning != null && !reasoning.isEmpty() && !Boolean.FALSE.equals(options.enableThinking)) out.add(response(new AiMessage(reasoning), true, null));
    if (content != null && !content.isEmpty()) out.add(response(new AiMessage(content), false, null));
    JSONArray toolCalls = delta.getJSONArray("tool_calls");
    for (int i = 0; toolCalls != null && i < toolCalls.size(); i++) {
      JSONObject call = toolCalls.getJSONObject(i), function = call.getJSONObject("function");
      String[] c = calls.computeIfAbsent(call.getIntValue("index"), k -> new String[] {"call_" + k, "", ""});
      if (call.getString("id") != null) c[0] = call.getString("id");
      if (function != null && function.getString("name") != null) c[1] += function.getString("name");
      if (function != null && function.getString("arguments") != null) c[2] += function.getString("arguments");
    }
    return out;
  }

  private static ChatResponse response(AiMessage message, boolean reasoning, String finishReason) {
    Map<String, Object> metadata = finishReason == null ? Map.of("reasoning", reasoning) : Map.of("reasoning", reasoning, "finishReason", finishReason);
    return new ChatResponse(message, new ChatResponseMetadata(metadata));
  }

  private String body(List<ChatMessage> messages, List<ToolCallback> tools, boolean stream) {
    JSONArray out = new JSONArray();
    messages.forEach(m -> add(out, m));
    JSONObject body = new JSONObject(true).fluentPut("model", options.modelName).fluentPut("messages", out).fluentPut("stream", stream);
    if (options.maxTokens != null) body.put("max_tokens", options.maxTokens);
    if (options.temperature != null) body.put("temperature", options.temperature);
    if (options.enableThinking != null) body.put("enable_thinking", options.enableThinking);
    if (tools != null && !tools.isEmpty()) {
      body.put("tools", tools.stream().map(t -> new JSONObject(true).fluentPut("type", "function").fluentPut("function", new JSONObject(true)
          .fluentPut("name", t.name()).fluentPut("description", t.description()).fluentPut("parameters", JSON.parseObject(t.inputSchema())))).collect(Collectors.toList()));
    }
    return body.toJSONString();
  }

  private static void add(JSONArray out, ChatMessage m) {
    if (m instanceof ToolResponseMessage) {
      ((ToolResponseMessage) m).getMessages().forEach(r -> add(out, r));
      return;
    }
    JSONObject o = new JSONObject(true);
    if (m instanceof SystemMessage) {
      o.fluentPut("role", "system").put("content", m.text());
    } else if (m instanceof AiMessage) {
      o.fluentPut("role", "assistant").put("content", m.text());
      if (((AiMessage) m).hasToolCalls()) {
        o.put("tool_calls", ((AiMessage) m).toolCalls().stream().map(c -> new JSONObject(true).fluentPut("id", c.id()).fluentPut("type", "function")
            .fluentPut("function", new JSONObject(true).fluentPut("name", c.name()).fluentPut("arguments", c.arguments()))).collect(Collectors.toList()));
      }
    } else if (m instanceof ToolExecutionResultMessage) {
      o.fluentPut("role", "tool").fluentPut("tool_call_id", ((ToolExecutionResultMessage) m).id()).put("content", m.text());
    } else if (m instanceof UserMessage && ((UserMessage) m).contents().stream().anyMatch(c -> c instanceof ImageContent)) {
      JSONArray parts = new JSONArray();
      for (Content c : ((UserMessage) m).contents()) {
        parts.add(c instanceof TextContent ? new JSONObject(true).fluentPut("type", "text").fluentPut("text", ((TextContent) c).text())
            : new JSONObject(true).fluentPut("type", "image_url").fluentPut("image_url", new JSONObject()
                .fluentPut("url", "data:" + ((ImageContent) c).mimeType() + ";base64," + ((ImageContent) c).base64Data())));
      }
      o.fluentPut("role", "user").put("content", parts);
    } else {
      o.fluentPut("role", "user").put("content", m.text());
    }
    out.add(o);
  }

  private <T> HttpResponse<T> send(String body, HttpResponse.BodyHandler<T> handler) {
    String url = options.baseUrl.replaceAll("/+$", "");
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.endsWith("/chat/completions") ? url : url + "/chat/completions"))
        .timeout(Duration.ofMinutes(5)).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    if (options.apiKey != null && !options.apiKey.isEmpty()) request.header("Authorization", "Bearer " + options.apiKey);
    options.headers.forEach((k, v) -> { if (v != null && !v.isEmpty()) request.header(k, v); });
    try {
      HttpResponse<T> response = HTTP.send(request.build(), handler);
      if (response.statusCode() / 100 != 2) {
        Object error = response.body();
        throw new IllegalStateException("chat completions HTTP " + response.statusCode() + ": "
            + (error instanceof Stream ? ((Stream<?>) error).map(String::valueOf).collect(Collectors.joining("\n")) : error));
      }
      return response;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  public static Builder builder() { return new Builder(); }

  public static class Builder {
    private String baseUrl, apiKey, modelName; private Integer maxTokens; private Double temperature; private Boolean enableThinking;
    private Map<String, String> headers = Map.of();
    public Builder defaultRequestParameters(OpenAiChatRequestParameters p) { enableThinking = p.enableThinking(); return this; }
    public Builder modelName(String s) { modelName = s; return this; }
    public Builder maxTokens(Integer n) { maxTokens = n; return this; }
    public Builder baseUrl(String s) { baseUrl = s; return this; }
    public Builder apiKey(String s) { apiKey = s; return this; }
    public Builder temperature(Double t) { temperature = t; return this; }
    public Builder customHeaders(Map<String, String> h) { headers = h == null ? Map.of() : h; return this; }
    public OpenAiStreamingChatModel build() { return new OpenAiStreamingChatModel(this); }
  }
}
