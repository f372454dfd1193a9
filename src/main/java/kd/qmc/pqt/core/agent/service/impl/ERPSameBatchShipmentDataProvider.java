/*
 * Answers a serial-number lookup with the total base quantity on approved sales order entries that
 * share the production order's tracking number. The inherited getMftBill resolves the serial
 * number to a production order entry and reads its tracking number. That tracking number filters
 * sm_salorder rows with status C, and their baseqty values are summed into one record. Each miss
 * along the way (null context, blank serial, no order, blank tracking number, no sales rows) logs
 * a warning and yields an empty collection instead of null.
 */
package kd.qmc.pqt.core.agent.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.model.kagent.SameBatchShipmentRecord;
import kd.qmc.pqt.core.service.api.ISameBatchShipmentDataProvider;

/**
 * Inherits the production order lookup from KAgentDynamicQueryServiceImpl and adds only the sales
 * order query on top of it.
 */
public class ERPSameBatchShipmentDataProvider extends KAgentDynamicQueryServiceImpl implements ISameBatchShipmentDataProvider<SameBatchShipmentRecord> {

    private static final Log log = LogFactory.getLog(ERPSameBatchShipmentDataProvider.class);

    @Override
    public Collection<SameBatchShipmentRecord> queryData(FilterContext filterContext) {
        // This overload only guards the context and its serial number, then delegates to the
        // string overload, so both entry points share one query path.
        if (filterContext == null || StringUtils.isEmpty(filterContext.getSerialNumber())) {
            log.warn("FilterContext或序列号为空。");
            return Collections.emptyList();
        }
        return queryData(filterContext.getSerialNumber());
    }

    @Override
    public Collection<SameBatchShipmentRecord> queryData(String serialNumber) {
        // The result holds at most one record, and it stays empty on every early return.
        Collection<SameBatchShipmentRecord> result = new ArrayList<>();
        MftPomModel mftBill = this.getMftBill(serialNumber);
        // A missing tracking number stops the lookup, because it is the only key that links the
        // production order to sales orders.
        if (mftBill == null || StringUtils.isEmpty(mftBill.getTrackNo())) {
            log.warn(String.format("序列号为%1$s的生产工单数据为空或批号为空。", serialNumber));
            return result;
        }
        String trackNo = mftBill.getTrackNo();
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("billentry.tracknumber.number");
        listSelectFields.add("billentry.baseqty");
        String selectFields = String.join(",", listSelectFields);
        QFilter filter = new QFilter("billentry.tracknumber.number", "=", trackNo);
        // Only sales orders in status C are counted.
        filter.and("billstatus", "=", "C");
        DynamicObjectCollection saleDc = QueryServiceHelper.query("sm_salorder", selectFields, filter.toArray());
        if (saleDc.isEmpty()) {
            log.warn(String.format("跟踪号为%1$s销售单数据为空。", trackNo));
            return result;
        }
        // Sums baseqty over all matching rows, starting from zero; for example, entries of 3 and 5
        // give a quantity of 8 on the single record.
        BigDecimal outStockQty = saleDc.stream().map(outStock -> outStock.getBigDecimal("billentry.baseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        SameBatchShipmentRecord record = new SameBatchShipmentRecord();
        record.setSerialNumber(serialNumber);
        record.setQuantity(outStockQty);
        result.add(record);
        return result;
    }

}
