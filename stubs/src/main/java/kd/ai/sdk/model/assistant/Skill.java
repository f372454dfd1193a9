// Stand-in for the AI platform SDK's assistant skill (kd.ai.sdk).
package kd.ai.sdk.model.assistant;
public class Skill { private final String id; public Skill(String id) { this.id = id; } public String getId() { return id; } }
