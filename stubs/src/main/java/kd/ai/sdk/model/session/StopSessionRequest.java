// Stand-in for the AI platform SDK's stop-session request (kd.ai.sdk).
package kd.ai.sdk.model.session;
public class StopSessionRequest { public static Builder builder() { return new Builder(); } public static class Builder { public Builder sessionId(String id) { return this; } public StopSessionRequest build() { return new StopSessionRequest(); } } }
