package kd.ai.nova.core.data.message;
public class ImageContent implements Content { public static ImageContent from(String base64, String mimeType) { return null; } }
