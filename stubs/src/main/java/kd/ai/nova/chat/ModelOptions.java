// Stand-in for the AI framework's model connection options (kd.ai.nova): base URL, key, model name, limits, extra headers.
package kd.ai.nova.chat;
import java.util.Map;
public class ModelOptions {
  String baseUrl, apiKey, model; Integer maxTokens; Double temperature; Map<String, String> customHeaders;
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private final ModelOptions o = new ModelOptions();
    public Builder baseUrl(String s) { o.baseUrl = s; return this; } public Builder apiKey(String s) { o.apiKey = s; return this; }
    public Builder model(String s) { o.model = s; return this; } public Builder maxTokens(Integer n) { o.maxTokens = n; return this; }
    public Builder setCustomHeaders(Map<String, String> h) { o.customHeaders = h; return this; } public Builder temperature(Double t) { o.temperature = t; return this; }
    public ModelOptions build() { return o; }
  }
}
