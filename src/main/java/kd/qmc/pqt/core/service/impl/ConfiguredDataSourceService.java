/*
 * Reads the data source list from configuration. One pqt_eightddatasource bill, found by number,
 * status and enable flag, is loaded from cache, and each of its entry rows becomes an
 * EightDDataSource carrying the interface class, implementation class, remark and enabled flag.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.pqt.core.model.datasource.EightDDataSource;
import kd.qmc.pqt.core.service.api.IDataSourceService;
import kd.qmc.pqt.core.util.Singleton;

/**
 * 配置的方式获取数据源
 */
public class ConfiguredDataSourceService implements IDataSourceService {

	/**
	 * Number of the single configuration bill this service reads; all other bills are ignored.
	 */
	public static final String DEFAULT_TEMPLATE_NUMBER = "8DReport";

	public static IDataSourceService getInstance() {
		return Singleton.getInstance(ConfiguredDataSourceService.class);
	}

	@Override
	public List<EightDDataSource> getDataSourceList() {
		// All three conditions must hold: the number equals the default template, status is "C"
		// and enable is "1".
		QFilter filter = new QFilter("number", "=", DEFAULT_TEMPLATE_NUMBER);
		filter = filter.and("status", "=", "C");
		filter = filter.and("enable", "=", "1");
		DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(
				"pqt_eightddatasource", "entryentity.queryinterface,entryentity.implclass, entryentity.remark,entryentity.isenable",
				filter.toArray());
		List<EightDDataSource> result = new ArrayList<>();

		// With no matching bill the caller gets an empty, modifiable list rather than null.
		if (null == bill) {
			return result;
		}

		DynamicObjectCollection dataSourceCollection = bill.getDynamicObjectCollection("entryentity");

		for (DynamicObject d : dataSourceCollection) {
			EightDDataSource eightDDataSource = new EightDDataSource();
			eightDDataSource.setInterfaceClass(d.getString("queryinterface"));
			eightDDataSource.setImplClass(d.getString("implclass"));
			eightDDataSource.setRemark(d.getString("remark"));
			eightDDataSource.setEnable(d.getBoolean("isenable"));
			result.add(eightDDataSource);
		}
		return result;
	}
}
