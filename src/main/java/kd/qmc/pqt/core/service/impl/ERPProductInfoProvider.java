/*
 * Wraps the single production order that getMftBill finds for the serial number.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.Collection;
import java.util.Collections;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.service.api.IProductInfoProvider;

public class ERPProductInfoProvider extends KAgentDynamicQueryServiceImpl implements IProductInfoProvider<MftPomModel> {

    @Override
    public Collection<MftPomModel> queryData(FilterContext filterContext) {
        // The immutable result always holds exactly one element, which is whatever getMftBill
        // returns, including null.
        return Collections.singleton(getMftBill(filterContext.getSerialNumber()));
    }

}
