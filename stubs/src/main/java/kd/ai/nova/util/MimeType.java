// Stand-in for the AI framework's MIME type (kd.ai.nova): "type/subtype".
package kd.ai.nova.util;
public class MimeType implements java.io.Serializable {
  private final String value;
  private MimeType(String value) { this.value = value; }
  public static MimeType valueOf(String v) { return new MimeType(v.trim().toLowerCase()); }
  @Override public String toString() { return value; }
}
