// Stand-in for the AI framework's MIME type constants (kd.ai.nova).
package kd.ai.nova.util;
public abstract class MimeTypeUtils {
  public static final MimeType IMAGE_JPEG = MimeType.valueOf("image/jpeg"), IMAGE_PNG = MimeType.valueOf("image/png"), IMAGE_GIF = MimeType.valueOf("image/gif");
}
