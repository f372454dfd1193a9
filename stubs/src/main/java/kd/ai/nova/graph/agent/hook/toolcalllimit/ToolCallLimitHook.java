// Stand-in for the AI framework's tool call limit hook (kd.ai.nova): caps the tool calls per agent thread.
package kd.ai.nova.graph.agent.hook.toolcalllimit;
import java.util.Map; import java.util.concurrent.ConcurrentHashMap;
import kd.ai.nova.graph.agent.hook.AgentHook;
public class ToolCallLimitHook extends AgentHook {
  public enum ExitBehavior { END, ERROR }
  private final int limit;
  private final ExitBehavior exitBehavior;
  private final Map<String, Integer> counts = new ConcurrentHashMap<>();
  private ToolCallLimitHook(Builder b) { limit = b.limit == null ? Integer.MAX_VALUE : b.limit; exitBehavior = b.exitBehavior; }
  public static Builder builder() { return new Builder(); }
  public String getName() { return "ToolCallLimitHook"; }
  /** Counts calls more tool calls on the thread; past the limit ERROR throws and END answers false (the agent stops). */
  public boolean allow(String threadId, int calls) {
    if (counts.merge(threadId, calls, Integer::sum) <= limit) return true;
    if (exitBehavior == ExitBehavior.END) return false;
    throw new IllegalStateException("tool call limit " + limit + " exceeded on thread " + threadId);
  }
  public static class Builder {
    private Integer limit;
    private ExitBehavior exitBehavior = ExitBehavior.END;
    public Builder threadLimit(Integer limit) { this.limit = limit; return this; }
    public Builder exitBehavior(ExitBehavior b) { exitBehavior = b; return this; }
    public ToolCallLimitHook build() { return new ToolCallLimitHook(this); }
  }
}
