// Stand-in for the AI framework's tool discovery (kd.ai.nova): public @Tool methods become tool callbacks.
package kd.ai.nova.core.tool;
import java.lang.reflect.InvocationTargetException; import java.lang.reflect.Method; import java.lang.reflect.Parameter;
import java.util.ArrayList; import java.util.Arrays; import java.util.Comparator; import java.util.List;
import com.alibaba.fastjson.JSON; import com.alibaba.fastjson.JSONArray; import com.alibaba.fastjson.JSONObject;
import kd.ai.nova.core.tool.annotation.Tool; import kd.ai.nova.core.tool.annotation.ToolMemoryId; import kd.ai.nova.core.tool.annotation.ToolParam;
public final class ToolCallbacks {
  private ToolCallbacks() {}

  public static List<ToolCallback> from(Object... sources) {
    List<ToolCallback> tools = new ArrayList<>();
    for (Object source : sources) {
      Method[] methods = source.getClass().getMethods();
      Arrays.sort(methods, Comparator.comparing(Method::getName)); // reflection order is unspecified
      for (Method m : methods) {
        Tool tool = m.getAnnotation(Tool.class);
        if (tool != null) tools.add(new MethodTool(source, m, tool.name(), tool.description()));
      }
    }
    return tools;
  }

  private static final class MethodTool implements ToolCallback {
    private final Object target; private final Method method; private final String name, description, schema;
    MethodTool(Object target, Method method, String name, String description) {
      this.target = target; this.method = method; this.name = name; this.description = description;
      JSONObject properties = new JSONObject(true); JSONArray required = new JSONArray();
      for (Parameter p : method.getParameters()) {
        if (p.isAnnotationPresent(ToolMemoryId.class)) continue;
        ToolParam param = p.getAnnotation(ToolParam.class);
        properties.put(p.getName(), new JSONObject(true).fluentPut("type", p.getType() == Integer.class ? "integer" : "string").fluentPut("description", param.description()));
        if (param.required()) required.add(p.getName());
      }
      schema = new JSONObject(true).fluentPut("type", "object").fluentPut("properties", properties).fluentPut("required", required).toJSONString();
    }
    public String name() { return name; }
    public String description() { return description; }
    public String inputSchema() { return schema; }
    public String call(String toolInput, ToolContext toolContext) {
      JSONObject args = toolInput == null || toolInput.isBlank() ? new JSONObject() : JSON.parseObject(toolInput);
      Parameter[] params = method.getParameters();
      Object[] values = new Object[params.length];
      for (int i = 0; i < params.length; i++) {
        values[i] = params[i].isAnnotationPresent(ToolMemoryId.class) ? toolContext : args.getObject(params[i].getName(), params[i].getParameterizedType());
      }
      try {
        return (String) method.invoke(target, values);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        if (cause instanceof Error) throw (Error) cause;
        throw new IllegalStateException("tool " + name + " failed", cause);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("tool " + name, e);
      }
    }
  }
}
