/*
 * Common contract for typed data providers; implementers must answer FilterContext queries.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;
import java.util.Collections;

import kd.qmc.pqt.core.model.domain.FilterContext;

public interface IDataProvider<T> {

	/**
	 * 查询大模型的相关数据接口（deprecated）
	 *
	 * @param serialNumber 序列号
	 * @return Collection<T>
	 */
	@Deprecated
	default Collection<T> queryData(String serialNumber) {
		// Implementers that skip this overload yield an immutable empty list rather than an error.
		return Collections.emptyList();
	}

	/**
	 * 查询大模型的相关数据接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	Collection<T> queryData(FilterContext filterContext);
}
