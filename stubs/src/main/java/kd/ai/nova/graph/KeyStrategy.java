// Stand-in for the AI framework's state key strategies (kd.ai.nova): how a node's new value meets the old one.
package kd.ai.nova.graph;
import java.util.ArrayList; import java.util.Collection; import java.util.LinkedHashMap; import java.util.List; import java.util.Map;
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
  /** A new list: the old value's elements (or the old value) followed by the new value's elements (or the new value). */
  KeyStrategy APPEND = (o, n) -> {
    List<Object> l = new ArrayList<>();
    if (o instanceof Collection) l.addAll((Collection<?>) o); else if (o != null) l.add(o);
    if (n instanceof Collection) l.addAll((Collection<?>) n); else l.add(n);
    return l;
  };
}
