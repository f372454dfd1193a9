package kd.ai.nova.chat;
import java.util.Map;
public class MaasModelBuilder {
  public static MaasModelBuilder createBuilder() { return new MaasModelBuilder(); }
  public MaasModelBuilder sourceCode(String s) { return this; }
  public MaasModelBuilder scene(String s) { return this; }
  public MaasModelBuilder sceneSessionId(String s) { return this; }
  public Map<String, String> toHeaders() { return null; }
}
