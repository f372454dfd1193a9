// Stand-in for the AI framework's Map.of helpers (kd.ai.nova): insertion-ordered maps that allow null values.
package kd.ai.nova.util;
import java.util.LinkedHashMap;
public final class Jdk8Compatible {
  private Jdk8Compatible() {}
  public static final class Map {
    private Map() {}
    public static <K, V> java.util.Map<K, V> of() { return new LinkedHashMap<>(); }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1) { return put(of(), k1, v1); }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1, K k2, V v2) { return put(of(k1, v1), k2, v2); }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) { return put(of(k1, v1, k2, v2), k3, v3); }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) { return put(of(k1, v1, k2, v2, k3, v3), k4, v4); }
    @SafeVarargs public static <K, V> java.util.Map<K, V> ofEntries(java.util.Map.Entry<? extends K, ? extends V>... entries) {
      java.util.Map<K, V> map = of();
      for (java.util.Map.Entry<? extends K, ? extends V> e : entries) map.put(e.getKey(), e.getValue());
      return map;
    }
    private static <K, V> java.util.Map<K, V> put(java.util.Map<K, V> map, K k, V v) { map.put(k, v); return map; }
  }
}
