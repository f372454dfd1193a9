/*
 * Looks up a KAgent sync model by key, with a separate existence check so callers can test for a
 * model before fetching it.
 */
package kd.qmc.pqt.core.service.api;

import kd.qmc.pqt.core.model.kagent.KAgentAPISyncModel;

public interface IKAgentAPISyncModelService {

	/**
	 * 获取KAgent同步模型
	 *
	 * @param appId 应用ID
	 * @return KAgentAPISyncModel 同步模型数据
	 * @see KAgentAPISyncModel
	 */
	KAgentAPISyncModel getKAgentAPISyncModel(String appId);

	/**
	 * 验证KAgent同步模型是否存在
	 *
	 * @param appId 应用ID
	 * @return boolean true 为存在
	 */
	boolean existsKAgentAPISyncModel(String appId);

}
