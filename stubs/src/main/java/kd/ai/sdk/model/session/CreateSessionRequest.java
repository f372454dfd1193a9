// Stand-in for the AI platform SDK's create-session request (kd.ai.sdk).
package kd.ai.sdk.model.session;
public class CreateSessionRequest { public static Builder builder() { return new Builder(); } public static class Builder { public Builder assistantId(long id) { return this; } public CreateSessionRequest build() { return new CreateSessionRequest(); } } }
