package kd.ai.nova.core.tool;
import java.util.Map;
public class ToolContext { public ToolContext(Map<String, Object> c) {} public Object get(String key) { return null; } public Map<String, Object> getContext() { return null; } }
