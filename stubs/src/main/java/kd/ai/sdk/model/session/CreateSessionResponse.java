// Stand-in for the AI platform SDK's create-session answer (kd.ai.sdk).
package kd.ai.sdk.model.session;
import java.util.List; import kd.ai.sdk.model.assistant.Skill;
public class CreateSessionResponse {
  private final String sessionId; private final List<Skill> skills;
  public CreateSessionResponse(String sessionId, List<Skill> skills) { this.sessionId = sessionId; this.skills = skills; }
  public String getSessionId() { return sessionId; } public List<Skill> getSkills() { return skills; }
}
