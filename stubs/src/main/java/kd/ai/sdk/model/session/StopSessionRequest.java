package kd.ai.sdk.model.session;
public class StopSessionRequest { public static Builder builder() { return new Builder(); } public static class Builder { public Builder sessionId(String id) { return this; } public StopSessionRequest build() { return null; } } }
