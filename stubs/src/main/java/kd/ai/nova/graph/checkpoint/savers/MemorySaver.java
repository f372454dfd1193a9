package kd.ai.nova.graph.checkpoint.savers;
import java.util.Optional; import kd.ai.nova.graph.RunnableConfig; import kd.ai.nova.graph.checkpoint.*;
public class MemorySaver implements BaseCheckpointSaver { public Optional<Checkpoint> get(RunnableConfig c) { return Optional.empty(); } }
