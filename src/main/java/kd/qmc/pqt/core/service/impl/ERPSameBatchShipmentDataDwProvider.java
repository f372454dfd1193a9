/*
 * Sums the base quantities of the sales orders that share the production order's track number,
 * read from data-warehouse tables through the inherited fetchData. Returns one record carrying the
 * caller's serial number and that total. Any empty step, meaning no order, no track number or no
 * sales rows, returns an empty list instead.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.SameBatchShipmentRecord;
import kd.qmc.pqt.core.service.api.ISameBatchShipmentDataProvider;

public class ERPSameBatchShipmentDataDwProvider extends GeneralERPDataDwProvider implements ISameBatchShipmentDataProvider<SameBatchShipmentRecord> {
    private static final Log log = LogFactory.getLog(ERPSameBatchShipmentDataDwProvider.class);

    @Override
    public Collection<SameBatchShipmentRecord> queryData(FilterContext filterContext) {
        JSONArray productionOrders = fetchData(filterContext, "t_dw_pom_mftorder");
        if (productionOrders.isEmpty()) {
            log.info("[ISameBatchShipmentDataProvider-DC] productionOrders is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }
        // Only the first production order returned is used.
        JSONObject productionOrder = productionOrders.getJSONObject(0);
        String trackNo = productionOrder.getString("trackno");
        if (StringUtils.isEmpty(trackNo)) {
            log.info("[ISameBatchShipmentDataProvider-DC] trackNo is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }
        // This is a single condition, trackno equal to the value, so it has no brackets and an
        // empty logic operator.
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "trackno");
        filter.put("compareType", "EQUAL");
        filter.put("value", trackNo);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray outStocks = fetchData("t_dw_sm_salorder", filters);
        if (outStocks.isEmpty()) {
            log.info("[ISameBatchShipmentDataProvider-DC] outStocks is empty. filterContext: {}, trackNo: {}", filterContext, trackNo);
            return Collections.emptyList();
        }
        // 计算总发货数量：base_qty
        BigDecimal outStockQty = outStocks.stream().map(outStock -> ((JSONObject) outStock).getBigDecimal("base_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        SameBatchShipmentRecord record = new SameBatchShipmentRecord();
        record.setSerialNumber(filterContext.getSerialNumber());
        record.setQuantity(outStockQty);
        List<SameBatchShipmentRecord> result = new ArrayList<>(10);
        result.add(record);
        return result;
    }
}
