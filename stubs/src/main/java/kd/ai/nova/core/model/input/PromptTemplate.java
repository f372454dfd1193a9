package kd.ai.nova.core.model.input;
import java.util.Map;
public class PromptTemplate { public PromptTemplate(String t) {} public String render(Map<String, Object> vars) { return null; } }
