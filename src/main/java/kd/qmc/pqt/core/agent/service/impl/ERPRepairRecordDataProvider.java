/*
 * Serves repair records by serial number. The FilterContext overload returns an immutable empty
 * list when the context is null or its serial number is null or empty, and otherwise delegates to
 * the String overload.
 */
package kd.qmc.pqt.core.agent.service.impl;

import java.util.Collection;
import java.util.Collections;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.RepairRecord;
import kd.qmc.pqt.core.service.api.IRepairRecordDataProvider;

/**
 * @Description 获取返修记录数据
 */
public class ERPRepairRecordDataProvider implements IRepairRecordDataProvider<RepairRecord> {

    @Override
    public Collection<RepairRecord> queryData(FilterContext filterContext) {
        if (filterContext == null || filterContext.getSerialNumber() == null || filterContext.getSerialNumber().isEmpty()) {
            return Collections.emptyList();
        }
        return queryData(filterContext.getSerialNumber());
    }

    @Override
    public Collection<RepairRecord> queryData(String serialNumber) {
        // TODO: 待开发
        return null;
    }
}
