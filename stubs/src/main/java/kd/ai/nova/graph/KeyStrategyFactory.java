package kd.ai.nova.graph;
import java.util.Map;
@FunctionalInterface
public interface KeyStrategyFactory { Map<String, KeyStrategy> apply(); }
