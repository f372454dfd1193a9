/*
 * Narrows IDataProvider to MasterDataModel records; implementers must answer FilterContext
 * queries, while the serial-number overload keeps its empty default.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MasterDataModel;

public interface IMasterDataProvider<T extends MasterDataModel> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关离散物料主数据主表接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(FilterContext filterContext);
}
