/*
 * Builds a single risk-product snapshot of work-in-process, in-transit and in-stock quantities for
 * the serial or batch number in a FilterContext. queryData first looks up production orders. It
 * derives all three quantities from the first order, plus inventory rows found by that order's
 * track number, or by the warehouses of production inbound bills when the order has no track
 * number. Only when no production order is found does it fall back to the inbound-bill path, which
 * fills the in-transit and in-stock quantities alone. Inventory rows are summed per status number,
 * and the sums for "108" and "110" become the in-transit and in-stock figures.
 */
package kd.qmc.pqt.core.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.RiskProductModel;
import kd.qmc.pqt.core.service.api.IRiskProductDataProvider;

public class CustomRiskRecordDataERPProvider extends CustomBaseERPProvider implements IRiskProductDataProvider<RiskProductModel> {
	private static final Log log = LogFactory.getLog(CustomRiskRecordDataERPProvider.class);

    /**
     * Returns at most one model. A primary result is returned even when all its quantities are
     * zero, because buildRiskProduct still creates the model when no inventory row is found; the
     * fallback runs only when no production order matched.
     */
    @Override
    public Collection<RiskProductModel> queryData(FilterContext filterContext) {
        DynamicObjectCollection productionOrders = getMftOrdersByFilterContext(filterContext);
        Collection<RiskProductModel> result = buildRiskProduct(filterContext, productionOrders);
        if (!result.isEmpty()) {
            return result;
        }
        // 主逻辑返回空时，降级查 pqt_8d_mftinbill
        log.info("[CustomRiskRecordDataERPProvider] 主逻辑无数据，尝试降级1: 查 pqt_8d_mftinbill。filterContext={}", filterContext);
        // The fallback needs a non-empty serial number, so a context carrying only a batch number
        // ends with an empty list.
        result = buildRiskProductByMftInBill(filterContext);
        if (!result.isEmpty()) {
            return result;
        }
        log.info("[CustomRiskRecordDataERPProvider] 所有降级均无数据。filterContext={}", filterContext);
        return Collections.emptyList();
    }

    /**
     * Only the first production order is read; any further orders from the lookup are ignored.
     */
    private Collection<RiskProductModel> buildRiskProduct(FilterContext filterContext, DynamicObjectCollection productionOrders) {
        if (CollectionUtils.isEmpty(productionOrders)) {
            return Collections.emptyList();
        }
        Collection<RiskProductModel> result = new ArrayList<>();
        RiskProductModel riskProductModel = new RiskProductModel();
        result.add(riskProductModel);
        // 获取生产订单
        DynamicObject productionOrder = productionOrders.get(0);
        // 单位
        String unit = productionOrder.getString("baseunit");
        riskProductModel.setUnit(unit);
        // 在制品数量 = 基本计划产量-基本返工数量-基本完工数量
        BigDecimal baseQty = productionOrder.getBigDecimal("baseqty");
        BigDecimal wastQty = productionOrder.getBigDecimal("basewastqty");
        BigDecimal inQty = productionOrder.getBigDecimal("baseinqty");
        inQty = inQty != null ? inQty : BigDecimal.ZERO;
        baseQty = baseQty != null ? baseQty : BigDecimal.ZERO;
        wastQty = wastQty != null ? wastQty : BigDecimal.ZERO;
        // Null quantities count as zero. For baseqty 100, basewastqty 5 and baseinqty 60 the
        // work-in-process quantity is 100 - 5 - 60 = 35; the result is negative when the
        // subtracted quantities exceed baseqty.
        BigDecimal inProcessQty = baseQty.subtract(wastQty).subtract(inQty);
        riskProductModel.setInProcessQty(inProcessQty);
        // 获取追溯批次号
        BigDecimal inTransitQty = BigDecimal.ZERO;
        BigDecimal inStockQty = BigDecimal.ZERO;
        String trackNo = productionOrder.getString("trackno");
        DynamicObjectCollection invBalanceArray;
        // With a track number the inventory is looked up by it; without one it is looked up
        // through the warehouses of the production inbound bills for the context's serial number.
        if (StringUtils.isNotEmpty(trackNo)) {
            invBalanceArray = getInvStockByTrackNo(trackNo);
        } else {
            invBalanceArray = getInvStockByMftInBill(filterContext);
        }
        if (!CollectionUtils.isEmpty(invBalanceArray)) {
            // Rows are grouped by status number, with a null status going into the "" bucket, and
            // their baseqty values are summed with nulls as zero. Rows (108, 10), (110, 5), (110,
            // 3) give 108 → 10 and 110 → 8; any other status is ignored below.
            Map<String, BigDecimal> statusQtyMap = invBalanceArray.stream().collect(Collectors.groupingBy(invBalance -> {
                String status = invBalance.getString("invstatusnumber");
                return status != null ? status : "";
            }, Collectors.reducing(BigDecimal.ZERO, invBalance -> {
                BigDecimal qty = invBalance.getBigDecimal("baseqty");
                return qty != null ? qty : BigDecimal.ZERO;
            }, BigDecimal::add)));

            inTransitQty = statusQtyMap.getOrDefault("108", BigDecimal.ZERO);
            inStockQty = statusQtyMap.getOrDefault("110", BigDecimal.ZERO);
        }
        // 在途数量、在仓数量
        riskProductModel.setInTransitQty(inTransitQty);
        riskProductModel.setInStockQty(inStockQty);
        return result;
    }

