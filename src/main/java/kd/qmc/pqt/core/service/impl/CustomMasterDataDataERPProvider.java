/*
 * Builds master-data models from the production orders linked to a serial number. A blank serial
 * number or no linked orders yields an empty list. Otherwise each order row becomes one model
 * carrying the product model, material number and material name.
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
import kd.qmc.pqt.core.model.kagent.MasterDataModel;
import kd.qmc.pqt.core.service.api.IMasterDataProvider;

public class CustomMasterDataDataERPProvider extends CustomBaseERPProvider implements IMasterDataProvider<MasterDataModel> {

    private static final Log log = LogFactory.getLog(CustomMasterDataDataERPProvider.class);

    @Override
    public Collection<MasterDataModel> queryData(FilterContext filterContext) {
        // A mutable ArrayList is returned even on the early exits, so callers always get a
        // modifiable collection.
        Collection<MasterDataModel> result = new ArrayList<>(10);
        String serialNumber = filterContext.getSerialNumber();
        if (StringUtils.isEmpty(serialNumber)) {
            log.info("[CustomMasterDataDataERPProvider] serialNumber is empty. filterContext: {}", filterContext);
            return result;
        }
        DynamicObjectCollection mftOrders = getMftOrderBySerialNumber(serialNumber);
        if (CollectionUtils.isEmpty(mftOrders)) {
            log.info("[CustomMasterDataDataERPProvider] mftOrders is empty. serialNumber: {}", serialNumber);
            return result;
        }
        // Rows are not deduplicated. A serial number linked to several order entries of the same
        // material gives repeated models.
        for (DynamicObject mftOrder : mftOrders) {
            MasterDataModel masterDataModel = new MasterDataModel();
            masterDataModel.setProductModel(mftOrder.getString("modelnum"));
            masterDataModel.setProductNumber(mftOrder.getString("material"));
            masterDataModel.setProductName(mftOrder.getString("materialname"));
            result.add(masterDataModel);
        }
        return result;
    }
}
