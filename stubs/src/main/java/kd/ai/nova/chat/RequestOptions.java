// Stand-in for the AI framework's per-request options (kd.ai.nova): the thinking switch.
package kd.ai.nova.chat;
public class RequestOptions {
  private Boolean enableThinking;
  public Boolean enableThinking() { return enableThinking; }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private final RequestOptions o = new RequestOptions();
    public Builder enableThinking(Boolean b) { o.enableThinking = b; return this; }
    public RequestOptions build() { return o; }
  }
}
