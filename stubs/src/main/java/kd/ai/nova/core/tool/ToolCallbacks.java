package kd.ai.nova.core.tool;
import java.util.List;
public final class ToolCallbacks { public static List<ToolCallback> from(Object... sources) { return null; } }
