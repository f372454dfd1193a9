package kd.ai.sdk;
import kd.ai.sdk.service.*;
public class SDKClient { public static SDKClient create() { return new SDKClient(); } public SessionService getSessionService() { return null; } public PrivacyService getPrivacyService() { return null; } }
