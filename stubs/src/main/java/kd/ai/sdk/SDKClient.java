// Stand-in for the AI platform's SDK client (kd.ai.sdk): sessions and privacy-agreement flags kept in memory.
package kd.ai.sdk;
import java.util.UUID; import java.util.stream.Collectors;
import kd.ai.sdk.model.assistant.Skill; import kd.ai.sdk.model.session.CreateSessionResponse; import kd.ai.sdk.service.PrivacyService; import kd.ai.sdk.service.SessionService;
public class SDKClient {
  private static volatile boolean tenantSigned, userSigned;
  public static SDKClient create() { return new SDKClient(); }
  /** A new session id each time, whose skills are the stored task flows (gai_process); stopping does nothing. */
  public SessionService getSessionService() {
    return new SessionService() {
      public CreateSessionResponse createSession(kd.ai.sdk.model.session.CreateSessionRequest r) {
        return new CreateSessionResponse(UUID.randomUUID().toString(), standin.DataStore.all("gai_process").stream().map(p -> new Skill(String.valueOf(p.getPkValue()))).collect(Collectors.toList()));
      }
      public void stopSession(kd.ai.sdk.model.session.StopSessionRequest r) {}
    };
  }
  public PrivacyService getPrivacyService() {
    return new PrivacyService() {
      public boolean getTenantSignStatus() { return tenantSigned; }
      public void signTenantAgreement(boolean s) { tenantSigned = s; }
      public boolean getUserSignStatus() { return userSigned; }
      public void signUserAgreement(boolean s) { userSigned = s; }
    };
  }
}
