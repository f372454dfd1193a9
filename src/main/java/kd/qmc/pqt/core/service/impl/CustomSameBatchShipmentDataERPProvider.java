/*
 * Reports the total quantity shipped under the same track number as the production order found for
 * a serial or batch number. The first production order's track number is used to fetch sales-order
 * rows. Their base quantities are summed into one SameBatchShipmentRecord tagged with the
 * context's serial number. Any missing link (no order, no track number, no sales rows) is logged
 * and yields an empty list.
 */
package kd.qmc.pqt.core.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.SameBatchShipmentRecord;
import kd.qmc.pqt.core.service.api.ISameBatchShipmentDataProvider;

public class CustomSameBatchShipmentDataERPProvider extends CustomBaseERPProvider implements ISameBatchShipmentDataProvider<SameBatchShipmentRecord> {
    private static final Log log = LogFactory.getLog(CustomSameBatchShipmentDataERPProvider.class);

    @Override
    public Collection<SameBatchShipmentRecord> queryData(FilterContext filterContext) {
        // 查询生产订单
        DynamicObjectCollection productionOrders = getMftOrdersByFilterContext(filterContext);
        if (CollectionUtils.isEmpty(productionOrders)) {
            log.info("[CustomSameBatchShipmentDataERPProvider] productionOrders is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }
        // 按跟踪号查询销售订单
        DynamicObject productionOrder = productionOrders.get(0);
        String trackNo = productionOrder.getString("trackno");
        if (StringUtils.isEmpty(trackNo)) {
            log.info("[CustomSameBatchShipmentDataERPProvider] trackNo is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }
        DynamicObjectCollection outStocks = getSalOrderByTrackNo(trackNo);
        if (CollectionUtils.isEmpty(outStocks)) {
            log.info("[CustomSameBatchShipmentDataERPProvider] outStocks is empty. filterContext: {}, trackNo: {}", filterContext, trackNo);
            return Collections.emptyList();
        }
        // 累加各明细基本数量
        BigDecimal outStockQty = BigDecimal.ZERO;
        // Rows with a null baseqty are skipped, so rows of 4, null and 6 total 10.
        for (DynamicObject outStock : outStocks) {
            BigDecimal qty = outStock.getBigDecimal("baseqty");
            if (qty != null) {
                outStockQty = outStockQty.add(qty);
            }
        }
        SameBatchShipmentRecord record = new SameBatchShipmentRecord();
        // When the lookup went by batch number, the serial number may be blank here; it is copied
        // as is.
        record.setSerialNumber(filterContext.getSerialNumber());
        record.setQuantity(outStockQty);
        List<SameBatchShipmentRecord> result = new ArrayList<>(10);
        result.add(record);
        return result;
    }

    /**
     * The serial number takes precedence over the batch number, and whitespace-only values count
     * as missing.
     */
    private DynamicObjectCollection getMftOrdersByFilterContext(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();
        if (StringUtils.isNotBlank(serialNumber)) {
            return getMftOrderBySerialNumber(serialNumber);
        } else if (StringUtils.isNotBlank(batchNumber)) {
            return getMftOrderByBatchNo(batchNumber);
        }
        return new DynamicObjectCollection();
    }
}
