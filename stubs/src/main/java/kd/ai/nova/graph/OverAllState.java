package kd.ai.nova.graph;
import java.util.Map; import java.util.Optional;
public class OverAllState implements java.io.Serializable {
  public Map<String, Object> data() { return null; }
  public Optional<Object> value(String key) { return Optional.empty(); }
  public <T> Optional<T> value(String key, Class<T> type) { return Optional.empty(); }
  @SuppressWarnings("unchecked") public <T> T value(String key, T defaultValue) { return defaultValue; }
}
