package kd.qmc.pqt.core.service.api;

import java.util.List;

import kd.qmc.pqt.core.model.datasource.EightDDataSource;

/**
 * 数据源接口
 */
public interface IDataSourceService {

	/**
	 * 获取数据源的列表
	 *
	 * @return List<EightDDataSource> 数据源列表
	 * @see EightDDataSource
	 */
	List<EightDDataSource> getDataSourceList();
}
