// Stand-in for the AI framework's image content part (kd.ai.nova): base64 data and its MIME type.
package kd.ai.nova.core.data.message;
public class ImageContent implements Content {
  private final String base64, mimeType;
  private ImageContent(String base64, String mimeType) { this.base64 = base64; this.mimeType = mimeType; }
  public static ImageContent from(String base64, String mimeType) { return new ImageContent(base64, mimeType); }
  public String base64Data() { return base64; }
  public String mimeType() { return mimeType; }
}
