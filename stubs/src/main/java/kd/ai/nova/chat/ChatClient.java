// Stand-in for the AI framework's chat client (kd.ai.nova): builds the prompt, runs the advisors by order, then the OpenAI-compatible model.
package kd.ai.nova.chat;
import java.util.ArrayList; import java.util.Comparator; import java.util.HashMap; import java.util.List; import java.util.stream.Collectors;
import kd.ai.nova.chat.advisor.api.Advisor; import kd.ai.nova.chat.advisor.api.CallAdvisor; import kd.ai.nova.chat.advisor.api.StreamAdvisor;
import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.core.data.message.Content; import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.SystemMessage; import kd.ai.nova.core.data.message.TextContent; import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.request.ChatRequest; import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.provider.openai.OpenAiChatRequestParameters; import kd.ai.nova.core.model.provider.openai.OpenAiStreamingChatModel;
import kd.ai.nova.util.MimeType;
import reactor.core.publisher.Flux;
/**
 * Each request() builds a new streaming model from the shared options, with thinking enabled or
 * not by that request's options. The spec keeps only the advisors of the kind being run (call or
 * stream), sorted by ascending getOrder, and hands each a continuation to the next index; the last
 * one reaches the model. stream() builds the prompt only when subscribed, and a null call response
 * gives null.
 */
public class ChatClient {
  private final ModelOptions options;
  private ChatClient(ModelOptions options) { this.options = options; }
  public static Builder builder(ModelOptions options) { return new Builder(options); }
  public ChatClientRequestSpec request(RequestOptions requestOptions) {
    return new ChatClientRequestSpec(OpenAiStreamingChatModel.builder().baseUrl(options.baseUrl).apiKey(options.apiKey).modelName(options.model)
        .maxTokens(options.maxTokens).temperature(options.temperature).customHeaders(options.customHeaders)
        .defaultRequestParameters(OpenAiChatRequestParameters.builder().enableThinking(requestOptions == null ? null : requestOptions.enableThinking()).build()).build());
  }
  public static class Builder {
    private final ModelOptions options;
    Builder(ModelOptions options) { this.options = options; }
    public ChatClient build() { return new ChatClient(options); }
  }
  /** The prompt is [system] + messages + [user text and media], whatever order these were called in. */
  public static class ChatClientRequestSpec {
    private final OpenAiStreamingChatModel model;
    private String system, user;
    private final List<ChatMessage> messages = new ArrayList<>();
    private final List<Content> media = new ArrayList<>();
    private final List<Advisor> advisors = new ArrayList<>();
    ChatClientRequestSpec(OpenAiStreamingChatModel model) { this.model = model; }
    public ChatClientRequestSpec system(String text) { system = text; return this; }
    public ChatClientRequestSpec user(String text) { user = text; return this; }
    public ChatClientRequestSpec userMedia(MimeType mimeType, byte[] data) { media.add(ImageContent.from(java.util.Base64.getEncoder().encodeToString(data), mimeType.toString())); return this; }
    public ChatClientRequestSpec messages(List<? extends ChatMessage> messages) { this.messages.addAll(messages); return this; }
    public ChatClientRequestSpec advisors(Advisor... advisors) { this.advisors.addAll(List.of(advisors)); return this; }

    public Flux<ChatResponse> stream() {
      List<StreamAdvisor> chain = sorted(StreamAdvisor.class);
      return Flux.defer(() -> nextStream(chain, 0, prompt())).mapNotNull(ChatClientResponse::chatResponse);
    }
    public ChatResponse call() {
      ChatClientResponse response = nextCall(sorted(CallAdvisor.class), 0, prompt());
      return response == null ? null : response.chatResponse();
    }

    private Flux<ChatClientResponse> nextStream(List<StreamAdvisor> chain, int i, ChatClientRequest request) {
      return i < chain.size() ? chain.get(i).adviseStream(request, r -> nextStream(chain, i + 1, r))
          : model.stream(request.chatRequest().messages()).map(c -> new ChatClientResponse(c, request.context()));
    }
    private ChatClientResponse nextCall(List<CallAdvisor> chain, int i, ChatClientRequest request) {
      return i < chain.size() ? chain.get(i).adviseCall(request, r -> nextCall(chain, i + 1, r))
          : new ChatClientResponse(model.chat(request.chatRequest().messages()), request.context());
    }
    private <A extends Advisor> List<A> sorted(Class<A> type) {
      return advisors.stream().filter(type::isInstance).map(type::cast).sorted(Comparator.comparingInt(Advisor::getOrder)).collect(Collectors.toList());
    }
    private ChatClientRequest prompt() {
      List<ChatMessage> prompt = new ArrayList<>();
      if (system != null) prompt.add(new SystemMessage(system));
      prompt.addAll(messages);
      if (user != null || !media.isEmpty()) {
        List<Content> parts = new ArrayList<>();
        if (user != null) parts.add(TextContent.from(user));
        parts.addAll(media);
        prompt.add(new UserMessage(parts));
      }
      return new ChatClientRequest(new ChatRequest(prompt), new HashMap<>());
    }
  }
}
