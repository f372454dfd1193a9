// Stand-in for the AI platform SDK's session service (kd.ai.sdk).
package kd.ai.sdk.service;
import kd.ai.sdk.model.session.*;
public interface SessionService { CreateSessionResponse createSession(CreateSessionRequest r); void stopSession(StopSessionRequest r); }
