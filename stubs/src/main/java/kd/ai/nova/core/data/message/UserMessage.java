// Stand-in for the AI framework's user message (kd.ai.nova): text and image parts.
package kd.ai.nova.core.data.message;
import java.util.ArrayList; import java.util.List; import java.util.stream.Collectors;
public class UserMessage implements ChatMessage {
  private final List<Content> contents;
  public UserMessage(String t) { this(List.of(TextContent.from(t))); }
  public UserMessage(List<Content> contents) { this.contents = new ArrayList<>(contents); }
  public List<Content> contents() { return contents; }
  /** The text parts joined by newlines. */
  public String text() {
    return contents.stream().filter(c -> c instanceof TextContent).map(c -> ((TextContent) c).text()).collect(Collectors.joining("\n"));
  }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private final List<Content> contents = new ArrayList<>();
    public Builder addContent(Content c) { contents.add(c); return this; }
    public UserMessage build() { return new UserMessage(contents); }
  }
}
