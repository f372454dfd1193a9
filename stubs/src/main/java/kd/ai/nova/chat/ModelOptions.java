package kd.ai.nova.chat;
import java.util.Map;
public class ModelOptions {
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    public Builder baseUrl(String s) { return this; } public Builder apiKey(String s) { return this; }
    public Builder model(String s) { return this; } public Builder maxTokens(Integer n) { return this; }
    public Builder setCustomHeaders(Map<String, String> h) { return this; } public Builder temperature(Double t) { return this; }
    public ModelOptions build() { return new ModelOptions(); }
  }
}
