// Stand-in for the AI framework's OpenAI request parameters (kd.ai.nova): only the thinking switch.
package kd.ai.nova.core.model.provider.openai;
public class OpenAiChatRequestParameters {
  private final Boolean enableThinking;
  private OpenAiChatRequestParameters(Boolean enableThinking) { this.enableThinking = enableThinking; }
  public Boolean enableThinking() { return enableThinking; }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private Boolean enableThinking;
    public Builder enableThinking(Boolean b) { enableThinking = b; return this; }
    public OpenAiChatRequestParameters build() { return new OpenAiChatRequestParameters(enableThinking); }
  }
}
