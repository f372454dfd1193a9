/*
 * Looks up one production order in the light data warehouse for a filter context and turns it into
 * a risk product model holding in-process, in-transit and in-stock quantities. queryData tries
 * three stages in order. It first queries the production order table directly. It then searches
 * the product record table by SN or lot number. Last, it searches the prodreduce table, whose
 * record points to an order either directly or through a finished-goods inbound bill found by bill
 * number or sales order number. Every stage yields an array of order rows, and buildRiskProduct
 * turns the first row into the model.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.RiskProductModel;
import kd.qmc.pqt.core.service.api.IRiskProductDataProvider;

/**
 * 在制品、在途、在库数据取数
 */
public class ERPRiskRecordDataDwProvider extends GeneralERPDataDwProvider implements IRiskProductDataProvider<RiskProductModel> {

    /**
     * One logger for the class; every fallback step logs its outcome, so the logs show which stage
     * supplied the order.
     */
    private static final Log log = LogFactory.getLog(ERPRiskRecordDataDwProvider.class);

    /**
     * An empty result, not an exception, moves control to the next stage, and every stage reuses
     * the same filter context for the inventory lookup in buildRiskProduct.
     */
    @Override
    public Collection<RiskProductModel> queryData(FilterContext filterContext) {
        // 主逻辑：按过滤上下文查询生产工单
        JSONArray productionOrders = fetchData(filterContext, "t_dw_pom_mftorder");
        // buildRiskProduct returns empty only when the order array is null or empty, so any order
        // row found here ends the search.
        Collection<RiskProductModel> result = buildRiskProduct(filterContext, productionOrders);
        if (!result.isEmpty()) {
            return result;
        }

        // 降级1：通过 t_dw_pqt_product_record 中间表查找工单
        log.info("[ERPRiskRecordDataDwProvider] 主逻辑无数据，尝试降级1: 查 t_dw_pqt_product_record。filterContext={}", filterContext);
        // Runs only when the main order query found no rows.
        JSONArray mesProductionOrders = fetchMftOrdersByProductionRecordDw(filterContext);
        result = buildRiskProduct(filterContext, mesProductionOrders);
        if (!result.isEmpty()) {
            return result;
        }

        // 降级2：通过 t_dw_pqt_prodreduce 中间表查找工单
        log.info("[ERPRiskRecordDataDwProvider] 降级1无数据，尝试降级2: 查 t_dw_pqt_prodreduce。filterContext={}", filterContext);
        // The last stage's result is returned as is, so the caller may receive an empty
        // collection.
        JSONArray prodReduceProductionOrders = fetchMftOrdersByProdReduceDw(filterContext);
        return buildRiskProduct(filterContext, prodReduceProductionOrders);
    }

