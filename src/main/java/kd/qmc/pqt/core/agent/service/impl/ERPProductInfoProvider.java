/*
 * Wraps the production order details that getMftBill finds for a serial number in a one-element
 * collection; a null context or a null or empty serial number yields an empty list instead.
 */
package kd.qmc.pqt.core.agent.service.impl;

import java.util.Collection;
import java.util.Collections;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.service.api.IProductInfoProvider;

/**
 * @Description 获取生产订单产品信息
 */
public class ERPProductInfoProvider extends KAgentDynamicQueryServiceImpl implements IProductInfoProvider<MftPomModel> {

    @Override
    public Collection<MftPomModel> queryData(FilterContext filterContext) {
        if (filterContext == null || filterContext.getSerialNumber() == null || filterContext.getSerialNumber().isEmpty()) {
            return Collections.emptyList();
        }
        return queryData(filterContext.getSerialNumber());
    }

    @Override
    public Collection<MftPomModel> queryData(String serialNumber) {
        MftPomModel mftBill = this.getMftBill(serialNumber);
        // Collections.singleton gives an immutable set of exactly one element, whatever getMftBill
        // returned.
        return Collections.singleton(mftBill);
    }
}
