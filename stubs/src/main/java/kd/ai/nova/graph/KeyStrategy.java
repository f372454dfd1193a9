// Stand-in for the AI framework's state key strategies (kd.ai.nova): how a node's new value meets the old one.
package kd.ai.nova.graph;
import java.util.LinkedHashMap; import java.util.Map;
/** Applied only to non-null new values; a null value removes the key whatever the strategy (see OverAllState.update). */
public interface KeyStrategy {
  Object apply(Object oldValue, Object newValue);
  /** The default for keys with no strategy. */
  KeyStrategy REPLACE = (o, n) -> n;
  /** Both Maps: a new map of the old entries overlaid by the new; otherwise the new value. */
  KeyStrategy MERGE = (o, n) -> {
    if (!(o instanceof Map && n instanceof Map)) return n;
    Map<Object, Object> m = new LinkedHashMap<>((Map<?, ?>) o);
    m.putAll((Map<?, ?>) n);
    return m;
  };
}
