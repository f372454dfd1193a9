/*
 * Wraps a chat model call so that its reply must parse as JSON, and asks the model again with the
 * parse error when it does not. Each reply is first trimmed and stripped of a surrounding Markdown
 * code fence, then parsed with Jackson; a reply that parses is returned, with its text replaced
 * when stripping changed it. In call mode the feedback is appended to the request's own message
 * list and the chain is called again. In stream mode the whole stream is buffered before checking,
 * and retries go straight to the configured streaming model with a copied message list. Both modes
 * make at most maxRetries + 1 model calls.
 */
package kd.qmc.pqt.new8d.advisor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.CallAdvisor;
import kd.ai.nova.chat.advisor.api.CallAdvisorChain;
import kd.ai.nova.chat.advisor.api.StreamAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisorChain;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.StreamingChatModel;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

public class JsonRetryAdvisor implements CallAdvisor, StreamAdvisor {

    private static final Logger log = LoggerFactory.getLogger(JsonRetryAdvisor.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private static final String RETRY_FEEDBACK_TEMPLATE =
            "Your last response was not valid JSON.\n" +
            "Parse error: %s\n" +
            "Please return strictly valid JSON without any additional text, explanations, or Markdown code block markers.";
    /**
     * Fallback used when the config service is absent or throws while reading the limit.
     */
    private static final int DEFAULT_MAX_RETRIES = 2;
    /**
     * Number of extra model calls after the first; 2 allows 3 calls in total. A negative value
     * skips the loop in adviseCall entirely, so the first response is returned unchecked.
     */
    private final int maxRetries;
    private final int order;

    /**
     * Reads the retry limit from the config service each time an advisor is built this way, with
     * order 0.
     */
    public JsonRetryAdvisor() {
        this(resolveMaxRetries(), 0);
    }

    public JsonRetryAdvisor(int maxRetries) {
        this(maxRetries, 0);
    }

    public JsonRetryAdvisor(int maxRetries, int order) {
        this.maxRetries = maxRetries;
        this.order = order;
    }

    /**
     * Any exception from the config lookup is logged and swallowed, so construction never fails
     * because of configuration.
     */
    private static int resolveMaxRetries() {
        try {
            EightDAgentConfigService configService = EightDAgentConfigService.getInstance();
            if (configService == null) return DEFAULT_MAX_RETRIES;
            return configService.getJsonRetryMaxRetries();
        } catch (Exception e) {
            log.warn("Failed to get jsonRetryMaxRetries from config service, using default: {}",
                    DEFAULT_MAX_RETRIES, e);
            return DEFAULT_MAX_RETRIES;
        }
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        // The first call sits outside the loop so that each pass validates the response from the
        // previous call, and a retry call is made only when another pass will validate it.
        ChatClientResponse response = chain.nextCall(request);
        // With maxRetries = 2, attempts 0, 1 and 2 each validate a response, and calls are made
        // before attempts 1 and 2, giving three calls at most.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            String text = extractResponseText(response);
            // A response without an AI message cannot be checked, so it is passed through as is
            // and not retried.
            if (text == null) return response;
            String cleaned = cleanMarkdownWrapping(text);
            String validationError = validateJson(cleaned);
            if (validationError == null) {
                // Even plain JSON with leading or trailing whitespace counts as changed here,
                // since cleaning always trims, so a rebuilt response is returned.
                if (!cleaned.equals(text)) {
                    return buildCleanedResponse(response, cleaned);
                }
                return response;
            }
            // The last response is validated as well, but no further retry is made
            if (attempt >= maxRetries) {
                break;
            }
            logRetryAttempt(attempt, validationError);
            // The feedback quotes the raw text, not the cleaned one, so the model sees exactly
            // what it sent.
            addRetryFeedbackToRequest(request, text, validationError);
            response = chain.nextCall(request);
        }
        // Reached only when the last allowed response is still invalid, or maxRetries is negative;
        // the last response is returned with its original, uncleaned text.
        log.warn("[8D-Log-LLM-Node] JsonRetry | All {} retries exhausted | response still invalid JSON",
                maxRetries);
        return response;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public int getOrder() {
        return this.order;
    }

    private String extractResponseText(ChatClientResponse response) {
        if (response == null || response.chatResponse() == null
                || response.chatResponse().aiMessage() == null) {
            return null;
        }
        return response.chatResponse().aiMessage().text();
    }

    /**
     * Returns null on success, otherwise a readable error for the feedback prompt. Text that was
     * only whitespace arrives here empty after trimming and gets the fixed empty-text message.
     */
    private String validateJson(String text) {
        if (text == null || text.isEmpty()) {
            return "Response text is empty";
        }
        try {
            OBJECT_MAPPER.readTree(text);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Example: "```json\n{\"a\":1}\n```" has its first newline at 7 and a later fence, so
     * "{\"a\":1}" is returned. A one-line "```{}```" has no newline after the fence and is
     * returned only trimmed, so it then fails parsing.
     */
    private String cleanMarkdownWrapping(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("```")) {
            int firstNewline = trimmed.indexOf('\n');
            int lastFence = trimmed.lastIndexOf("```");
            if (firstNewline > 0 && lastFence > firstNewline) {
                return trimmed.substring(firstNewline + 1, lastFence).trim();
            }
        }
        return trimmed;
    }


    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
        // Deferring keeps the chain from being called until someone subscribes, and gives each
        // subscription its own attempt sequence.
        return Flux.defer(() -> attemptStreamValidation(request, chain, 0));
    }

    private Flux<ChatClientResponse> attemptStreamValidation(
            ChatClientRequest request, StreamAdvisorChain chain, int attempt) {
        // Collecting the list waits for the whole stream, so nothing reaches the subscriber until
        // the final, validated reply is known.
        return chain.nextStream(request).collectList().flatMapMany(chunks -> {
            String fullText = joinClientResponseTexts(chunks);
            String cleaned = cleanMarkdownWrapping(fullText);
            String validationError = validateJson(cleaned);
            if (validationError == null) {
                return returnCleanedOrOriginalChunks(chunks, cleaned, fullText);
            }
            // Only this first attempt uses the chain. The retries below call the streaming model
            // directly, so advisors further down the chain do not run for them.
            if (attempt < maxRetries) {
                logRetryAttempt(attempt, validationError);
                List<ChatMessage> retryMessages = buildRetryMessages(
                        request.chatRequest().messages(), fullText, validationError);
                return retryStreamViaClient(retryMessages, request, attempt + 1);
            }
            log.warn("[8D-Log-LLM-Node] JsonRetry | All {} retries exhausted for streaming response",
                    this.maxRetries);
            // Unlike call mode, an exhausted stream still returns the cleaned text when cleaning
            // changed it.
            return returnCleanedOrOriginalChunks(chunks, cleaned, fullText);
        });
    }

    /**
     * Recurses with attempt + 1 until the reply parses or attempt reaches maxRetries; each level
     * carries the growing message list from the previous one.
     */
    private Flux<ChatClientResponse> retryStreamViaClient(
            List<ChatMessage> messages, ChatClientRequest originalRequest, int attempt) {
        StreamingChatModel streamingModel = ChatConfig.streamingChatModel();
        return streamingModel.stream(messages).collectList().flatMapMany(chatResponses -> {
            String fullText = joinChatResponseTexts(chatResponses);
            String cleaned = cleanMarkdownWrapping(fullText);
            String validationError = validateJson(cleaned);
            if (validationError == null) {
                return buildClientResponseFromChatResponses(chatResponses, cleaned, fullText, originalRequest);
            }
            if (attempt < maxRetries) {
                logRetryAttempt(attempt, validationError);
                List<ChatMessage> nextRetryMessages = buildRetryMessages(messages, fullText, validationError);
                return retryStreamViaClient(nextRetryMessages, originalRequest, attempt + 1);
            }
            log.warn("[8D-Log-LLM-Node] JsonRetry | All {} retries exhausted for streaming response",
                    this.maxRetries);
            return buildClientResponseFromChatResponses(chatResponses, cleaned, fullText, originalRequest);
        });
    }

    /**
     * Copies the messages so that the caller's request list stays unchanged; the invalid reply and
     * the feedback are added as the last two entries.
     */
    private List<ChatMessage> buildRetryMessages(
            List<ChatMessage> originalMessages, String aiResponse, String validationError) {
        List<ChatMessage> retryMessages = new ArrayList<>(originalMessages);
        retryMessages.add(new AiMessage(aiResponse));
        retryMessages.add(new UserMessage(
                String.format(RETRY_FEEDBACK_TEMPLATE, validationError)));
        return retryMessages;
    }

    /**
     * Prints attempt + 1 against maxRetries, so the first retry logs as 1/2 when maxRetries is 2.
     */
    private void logRetryAttempt(int attempt, String validationError) {
        log.info("[8D-Log-LLM-Node] JsonRetry | Retry attempt {}/{} | JSON validation failed: {}",
                attempt + 1, this.maxRetries, validationError);
    }

    private String joinClientResponseTexts(List<ChatClientResponse> chunks) {
        return chunks.stream()
                .filter(r -> r.chatResponse() != null && r.chatResponse().aiMessage() != null)
                .map(r -> r.chatResponse().aiMessage().text())
                .filter(Objects::nonNull)
                .collect(Collectors.joining());
    }

    private String joinChatResponseTexts(List<ChatResponse> chatResponses) {
        return chatResponses.stream()
                .filter(r -> r != null && r.aiMessage() != null)
                .map(r -> r.aiMessage().text())
                .filter(Objects::nonNull)
                .collect(Collectors.joining());
    }

    /**
     * An empty chunk list joins to "", which cleans to "" and so takes the replay branch, so the
     * single-chunk path always has at least one chunk to read.
     */
    private Flux<ChatClientResponse> returnCleanedOrOriginalChunks(
            List<ChatClientResponse> chunks, String cleaned, String fullText) {
        // When cleaning changed the text the chunks are collapsed into one response, since the
        // cleaned text no longer lines up with the streamed pieces.
        if (!cleaned.equals(fullText)) {
            return buildSingleChunkStreamResponse(chunks, cleaned);
        }
        return Flux.fromIterable(chunks);
    }

    private Flux<ChatClientResponse> buildClientResponseFromChatResponses(
            List<ChatResponse> chatResponses, String cleaned, String fullText,
            ChatClientRequest originalRequest) {
        if (!cleaned.equals(fullText)) {
            // The list cannot be empty here: a changed text means the joined text was non-empty.
            // The last response is used as the template so that its metadata is kept.
            ChatResponse lastResponse = chatResponses.get(chatResponses.size() - 1);
            ChatResponse cleanedResponse = ChatResponse.builder()
                    .from(lastResponse)
                    .aiMessage(new AiMessage(cleaned))
                    .build();
            ChatClientResponse clientResponse = ChatClientResponse.builder()
                    .chatResponse(cleanedResponse)
                    .context(originalRequest.context())
                    .build();
            return Flux.just(clientResponse);
        }
        // Direct model responses carry no client context, so each is wrapped with the context of
        // the request that started the stream.
        return Flux.fromIterable(chatResponses)
                .map(chatResponse -> ChatClientResponse.builder()
                        .chatResponse(chatResponse)
                        .context(originalRequest.context())
                        .build());
    }

    private Flux<ChatClientResponse> buildSingleChunkStreamResponse(
            List<ChatClientResponse> originalChunks, String cleanedText) {
        // Metadata and context come from the last chunk, and only the AI message text is replaced.
        ChatClientResponse lastChunk = originalChunks.get(originalChunks.size() - 1);
        ChatResponse cleanedChatResponse = ChatResponse.builder()
                .from(lastChunk.chatResponse())
                .aiMessage(new AiMessage(cleanedText))
                .build();
        ChatClientResponse response = ChatClientResponse.builder()
                .chatResponse(cleanedChatResponse)
                .context(lastChunk.context())
                .build();
        return Flux.just(response);
    }


    /**
     * Appends to the list the request holds, so that list must be mutable, and the added messages
     * stay in the request after this advisor returns.
     */
    private void addRetryFeedbackToRequest(ChatClientRequest request, String invalidResponse, String errorMessage) {
        List<ChatMessage> instructions = request.chatRequest().messages();
        instructions.add(new AiMessage(invalidResponse));
        instructions.add(new UserMessage(String.format(RETRY_FEEDBACK_TEMPLATE, errorMessage)));
    }

    /**
     * Keeps everything from the original chat response and its context, swapping only the AI
     * message for one holding the cleaned text.
     */
    private ChatClientResponse buildCleanedResponse(ChatClientResponse response, String cleanedText) {
        ChatResponse chatResponse = ChatResponse.builder()
                .from(response.chatResponse())
                .aiMessage(new AiMessage(cleanedText))
                .build();
        return ChatClientResponse.builder()
                .chatResponse(chatResponse)
                .context(response.context())
                .build();
    }
}
