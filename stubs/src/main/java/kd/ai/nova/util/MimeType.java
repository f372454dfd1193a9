package kd.ai.nova.util;
public class MimeType implements java.io.Serializable { public static MimeType valueOf(String v) { return null; } }
