// Stand-in for the AI framework's tool call limit hook (kd.ai.nova): caps the tool calls per agent thread; past the cap the run fails.
package kd.ai.nova.graph.agent.hook.toolcalllimit;
import java.util.Map; import java.util.concurrent.ConcurrentHashMap;
import kd.ai.nova.graph.agent.hook.AgentHook;
public class ToolCallLimitHook extends AgentHook {
  public enum ExitBehavior { ERROR }
  private final int limit;
  private final Map<String, Integer> counts = new ConcurrentHashMap<>();
  private ToolCallLimitHook(Builder b) { limit = b.limit == null ? Integer.MAX_VALUE : b.limit; }
  public static Builder builder() { return new Builder(); }
  public String getName() { return "ToolCallLimitHook"; }
  /** Adds calls to the thread's count of tool calls; throws once the count passes the limit. */
  public void count(String threadId, int calls) {
    if (counts.merge(threadId, calls, Integer::sum) > limit) throw new IllegalStateException("tool call limit " + limit + " exceeded on thread " + threadId);
  }
  public static class Builder {
    private Integer limit;
    public Builder threadLimit(Integer limit) { this.limit = limit; return this; }
    /** ERROR is the only behaviour. */
    public Builder exitBehavior(ExitBehavior b) { return this; }
    public ToolCallLimitHook build() { return new ToolCallLimitHook(this); }
  }
}
