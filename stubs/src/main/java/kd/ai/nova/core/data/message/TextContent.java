package kd.ai.nova.core.data.message;
public class TextContent implements Content { public static TextContent from(String t) { return null; } }
