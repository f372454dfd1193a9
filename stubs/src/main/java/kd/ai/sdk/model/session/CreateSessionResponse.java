package kd.ai.sdk.model.session;
import java.util.List; import kd.ai.sdk.model.assistant.Skill;
public class CreateSessionResponse { public String getSessionId() { return null; } public List<Skill> getSkills() { return null; } }
