package kd.ai.sdk.service;
public interface PrivacyService { boolean getTenantSignStatus(); void signTenantAgreement(boolean s); boolean getUserSignStatus(); void signUserAgreement(boolean s); }
