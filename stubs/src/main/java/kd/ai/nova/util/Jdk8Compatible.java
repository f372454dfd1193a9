package kd.ai.nova.util;
public final class Jdk8Compatible {
  private Jdk8Compatible() {}
  public static final class Map {
    private Map() {}
    public static <K, V> java.util.Map<K, V> of() { return null; }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1) { return null; }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1, K k2, V v2) { return null; }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) { return null; }
    public static <K, V> java.util.Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) { return null; }
    @SafeVarargs public static <K, V> java.util.Map<K, V> ofEntries(java.util.Map.Entry<? extends K, ? extends V>... entries) { return null; }
  }
}
