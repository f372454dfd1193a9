/*
 * Narrows IDataProvider to RiskProductModel records; implementers answer FilterContext queries,
 * while the serial-number overload keeps its empty default.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.RiskProductModel;

public interface IRiskProductDataProvider<T extends RiskProductModel> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关风险产品接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(FilterContext filterContext);
}