    // 降级逻辑：pom_mftorder 无数据时，从 pqt_8d_mftinbill 取在途/在仓数据
    private Collection<RiskProductModel> buildRiskProductByMftInBill(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();
        if (StringUtils.isEmpty(serialNumber)) {
            return Collections.emptyList();
        }
        // This query only gates the fallback; getInvStockByMftInBill below repeats the same lookup
        // to collect warehouse names.
        DynamicObjectCollection inStocks = getMftInBillBySerialNumber(serialNumber);
        if (CollectionUtils.isEmpty(inStocks)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection invBalanceArray = getInvStockByMftInBill(filterContext);
        if (CollectionUtils.isEmpty(invBalanceArray)) {
            return Collections.emptyList();
        }
        Collection<RiskProductModel> result = new ArrayList<>();
        RiskProductModel riskProductModel = new RiskProductModel();
        result.add(riskProductModel);
        BigDecimal inTransitQty = BigDecimal.ZERO;
        BigDecimal inStockQty = BigDecimal.ZERO;
        // Same per-status summing as in buildRiskProduct, so statuses other than "108" and "110"
        // contribute nothing.
        Map<String, BigDecimal> statusQtyMap = invBalanceArray.stream().collect(Collectors.groupingBy(invBalance -> {
            String status = invBalance.getString("invstatusnumber");
            return status != null ? status : "";
        }, Collectors.reducing(BigDecimal.ZERO, invBalance -> {
            BigDecimal qty = invBalance.getBigDecimal("baseqty");
            return qty != null ? qty : BigDecimal.ZERO;
        }, BigDecimal::add)));
        inTransitQty = statusQtyMap.getOrDefault("108", BigDecimal.ZERO);
        inStockQty = statusQtyMap.getOrDefault("110", BigDecimal.ZERO);
        riskProductModel.setInTransitQty(inTransitQty);
        riskProductModel.setInStockQty(inStockQty);
        // 在制品数量与单位在此不设置
        return result;
    }

    // 从生产入库单取仓库名称，再按仓库与物料查库存
    private DynamicObjectCollection getInvStockByMftInBill(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();
        DynamicObjectCollection inStocks = getMftInBillBySerialNumber(serialNumber);
        if (CollectionUtils.isEmpty(inStocks)) {
            return new DynamicObjectCollection();
        }
        Set<String> warehouseNames = new HashSet<>(16);
        for (DynamicObject inStock : inStocks) {
            String warehouseName = inStock.getString("warehousename");
            if (StringUtils.isNotEmpty(warehouseName)) {
                warehouseNames.add(warehouseName);
            }
        }
        if (warehouseNames.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return getInvStockByWarehouseAndMaterial(warehouseNames, filterContext.getMaterialNumber());
    }

    /**
     * The serial number wins over the batch number when both are set. Whitespace-only values count
     * as absent, and with neither value set an empty collection is returned.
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
