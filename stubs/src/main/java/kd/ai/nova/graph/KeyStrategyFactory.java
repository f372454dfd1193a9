// Stand-in for the AI framework's key strategy factory (kd.ai.nova).
package kd.ai.nova.graph;
import java.util.Map;
@FunctionalInterface
public interface KeyStrategyFactory { Map<String, KeyStrategy> apply(); }
