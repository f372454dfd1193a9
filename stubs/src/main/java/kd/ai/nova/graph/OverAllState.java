// Stand-in for the AI framework's graph state (kd.ai.nova): an unmodifiable key/value map.
package kd.ai.nova.graph;
import java.util.Collections; import java.util.LinkedHashMap; import java.util.Map; import java.util.Optional;
public class OverAllState implements java.io.Serializable {
  private final Map<String, Object> data;
  public OverAllState(Map<String, Object> data) { this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data)); }
  public Map<String, Object> data() { return data; }
  public Optional<Object> value(String key) { return Optional.ofNullable(data.get(key)); }
  public <T> Optional<T> value(String key, Class<T> type) { return value(key).map(type::cast); }
  /** The stored value (unchecked cast), or defaultValue when the key is missing or null. */
  @SuppressWarnings("unchecked") public <T> T value(String key, T defaultValue) { Object v = data.get(key); return v == null ? defaultValue : (T) v; }
  /** A new state with the updates applied through the strategies (REPLACE for keys without one); a null value removes the key. */
  public OverAllState update(Map<String, Object> updates, Map<String, KeyStrategy> strategies) {
    Map<String, Object> next = new LinkedHashMap<>(data);
    updates.forEach((k, v) -> {
      if (v == null) next.remove(k);
      else next.put(k, strategies.getOrDefault(k, KeyStrategy.REPLACE).apply(next.get(k), v));
    });
    return new OverAllState(next);
  }
}
