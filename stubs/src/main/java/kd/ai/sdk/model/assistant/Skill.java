// Stand-in for the AI platform SDK's assistant skill (kd.ai.sdk).
package kd.ai.sdk.model.assistant;
public class Skill { public String getId() { return null; } }
