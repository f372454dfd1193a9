// Stand-in for the AI framework's prompt template (kd.ai.nova): fills {name} and {{name}}, leaves unknown names as they are.
package kd.ai.nova.core.model.input;
import java.util.Map; import java.util.regex.Matcher; import java.util.regex.Pattern;
public class PromptTemplate {
  private static final Pattern VAR = Pattern.compile("\\{\\{\\s*([\\w.]+)\\s*}}|\\{([\\w.]+)}");
  private final String template;
  public PromptTemplate(String t) { template = t; }
  public String render(Map<String, Object> vars) {
    Matcher m = VAR.matcher(template);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String name = m.group(1) != null ? m.group(1) : m.group(2);
      m.appendReplacement(out, Matcher.quoteReplacement(vars.containsKey(name) ? String.valueOf(vars.get(name)) : m.group()));
    }
    return m.appendTail(out).toString();
  }
}
