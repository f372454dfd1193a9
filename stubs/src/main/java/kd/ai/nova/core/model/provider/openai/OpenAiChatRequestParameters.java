package kd.ai.nova.core.model.provider.openai;
public class OpenAiChatRequestParameters {
  public static Builder builder() { return new Builder(); }
  public static class Builder { public Builder enableThinking(Boolean b) { return this; } public OpenAiChatRequestParameters build() { return null; } }
}
