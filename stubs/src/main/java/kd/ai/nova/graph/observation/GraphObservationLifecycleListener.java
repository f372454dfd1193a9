// Stand-in for the AI framework's observation listener (kd.ai.nova): records nothing.
package kd.ai.nova.graph.observation;
import io.micrometer.observation.ObservationRegistry; import kd.ai.nova.graph.GraphLifecycleListener;
public class GraphObservationLifecycleListener implements GraphLifecycleListener { public GraphObservationLifecycleListener(ObservationRegistry r) {} }
