/*
 * Turns the production orders linked to a serial number into MftPomModel entries carrying bill
 * number, quantities, unit and track number. A blank serial number or no linked orders returns an
 * empty mutable list, and each order row yields one model.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.service.api.IProductInfoProvider;
import kd.qmc.pqt.core.syncutils.KAgentCommonUtils;

public class CustomProductInfoDataERPProvider extends CustomBaseERPProvider implements IProductInfoProvider<MftPomModel> {

    private static final Log log = LogFactory.getLog(CustomProductInfoDataERPProvider.class);

    @Override
    public Collection<MftPomModel> queryData(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();

        Collection<MftPomModel> result = new ArrayList<>();
        if (StringUtils.isEmpty(serialNumber)) {
            log.info("[CustomProductInfoDataERPProvider] serialNumber is empty. filterContext: {}", filterContext);
            return result;
        }

        DynamicObjectCollection mftOrders = getMftOrderBySerialNumber(serialNumber);
        if (CollectionUtils.isEmpty(mftOrders)) {
            log.info("[CustomProductInfoDataERPProvider] mftOrders is empty. serialNumber: {}", serialNumber);
            return result;
        }

        for (DynamicObject mftOrder : mftOrders) {
            MftPomModel mftPomModel = new MftPomModel();
            result.add(mftPomModel);
            // Both id and entryId come from treeentryentityid through KAgentCommonUtils.parseLong,
            // so the two are equal on every model. The raw value is passed with get rather than
            // getString or getLong.
            mftPomModel.setId(KAgentCommonUtils.parseLong(mftOrder.get("treeentryentityid")));
            mftPomModel.setEntryId(KAgentCommonUtils.parseLong(mftOrder.get("treeentryentityid")));
            mftPomModel.setNumber(mftOrder.getString("billno"));
            // The quantities are copied per row as BigDecimal, without summing across orders or
            // converting units.
            mftPomModel.setBaseQty(mftOrder.getBigDecimal("baseqty"));
            mftPomModel.setBaseQuaQty(mftOrder.getBigDecimal("basequaqty"));
            mftPomModel.setBaseWastQty(mftOrder.getBigDecimal("basewastqty"));
            mftPomModel.setBaseInQty(mftOrder.getBigDecimal("baseinqty"));
            mftPomModel.setBaseUnit(mftOrder.getString("baseunit"));
            mftPomModel.setTrackNo(mftOrder.getString("trackno"));
        }

        return result;
    }
}
