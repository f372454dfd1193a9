package kd.ai.nova.core.data.message;
public class UserMessage implements ChatMessage {
  public UserMessage(String t) {} public String text() { return null; }
  public static Builder builder() { return new Builder(); }
  public static class Builder { public Builder addContent(Content c) { return this; } public UserMessage build() { return null; } }
}
