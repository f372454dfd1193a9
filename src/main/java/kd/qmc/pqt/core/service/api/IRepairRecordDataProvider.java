/*
 * Narrows IDataProvider to RepairRecord entries; implementers answer FilterContext queries, while
 * the String overload keeps its empty default.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.RepairRecord;

public interface IRepairRecordDataProvider<T extends RepairRecord> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关返修记录接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(FilterContext filterContext);
}
