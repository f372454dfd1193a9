// Stand-in for the AI framework's MAAS gateway header builder (kd.ai.nova); the header names are the stand-in's own.
package kd.ai.nova.chat;
import java.util.LinkedHashMap; import java.util.Map;
public class MaasModelBuilder {
  private final Map<String, String> headers = new LinkedHashMap<>();
  public static MaasModelBuilder createBuilder() { return new MaasModelBuilder(); }
  public MaasModelBuilder sourceCode(String s) { headers.put("X-Maas-Source-Code", s); return this; }
  public MaasModelBuilder scene(String s) { headers.put("X-Maas-Scene", s); return this; }
  public MaasModelBuilder sceneSessionId(String s) { headers.put("X-Maas-Scene-Session-Id", s); return this; }
  public Map<String, String> toHeaders() { return new LinkedHashMap<>(headers); }
}
