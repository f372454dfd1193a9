// Stand-in for the AI framework's text content part (kd.ai.nova).
package kd.ai.nova.core.data.message;
public class TextContent implements Content {
  private final String text;
  private TextContent(String text) { this.text = text; }
  public static TextContent from(String t) { return new TextContent(t); }
  public String text() { return text; }
}
