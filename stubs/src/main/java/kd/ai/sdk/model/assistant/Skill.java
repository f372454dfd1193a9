package kd.ai.sdk.model.assistant;
public class Skill { public String getId() { return null; } }
