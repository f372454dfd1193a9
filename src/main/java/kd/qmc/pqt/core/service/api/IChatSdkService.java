/*
 * Wraps an AI assistant SDK client: opening a session together with its skills, closing a session
 * by id, and reading or setting privacy agreement sign status for the tenant and the current user.
 */
package kd.qmc.pqt.core.service.api;

import kd.ai.sdk.SDKClient;
import kd.qmc.pqt.core.model.eightd.ChatSessionInfo;

public interface IChatSdkService {

	/**
	 * Gives callers the raw client for SDK calls that this interface does not wrap.
	 */
	SDKClient getSdkClient();

	/**
	 * 获取会话id
	 *
	 * @return ChatSessionInfo
	 */
	ChatSessionInfo getChatSessionInfo(long assistantId);

	/**
	 * 结束会话接口
	 *
	 * @param sessionId 会话id
	 */
	void stopSessionRequest(String sessionId);

	/**
	 * 获取当前租户隐私协议是否已签署
	 *
	 * @return boolean
	 */
	boolean getTenantSignStatus();

	/**
	 * 设置当前租户的隐私协议签署状态，true表示同意协议，false表示取消协议
	 *
	 * @param isSign 是否签署
	 */
	void setTenantSignStatus(boolean isSign);

	/**
	 * 获取当前租户用户隐私协议是否已签署
	 *
	 * @return boolean
	 */
	boolean getUserSignStatus();

	/**
	 * 设置当前租户用户的隐私协议签署状态，true表示同意协议，false表示取消协议
	 *
	 * @param isSign 是否签署
	 */
	void setUserSignStatus(boolean isSign);
}
