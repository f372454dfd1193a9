/*
 * Implements the chat service over one SDKClient per instance, which callers share through the
 * Singleton accessor. Creating a session turns the assistant's skills into AssistantSkill records,
 * while the stop and privacy calls pass straight to the SDK session and privacy services.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.assistant.Skill;
import kd.ai.sdk.model.session.CreateSessionRequest;
import kd.ai.sdk.model.session.CreateSessionResponse;
import kd.ai.sdk.model.session.StopSessionRequest;
import kd.qmc.pqt.core.model.domain.AssistantSkill;
import kd.qmc.pqt.core.model.eightd.ChatSessionInfo;
import kd.qmc.pqt.core.service.ProcessService;
import kd.qmc.pqt.core.service.api.IChatSdkService;
import kd.qmc.pqt.core.util.Singleton;

public class ChatSdkServiceImpl implements IChatSdkService {
	/**
	 * Created once per instance, and every method here goes through it, so the singleton accessor
	 * keeps all callers on one client.
	 */
	SDKClient sdkClient = SDKClient.create();

	public static IChatSdkService getInstance() {
		return Singleton.getInstance(ChatSdkServiceImpl.class);
	}

	@Override
	public SDKClient getSdkClient() {
		return this.sdkClient;
	}

	@Override
	public ChatSessionInfo getChatSessionInfo(long assistantId) {
		// Opens a new session for the assistant; the response carries both the session id and the
		// skills the assistant exposes.
		CreateSessionRequest sessionRequest =
				CreateSessionRequest.builder().assistantId(assistantId).build();
		CreateSessionResponse sessionResponse = sdkClient.getSessionService().createSession(sessionRequest);
		String sessionId = sessionResponse.getSessionId();
		List<Skill> skills = sessionResponse.getSkills();
		// Skill ids arrive as strings and are parsed to longs, so "101" and "102" become 101L and
		// 102L; a non-numeric id throws NumberFormatException.
		Collection<Long> skillIds = skills.stream().map(skill -> Long.parseLong(skill.getId())).collect(Collectors.toList());
		// The parsed ids are resolved to AssistantSkill records, which are attached to the session
		// info returned to the caller.
		List<AssistantSkill> assistantSkills = ProcessService.getProcessByIdsAndOther(skillIds);
		ChatSessionInfo chatSessionInfo = new ChatSessionInfo(sessionId);
		chatSessionInfo.setSkillList(assistantSkills);
		return chatSessionInfo;
	}

	@Override
	public void stopSessionRequest(String sessionId) {
		StopSessionRequest stopRequest = StopSessionRequest.builder().sessionId(sessionId).build();
		sdkClient.getSessionService().stopSession(stopRequest);
	}

	@Override
	public boolean getTenantSignStatus() {
		return this.sdkClient.getPrivacyService().getTenantSignStatus();
	}

	@Override
	public void setTenantSignStatus(boolean isSign) {
		this.sdkClient.getPrivacyService().signTenantAgreement(isSign);
	}

	@Override
	public boolean getUserSignStatus() {
		return this.sdkClient.getPrivacyService().getUserSignStatus();
	}

	@Override
	public void setUserSignStatus(boolean isSign) {
		this.sdkClient.getPrivacyService().signUserAgreement(isSign);
	}
}
