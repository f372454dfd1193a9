/*
 * Narrows IDataProvider to MESDataModel production records; implementers must answer FilterContext
 * queries, while the String overload stays empty by default.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MESDataModel;

public interface IMesDataProvider<T extends MESDataModel> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关生产数据接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(FilterContext filterContext);
}
