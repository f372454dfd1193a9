// Stand-in for the AI framework's compiled graph (kd.ai.nova): runs nodes step by step, streams outputs, checkpoints, interrupts and resumes.
package kd.ai.nova.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import kd.ai.nova.graph.action.AsyncNodeAction;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
import kd.ai.nova.graph.checkpoint.Checkpoint;
import kd.ai.nova.graph.internal.node.ResumableSubGraphAction;
import reactor.core.publisher.Flux;

/**
 * A run goes in steps: the nodes of a step (one, or the targets of several plain edges from one node)
 * see the same state, run on the subscribing thread (several: on the config's parallel executor), and
 * their outputs are applied through the key strategies; the next step is the set of their successors,
 * so branches of equal length join at their common successor, which runs once. After each step a
 * checkpoint (last node, next node ids joined by ",", state) goes to the saver. A step stops the run
 * when one of its nodes is in interruptAfter (next = its successors) or asked NodeContext.interrupt()
 * (next = that node itself, run again on resume; a sub-graph node does so when the sub-graph stopped).
 */
public class CompiledGraph {
  private final StateGraph graph;
  private final CompileConfig config;

  CompiledGraph(StateGraph graph, CompileConfig config) { this.graph = graph; this.config = config; }

  /**
   * Runs on subscription. With a pending checkpoint for the thread it resumes at the checkpoint's next
   * node(s) with the checkpoint state and the inputs applied over it; otherwise it starts at __START__
   * (after a finished run, from that run's final state with the inputs applied over it). Errors arrive
   * as the original exception.
   */
  public Flux<NodeOutput> stream(Map<String, Object> inputs, RunnableConfig config) {
    return Flux.create(sink -> {
      try {
        run(inputs, config, o -> {
          sink.next(o);
          if (sink.isCancelled()) throw new CancellationException("stream cancelled"); // e.g. the consumer failed: run no further
        });
        sink.complete();
      } catch (Throwable t) {
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) t = t.getCause();
        sink.error(t);
      }
    });
  }

  /** Applies values over the thread's latest checkpoint and saves it again with the same next node. */
  public RunnableConfig updateState(RunnableConfig config, Map<String, Object> values) throws Exception {
    Checkpoint last = (this.config.saver == null ? null : this.config.saver.get(config).orElse(null));
    if (last == null) throw new IllegalStateException("no checkpoint for thread " + config.threadId().orElse(""));
    OverAllState state = new OverAllState(last.getState()).update(values, graph.strategies);
    this.config.saver.put(config, new Checkpoint(last.getNodeId(), last.getNextNodeId(), state.data()));
    return RunnableConfig.builder(config).build();
  }

  /**
   * This graph as a node of another: it runs under thread id parentThreadId + "_" +
   * ResumableSubGraphAction.subGraphId(nodeId) with the parent's state as input, forwards its outputs
   * marked isSubGraph, and returns the final values of every key it wrote (null where it removed one).
   * If it stopped on an interrupt, the parent stops too and runs this node again on resume.
   */
  public AsyncNodeAction asNode() {
    return state -> {
      NodeContext ctx = NodeContext.current();
      RunnableConfig rc = RunnableConfig.builder(ctx.config)
          .threadId(ctx.config.threadId().orElse("") + "_" + ResumableSubGraphAction.subGraphId(ctx.nodeId)).build();
      Run r = run(state.data(), rc, o -> { o.subGraph = true; ctx.emit(o); });
      if (r.interrupted) ctx.interrupt();
      Map<String, Object> out = new HashMap<>();
      r.written.forEach(k -> out.put(k, r.state.data().get(k)));
      return CompletableFuture.completedFuture(out);
    };
  }

  private record Run(OverAllState state, Set<String> written, boolean interrupted) {}

  private Run run(Map<String, Object> inputs, RunnableConfig rc, Consumer<NodeOutput> out) {
    BaseCheckpointSaver saver = config.saver;
    Checkpoint cp = saver == null ? null : saver.get(rc).orElse(null);
    OverAllState state = new OverAllState(cp == null ? Map.of() : cp.getState()).update(inputs, graph.strategies);
    List<String> step = cp != null && !StateGraph.END.equals(cp.getNextNodeId())
        ? Arrays.asList(cp.getNextNodeId().split(",")) : next(List.of(StateGraph.START), state);
    Set<String> written = new LinkedHashSet<>();
    while (!step.isEmpty()) {
      List<NodeContext> ran = runStep(step, state, rc, out);
      String stop = null;
      for (NodeContext c : ran) {
        state = state.update(c.output, graph.strategies);
        written.addAll(c.output.keySet());
        out.accept(new NodeOutput(null)); // also where a cancelled stream stops the run
        if (c.interrupted && stop == null) stop = c.nodeId;
      }
      List<String> next = stop != null ? List.of(stop) : next(step, state);
      if (saver != null) {
        saver.put(rc, new Checkpoint(step.get(step.size() - 1), next.isEmpty() ? StateGraph.END : String.join(",", next), state.data()));
      }
      if (stop != null || step.stream().anyMatch(config.interruptAfter::contains)) return new Run(state, written, true);
      step = next;
    }
    for (GraphLifecycleListener l : config.listeners) l.onComplete(StateGraph.END, state.data(), rc);
    return new Run(state, written, false);
  }

  private List<NodeContext> runStep(List<String> ids, OverAllState state, RunnableConfig rc, Consumer<NodeOutput> out) {
    List<NodeContext> ran = new ArrayList<>();
    for (String id : ids) ran.add(new NodeContext(id, rc, out));
    if (ran.size() == 1 || rc.executor == null) {
      ran.forEach(c -> c.run(graph.nodes.get(c.nodeId), state));
    } else {
      CompletableFuture.allOf(ran.stream().map(c -> CompletableFuture.runAsync(() -> c.run(graph.nodes.get(c.nodeId), state), rc.executor))
          .toArray(CompletableFuture[]::new)).join();
    }
    return ran;
  }

  /** The successors of the given nodes (plain edges, or the conditional route's target), without __END__. */
  private List<String> next(List<String> from, OverAllState state) {
    Set<String> next = new LinkedHashSet<>();
    for (String id : from) {
      StateGraph.Route route = graph.routes.get(id);
      if (route == null) {
        next.addAll(graph.edges.getOrDefault(id, List.of()));
        continue;
      }
      String label = route.action().apply(state).join();
      String target = route.mappings().get(label);
      if (target == null) throw new IllegalStateException("route from " + id + " gave unknown label " + label);
      next.add(target);
    }
    next.remove(StateGraph.END);
    return new ArrayList<>(next);
  }

  /** What a running node can reach: its id, the run's config, the stream, and a stop request. */
  public static final class NodeContext {
    private static final ThreadLocal<NodeContext> CURRENT = new ThreadLocal<>();
    private final String nodeId;
    private final RunnableConfig config;
    private final Consumer<NodeOutput> out;
    private Map<String, Object> output;
    private volatile boolean interrupted;

    private NodeContext(String nodeId, RunnableConfig config, Consumer<NodeOutput> out) { this.nodeId = nodeId; this.config = config; this.out = out; }

    /** The context of the node running on this thread, or null outside a node. */
    public static NodeContext current() { return CURRENT.get(); }
    public RunnableConfig config() { return config; }
    /** Puts an output on the graph's stream now. */
    public void emit(NodeOutput o) { out.accept(o); }
    /** Stops the run after this node; on resume this node runs again. */
    public void interrupt() { interrupted = true; }

    private void run(AsyncNodeAction action, OverAllState state) {
      if (action == null) throw new IllegalStateException("no node " + nodeId);
      NodeContext outer = CURRENT.get();
      CURRENT.set(this);
      try {
        Map<String, Object> result = action.apply(state).join();
        output = result == null ? Map.of() : result;
      } finally {
        CURRENT.set(outer);
      }
    }
  }
}
