package kd.ai.nova.graph.checkpoint;
import java.util.Optional; import kd.ai.nova.graph.RunnableConfig;
public interface BaseCheckpointSaver { Optional<Checkpoint> get(RunnableConfig config); }
