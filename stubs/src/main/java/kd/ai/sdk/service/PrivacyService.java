// Stand-in for the AI platform SDK's privacy-agreement service (kd.ai.sdk).
package kd.ai.sdk.service;
public interface PrivacyService { boolean getTenantSignStatus(); void signTenantAgreement(boolean s); boolean getUserSignStatus(); void signUserAgreement(boolean s); }
