package kd.ai.nova.util;
public abstract class MimeTypeUtils { public static final MimeType IMAGE_JPEG = null, IMAGE_PNG = null, IMAGE_GIF = null; }
