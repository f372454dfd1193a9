/*
 * Narrows IDataProvider to PlanEntryModel routing steps; the Cosmic process route providers
 * implement its FilterContext query and leave the String overload empty.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;

public interface IProcessRouteDataProvider<T extends PlanEntryModel> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关路由接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(FilterContext filterContext);
}
