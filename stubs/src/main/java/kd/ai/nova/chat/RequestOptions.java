package kd.ai.nova.chat;
public class RequestOptions {
  public static Builder builder() { return new Builder(); }
  public static class Builder { public Builder enableThinking(Boolean b) { return this; } public RequestOptions build() { return new RequestOptions(); } }
}
