/*
 * Narrows IDataProvider to MftPomModel product production records; implementers answer
 * FilterContext queries, while the String overload keeps its empty default.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MftPomModel;

public interface IProductInfoProvider<T extends MftPomModel> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关产品生产接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(FilterContext filterContext);
}