    /**
     * 构造风险实体信息
     */
    private Collection<RiskProductModel> buildRiskProduct(FilterContext filterContext, JSONArray productionOrders) {
        // The immutable empty list is the signal queryData reads as "try the next stage".
        if (productionOrders == null || productionOrders.isEmpty()) {
            return Collections.emptyList();
        }
        // At most one model is built, and order rows after index 0 are ignored.
        Collection<RiskProductModel> result = new ArrayList<>();
        RiskProductModel riskProductModel = new RiskProductModel();
        result.add(riskProductModel);

        JSONObject productionOrder = productionOrders.getJSONObject(0);
        String unit = productionOrder.getString("base_unit");
        riskProductModel.setUnit(unit);

        // 计算在制数量
        BigDecimal inProcessQty = productionOrder.getBigDecimal("base_qty")
                .subtract(productionOrder.getBigDecimal("base_wastqty"))
                .subtract(productionOrder.getBigDecimal("base_inqty"));
        // In-process quantity is base_qty minus base_wastqty minus base_inqty; for example 100 − 5
        // − 60 gives 35.
        riskProductModel.setInProcessQty(inProcessQty);
        // 在途、在库
        BigDecimal inTransitQty = BigDecimal.ZERO;
        // Both quantities stay zero when no inventory rows come back.
        BigDecimal inStockQty = BigDecimal.ZERO;
        // 有跟踪号时按跟踪号取库存
        String trackNo = productionOrder.getString("trackno");
        JSONArray invBalanceArray;
        // A non-empty track number selects inventory by that number alone; otherwise the inventory
        // filter is built from finished-goods inbound bills that match the filter context.
        if (StringUtils.isNotEmpty(trackNo) ) {
            invBalanceArray = getInvBalance(trackNo);
        } else {
            // 完工入库单
            JSONArray inStocks = fetchData(filterContext, "t_dw_im_mdc_mftmanuinbill");
            // Hash sets keep each org and warehouse ID once for the IN conditions below;
            // fastjson's getLongValue yields 0 when a field is absent.
            Set<Long> orgIds = new HashSet<>(16), warehouseId = new HashSet<>(16);
            for (int i = 0; i < inStocks.size(); i++) {
                JSONObject inStock = inStocks.getJSONObject(i);
                // 组织、仓库 过滤条件
                orgIds.add(inStock.getLongValue("org_id"));
                warehouseId.add(inStock.getLongValue("billentry_warehouse_id"));
            }
            // With no matching inbound bills, both sets stay empty and only the material condition
            // filters the inventory query.
            JSONArray filters = buildInvBalanceFilter(filterContext, orgIds, warehouseId);
            invBalanceArray = fetchData("t_dw_inventory", filters);
        }
        if (invBalanceArray != null && !invBalanceArray.isEmpty()) {
            // Sums base_qty per invstatus_number. For example, rows (108, 3), (110, 7) and (110,
            // 2) give 108→3 and 110→9, which become in-transit 3 and in-stock 9. Rows with any
            // other status are ignored.
            Map<String, BigDecimal> statusQtyMap = invBalanceArray.stream()
                    .collect(Collectors.groupingBy(item -> ((JSONObject) item).getString("invstatus_number"),
                            Collectors.reducing(BigDecimal.ZERO, item -> ((JSONObject) item).getBigDecimal("base_qty"), BigDecimal::add)));
            // 在途
            inTransitQty = statusQtyMap.getOrDefault("108", BigDecimal.ZERO);
            // 在库
            inStockQty = statusQtyMap.getOrDefault("110", BigDecimal.ZERO);
        }
        // Both setters run on every path, so the model always carries non-null transit and stock
        // values.
        riskProductModel.setInTransitQty(inTransitQty);
        riskProductModel.setInStockQty(inStockQty);
        return result;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 降级1：通过 t_dw_pqt_product_record 中间表查找工单
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 降级1：产品生产记录中间表降级取数
     * <p>
     * 1. 根据 filterContext 中的 SN/批次号，查询 t_dw_pqt_product_record
     * 2. 取 mftorder 作为工单号
     * 3. 按工单号查询生产工单信息
     *
     * @param filterContext 过滤上下文
     * @return 降级工单 JSONArray（同 t_dw_pom_mftorder 结构），若无数据返回空数组
     */
    private JSONArray fetchMftOrdersByProductionRecordDw(FilterContext filterContext) {
        // 构造 SN/批次号 过滤条件
        JSONArray mesFilters = buildSnOrLotFilter(filterContext, "serialnumber", "lotnumber");
        // With neither SN nor lot number there is nothing to search by, so the empty array sends
        // queryData on to stage two.
        if (mesFilters.isEmpty()) {
            return new JSONArray();
        }

        // 查询产品生产记录中间表
        JSONArray mesRecords = fetchData("t_dw_pqt_product_record", mesFilters);
        // An empty array here is the signal for queryData to try stage two.
        if (mesRecords.isEmpty()) {
            log.info("[ERPRiskRecordDataDwProvider-降级1] t_dw_pqt_product_record 未查到记录。filterContext={}", filterContext);
            return new JSONArray();
        }

        // 取工单号
        String mftOrderNumber = mesRecords.getJSONObject(0).getString("mftorder");
        // Only the first record's mftorder is used; a blank value ends this stage rather than
        // trying later records.
        if (StringUtils.isEmpty(mftOrderNumber)) {
            log.info("[ERPRiskRecordDataDwProvider-降级1] t_dw_pqt_product_record 中工单号为空。filterContext={}", filterContext);
            return new JSONArray();
        }
        log.info("[ERPRiskRecordDataDwProvider-降级1] 查到工单号: {}", mftOrderNumber);

        // 按工单号查询生产工单信息
        return fetchMftOrderByNumber(mftOrderNumber);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 降级2：通过 t_dw_pqt_prodreduce 中间表查找工单
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 降级2：t_dw_pqt_prodreduce 中间表降级取数
     * <p>
     * 1. 根据 filterContext 中的 SN/批次号，查询 t_dw_pqt_prodreduce
     * 2. 优先取 billno（生产工单号），其次取 finshedin（完工入库单号），再其次取 soorder（销售订单号）
     * 3. 若为完工入库单号或销售订单号，需继续穿透取 mftbillno（生产订单编号）
     * 4. 按工单号查询生产工单信息
     *
     * @param filterContext 过滤上下文
     * @return 降级工单 JSONArray（同 t_dw_pom_mftorder 结构），若无数据返回空数组
     */
    private JSONArray fetchMftOrdersByProdReduceDw(FilterContext filterContext) {
        // 构造 SN/批次号 过滤条件（字段名：serialno）
        JSONArray prodReduceFilters = buildSnOrLotFilter(filterContext, "serialno", "lotnumber");
        // Same rule as stage one, but the SN column in this table is serialno.
        if (prodReduceFilters.isEmpty()) {
            return new JSONArray();
        }

        // 查询 t_dw_pqt_prodreduce 中间表
        JSONArray prodReduceRecords = fetchData("t_dw_pqt_prodreduce", prodReduceFilters);
        if (prodReduceRecords.isEmpty()) {
            log.info("[ERPRiskRecordDataDwProvider-降级2] t_dw_pqt_prodreduce 未查到记录。filterContext={}", filterContext);
            return new JSONArray();
        }

        // Only the first matching record is examined for order numbers.
        JSONObject record = prodReduceRecords.getJSONObject(0);

        // 优先取 billno（生产工单号）
        String mftOrderNumber = record.getString("billno");
        // A direct order number wins and skips the inbound bill lookups.
        if (StringUtils.isNotEmpty(mftOrderNumber)) {
            log.info("[ERPRiskRecordDataDwProvider-降级2] 使用生产工单号: {}", mftOrderNumber);
            return fetchMftOrderByNumber(mftOrderNumber);
        }

        // 次选：取 finshedin（完工入库单号），需穿透取 mftbillno（生产订单编号）
        String finShedIn = record.getString("finshedin");
        // A failed lookup, meaning no inbound bill or a blank mftbillno, falls through to the
        // sales order branch instead of returning.
        if (StringUtils.isNotEmpty(finShedIn)) {
            log.info("[ERPRiskRecordDataDwProvider-降级2] 使用完工入库单号: {}", finShedIn);
            JSONArray inStockFilters = buildEqualFilter("billno", finShedIn);
            JSONArray inStockOrders = fetchData("t_dw_im_mdc_mftmanuinbill", inStockFilters);
            if (!inStockOrders.isEmpty()) {
                String mftOrderNo = inStockOrders.getJSONObject(0).getString("mftbillno");
                if (StringUtils.isNotEmpty(mftOrderNo)) {
                    return fetchMftOrderByNumber(mftOrderNo);
                }
            }
        }

        // 再次选：取 soorder（销售订单号），需穿透取 mftbillno（生产订单编号）
        String soOrder = record.getString("soorder");
        if (StringUtils.isNotEmpty(soOrder)) {
            log.info("[ERPRiskRecordDataDwProvider-降级2] 使用销售订单号: {}", soOrder);
            // Searches the same inbound bill table, this time by salorderNo, and takes mftbillno
            // from the first match.
            JSONArray soFilters = buildEqualFilter("salorderNo", soOrder);
            JSONArray inStockOrders = fetchData("t_dw_im_mdc_mftmanuinbill", soFilters);
            if (!inStockOrders.isEmpty()) {
                String mftOrderNo = inStockOrders.getJSONObject(0).getString("mftbillno");
                if (StringUtils.isNotEmpty(mftOrderNo)) {
                    return fetchMftOrderByNumber(mftOrderNo);
                }
            }
        }

        // Reached when all three numbers are blank or none of the lookups produced an order
        // number.
        log.info("[ERPRiskRecordDataDwProvider-降级2] t_dw_pqt_prodreduce 中单据号均为空或轻数仓中未找到对应单据。filterContext={}", filterContext);
        return new JSONArray();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 工具方法
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 按工单号从轻数仓中查询生产工单信息
     *
     * @param mftOrderNumber 工单号（对应 t_dw_pom_mftorder 的 billno 字段）
     * @return 生产工单 JSONArray
     */
    private JSONArray fetchMftOrderByNumber(String mftOrderNumber) {
        // The query may return several order rows; buildRiskProduct reads only the first.
        JSONArray filters = buildEqualFilter("billno", mftOrderNumber);
        return fetchData("t_dw_pom_mftorder", filters);
    }

    /**
     * 根据 FilterContext 中的 SN 或批次号，构造单值过滤条件
     * 优先使用 SN，无 SN 时使用批次号
     *
     * @param filterContext  过滤上下文
     * @param snFieldName    SN 字段名（轻数仓字段名）
     * @param lotFieldName   批次号字段名（轻数仓字段名）
     * @return 过滤条件 JSONArray，若两者均为空返回空数组
     */
    private JSONArray buildSnOrLotFilter(FilterContext filterContext, String snFieldName, String lotFieldName) {
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber  = filterContext.getBatchNumber();

        // The SN takes precedence, so when both values are set the lot number is not used.
        if (StringUtils.isNotEmpty(serialNumber)) {
            return buildEqualFilter(snFieldName, serialNumber);
        } else if (StringUtils.isNotEmpty(batchNumber)) {
            return buildEqualFilter(lotFieldName, batchNumber);
        }
        return new JSONArray();
    }

    /**
     * 构造轻数仓单值等值过滤条件
     *
     * @param fieldName 字段名
     * @param fieldValue 字段值
     * @return 过滤条件 JSONArray
     */
    private JSONArray buildEqualFilter(String fieldName, String fieldValue) {
        // Builds a one-condition filter, so brackets are zero and no logical operator joins it to
        // anything.
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("leftBrackets", 0);
        filter.put("fieldName", fieldName);
        filter.put("compareType", "EQUAL");
        filter.put("value", fieldValue);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");  // 无逻辑运算符默认空
        filters.add(filter);
        return filters;
    }

    /**
     * 构造库存查询过滤条件（组织、仓库、物料）
     */
    private JSONArray buildInvBalanceFilter(FilterContext filterContext, Set<Long> orgIds, Set<Long> warehouseId) {
        // Conditions are joined with AND. Each IN value is the set rendered by Arrays.toString;
        // for example, IDs 1 and 2 become "[1, 2]", in whatever order the HashSet yields them.
        JSONArray filters = new JSONArray();
        // 组织
        if (!orgIds.isEmpty()) {
            JSONObject filter = new JSONObject();
            filter.put("leftBrackets", 0);
            filter.put("fieldName", "org_id");
            filter.put("compareType", "IN");
            filter.put("value", Arrays.toString(orgIds.toArray()));
            filter.put("rightBrackets", 0);
            filter.put("logicOp", "AND");
            filters.add(filter);
        }
        // 仓库
        if (!warehouseId.isEmpty()) {
            JSONObject filter = new JSONObject();
            filter.put("leftBrackets", 0);
            filter.put("fieldName", "warehouse_id");
            filter.put("compareType", "IN");
            filter.put("value", Arrays.toString(warehouseId.toArray()));
            filter.put("rightBrackets", 0);
            filter.put("logicOp", "AND");
            filters.add(filter);
        }
        // 物料
        addMaterialFilter(filterContext, "material", filters);
        return filters;
    }

}
