package kd.ai.nova.graph;
public interface KeyStrategy {
  Object apply(Object oldValue, Object newValue);
  KeyStrategy REPLACE = (o, n) -> n;
  KeyStrategy MERGE = (o, n) -> n;
  KeyStrategy APPEND = (o, n) -> n;
}
