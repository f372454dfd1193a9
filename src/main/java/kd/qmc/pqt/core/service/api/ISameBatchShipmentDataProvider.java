/*
 * Narrows IDataProvider to SameBatchShipmentRecord entries; implementers answer FilterContext
 * queries, while the String overload stays empty by default.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.SameBatchShipmentRecord;

public interface ISameBatchShipmentDataProvider<T extends SameBatchShipmentRecord> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关同生产批次接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(FilterContext filterContext);
}
