/*
 * Builds at most one risk-product record for a material, with an in-process quantity taken from a
 * production order and in-transit and stock quantities taken from inventory balances. queryData
 * first asks the inherited getBillLinkUpTable for the linked bill ids. If that yields no record,
 * it tries two fallbacks, pqt_production_record and then pqt_prodreduce, which rebuild the same
 * map of entity name to id set. Every path ends in buildRiskProduct, which needs a pom_mftorder
 * entry in that map. The fallbacks fill the map by loading the upstream and downstream links of
 * one ERP bill and then adding that bill itself.
 */
package kd.qmc.pqt.core.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.InventoryModel;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.model.kagent.RiskProductModel;
import kd.qmc.pqt.core.service.api.IRiskProductDataProvider;

/**
 * 风险产品数据提供：通过 ERP 单据关联关系获取在制、在途、库存数量
 */
public class ERPRiskRecordDataProvider extends KAgentDynamicQueryServiceImpl implements IRiskProductDataProvider<RiskProductModel> {

    private static final Log log = LogFactory.getLog(ERPRiskRecordDataProvider.class);

    @Override
    public Collection<RiskProductModel> queryData(FilterContext filterContext) {
        // The material id is computed once and reused by all three attempts, so each attempt
        // filters on the same material.
        long materialId = getMaterialId(filterContext);
        // 主逻辑
        Map<String, Set<Long>> billLinkUpTable = getBillLinkUpTable(filterContext);
        Collection<RiskProductModel> result = buildRiskProduct(filterContext, materialId, billLinkUpTable);
        // An empty result, never null, is what moves control to the next fallback.
        // buildRiskProduct returns an empty list whenever any piece is missing, such as the map,
        // the order or the inventory rows.
        if (!result.isEmpty()) {
            return result;
        }
        // 降级1: 查 pqt_production_record
        log.info("[ERPRiskRecordDataProvider] 主逻辑无数据，尝试降级1: 查 pqt_production_record。filterContext={}", filterContext);
        Map<String, Set<Long>> billLinkUpTableByMes = getBillLinkUpTableByProductionRecord(filterContext);
        result = buildRiskProduct(filterContext, materialId, billLinkUpTableByMes);
        if (!result.isEmpty()) {
            return result;
        }
        // 降级2: 查 pqt_prodreduce
        log.info("[ERPRiskRecordDataProvider] 降级1无数据，尝试降级2: 查 pqt_prodreduce。filterContext={}", filterContext);
        Map<String, Set<Long>> billLinkUpTableByProdReduce = getBillLinkUpTableByProdReduce(filterContext);
        return buildRiskProduct(filterContext, materialId, billLinkUpTableByProdReduce);
    }

    /**
     * Returns either an empty list or a list with exactly one model. The order is looked up by the
     * pom_mftorder ids, billstatus C and the material master id. Its quantities give the
     * in-process figure, and inventory balances found by track number or by in-stock bills give
     * the other two.
     */
    private Collection<RiskProductModel> buildRiskProduct(FilterContext filterContext, long materialId, Map<String, Set<Long>> billLinkUpTable) {
        Collection<RiskProductModel> result = new ArrayList<>();

        if (billLinkUpTable == null || billLinkUpTable.isEmpty()) {
            return result;
        }

        Set<Long> mftOrderIds = billLinkUpTable.get("pom_mftorder");
        // Without production order ids there is nothing to derive quantities from, so a map
        // holding only sales or in-stock ids still yields nothing.
        if (CollectionUtils.isEmpty(mftOrderIds)) {
            return result;
        }
        QFilter[] filters = {
            new QFilter("id", "in", mftOrderIds),
            new QFilter("billstatus", "=", "C"),
            new QFilter("treeentryentity.materielmasterid", "=", materialId)
        };
        RiskProductModel productModel = new RiskProductModel();
        // 计量单位取自生产工单的基本单位
        MftPomModel mftBill = getMftBill(filters);
        if (mftBill == null) {
            return result;
        }
        productModel.setUnit(mftBill.getBaseUnit());
        // 在制数量：基本数量 - 基本报废数 - 基本完工入库数
        BigDecimal baseQty = mftBill.getBaseQty() == null ? BigDecimal.ZERO : mftBill.getBaseQty();
        BigDecimal baseWastQty = mftBill.getBaseWastQty() == null ? BigDecimal.ZERO : mftBill.getBaseWastQty();
        BigDecimal baseInQty = mftBill.getBaseInQty() == null ? BigDecimal.ZERO : mftBill.getBaseInQty();
        // Example: base qty 100, scrap 5 and stocked-in 60 give an in-process quantity of 35. Null
        // fields count as zero, so an order with only a base qty of 100 gives 100. Nothing clamps
        // the value, so it goes negative when scrap plus stocked-in exceed the base qty.
        productModel.setInProcessQty(baseQty.subtract(baseWastQty).subtract(baseInQty));

        String trackNo = mftBill.getTrackNo();
        List<InventoryModel> modelList;
        // Inventory is found by the order's track number when it has one. Otherwise it is found
        // through the org and warehouse of the linked completion in-stock bills for this material.
        if (StringUtils.isEmpty(trackNo)) {
            // 跟踪号为空，则查找完工入库单
            // 1.获取完工入库单
            Set<Long> inStockIds = billLinkUpTable.get("im_mdc_mftmanuinbill");
            if (CollectionUtils.isEmpty(inStockIds)) {
                log.warn("[ERPRiskRecordDataProvider] 工单{}未录入跟踪号且无完工入库单。", mftBill.getNumber());
                return result;
            }
            String selectFields = "org, billentry.warehouse warehouse";
            QFilter[] inStockFilters = {
                new QFilter("id", "in", inStockIds),
                new QFilter("billentry.material.masterid", "=", materialId)
            };
            // Each returned row is one bill entry, so a bill with several entries can add several
            // warehouses; the sets below merge duplicates.
            DynamicObjectCollection inStocks = QueryServiceHelper.query("im_mdc_mftmanuinbill", selectFields, inStockFilters);
            // 2.获取组织&仓库
            Set<Long> orgIds = new HashSet<>(16);
            Set<Long> warehouseId = new HashSet<>(16);
            for (DynamicObject inStock : inStocks) {
                orgIds.add(inStock.getLong("org"));
                warehouseId.add(inStock.getLong("warehouse"));
            }
            // 3.获取库存余额
            QFilter[] balanceFilters = {
                new QFilter("org", "in", orgIds),
                new QFilter("warehouse", "in", warehouseId),
                new QFilter("material", "=", materialId)
            };
            modelList = getInventoryBalance(balanceFilters);
        } else {
            modelList = getInventoryBalance(trackNo);
        }
        if (modelList.isEmpty()) {
            log.warn("[ERPRiskRecordDataProvider] 跟踪号{}的即时库存余额数据为空。", trackNo);
            return result;
        }
        // Base quantities are summed per inventory status. Example: rows (108, 3), (108, 2) and
        // (110, 4) give {108: 5, 110: 4}. Sums for other statuses are computed but not used.
        Map<String, BigDecimal> statusQtyMap = modelList.stream().collect(Collectors.groupingBy(InventoryModel::getInvStatus,
            Collectors.reducing(BigDecimal.ZERO, InventoryModel::getBaseQty, BigDecimal::add)
        ));
        // 在途数量：库存状态 108 的即时库存余额合计
        productModel.setInTransitQty(statusQtyMap.getOrDefault("108", BigDecimal.ZERO));
        // 公司内物流数量：库存状态 110 的即时库存余额合计
        productModel.setInStockQty(statusQtyMap.getOrDefault("110", BigDecimal.ZERO));
        // 客户库存数量 固定值0
        productModel.setCustomerInventoryQty(BigDecimal.ZERO);
        result.add(productModel);
        return result;
    }

    /**
     * Fallback 1 reads the production order number recorded for the serial or batch number and
     * turns it into a link map. An empty map sends queryData on to fallback 2.
     */
    private Map<String, Set<Long>> getBillLinkUpTableByProductionRecord(FilterContext filterContext) {
        String mftOrderNumber = queryMftOrderFromProductionRecord(filterContext);
        if (StringUtils.isEmpty(mftOrderNumber)) {
            log.info("[ERPRiskRecordDataProvider-降级1] pqt_production_record 中未查到工单号。filterContext={}", filterContext);
            return new HashMap<>(0);
        }
        log.info("[ERPRiskRecordDataProvider-降级1] pqt_production_record 查到工单号: {}", mftOrderNumber);
        return getBillLinkUpTableByMftOrderNumber(mftOrderNumber);
    }

    /**
     * 降级2：查 pqt_prodreduce
     * 从 pqt_prodreduce 获取上游单据，并转换为 getBillLinkUpTable 返回的 Map<String, Set<Long>> 格式：
     * key: 单据 entity name（如 pom_mftorder、im_mdc_mftmanuinbill、sm_salorder）
     * value: 单据内部 id 集合（long）
     *
     * @param filterContext 过滤上下文
     * @return 包含上游单据 id 的 Map
     */
    private Map<String, Set<Long>> getBillLinkUpTableByProdReduce(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();
        QFilter snFilter;
        // The serial number takes precedence over the batch number, and with neither no query is
        // run. This table matches on the field serialno.
        if (StringUtils.isNotEmpty(serialNumber)) {
            snFilter = new QFilter("serialno", "=", serialNumber);
        } else if (StringUtils.isNotEmpty(batchNumber)) {
            snFilter = new QFilter("lotnumber", "=", batchNumber);
        } else {
            return new HashMap<>(0);
        }
        String selectFields = "billno, soorder, finshedin";
        DynamicObjectCollection prodReduceDc = QueryServiceHelper.query("pqt_prodreduce", selectFields, snFilter.toArray());
        if (CollectionUtils.isEmpty(prodReduceDc)) {
            log.info("[ERPRiskRecordDataProvider-降级2] pqt_prodreduce 中未查到记录。filterContext={}", filterContext);
            return new HashMap<>(0);
        }
        // Only the first matching record is used, and the query sets no sort order.
        DynamicObject record = prodReduceDc.get(0);
        // 优先取生产工单号 billno
        String mftOrderNumber = record.getString("billno");
        if (StringUtils.isNotEmpty(mftOrderNumber)) {
            log.info("[ERPRiskRecordDataProvider-降级2] pqt_prodreduce 使用生产工单号: {}", mftOrderNumber);
            return getBillLinkUpTableByMftOrderNumber(mftOrderNumber);
        }
        // 其次取完工入库单号 finshedin
        String finShedIn = record.getString("finshedin");
        if (StringUtils.isNotEmpty(finShedIn)) {
            log.info("[ERPRiskRecordDataProvider-降级2] pqt_prodreduce 使用完工入库单号: {}", finShedIn);
            // The limit of 1 returns at most one id even if the bill number is repeated. If no
            // bill is found, control falls through to the sales order number.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("im_mdc_mftmanuinbill",
                new QFilter[]{new QFilter("billno", "=", finShedIn)}, null, 1);
            if (!ids.isEmpty()) {
                return doGetBillLinkUpTable("im_mdc_mftmanuinbill", ids.stream().map(id -> (Long) id).toArray(Long[]::new));
            }
        }
        // 再取销售订单号 soorder
        String soOrder = record.getString("soorder");
        if (StringUtils.isNotEmpty(soOrder)) {
            log.info("[ERPRiskRecordDataProvider-降级2] pqt_prodreduce 使用销售订单号: {}", soOrder);
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("sm_salorder",
                new QFilter[]{new QFilter("billno", "=", soOrder)}, null, 1);
            if (!ids.isEmpty()) {
                // When the start is a sales order, the map holds pom_mftorder only if an order is
                // linked to it. Otherwise buildRiskProduct returns an empty list.
                return doGetBillLinkUpTable("sm_salorder", ids.stream().map(id -> (Long) id).toArray(Long[]::new));
            }
        }
        log.info("[ERPRiskRecordDataProvider-降级2] pqt_prodreduce 中单据号均为空或未找到对应ERP单据。filterContext={}", filterContext);
        return new HashMap<>(0);
    }

    /**
     * 从 pqt_production_record 获取生产工单号
     *
     * @param filterContext 过滤上下文
     * @return 工单号，未找到返回空字符串
     */
    private String queryMftOrderFromProductionRecord(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();
        QFilter snFilter;
        // Here the serial number is matched against serialnumber, whereas pqt_prodreduce uses
        // serialno.
        if (StringUtils.isNotEmpty(serialNumber)) {
            snFilter = new QFilter("serialnumber", "=", serialNumber);
        } else if (StringUtils.isNotEmpty(batchNumber)) {
            snFilter = new QFilter("lotnumber", "=", batchNumber);
        } else {
            return "";
        }
        String selectFields = "mftorder";
        DynamicObjectCollection records = QueryServiceHelper.query("pqt_production_record", selectFields, snFilter.toArray());
        if (CollectionUtils.isEmpty(records)) {
            return "";
        }
        // The first record's order number is returned. A null value is treated as empty by the
        // caller's StringUtils.isEmpty check.
        return records.get(0).getString("mftorder");
    }

    /**
     * 根据工单号获取上游单据关联表
     *
     * @param mftOrderNumber 工单号
     * @return 上游单据关联表
     */
    private Map<String, Set<Long>> getBillLinkUpTableByMftOrderNumber(String mftOrderNumber) {
        QFilter[] filters = {
            new QFilter("billno", "=", mftOrderNumber)
        };
        // At most one order id is taken for the number.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("pom_mftorder", filters, null, 1);
        if (ids.isEmpty()) {
            log.info("[ERPRiskRecordDataProvider] ERP中未找到工单号为{}的生产工单。", mftOrderNumber);
            return new HashMap<>(0);
        }
        return doGetBillLinkUpTable("pom_mftorder", ids.stream().map(id -> (Long) id).toArray(Long[]::new));
    }

    /**
     * Merges both link directions into one map keyed by entity number. The link-up overload adds
     * upstream bills, doGetBillLinkDownTable adds downstream bills, and the starting ids are then
     * added under formId so that the start bill is present even with no links. Example: starting
     * from order 7 with a downstream in-stock bill 9 gives {pom_mftorder: {7},
     * im_mdc_mftmanuinbill: {9}}.
     */
    private Map<String, Set<Long>> doGetBillLinkUpTable(String formId, Long[] billIds) {
        Map<String, Set<Long>> billLinkUpTable = new HashMap<>(16);
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(formId, billIds, OperateOption.create());
        doGetBillLinkUpTable(bfRowLinkUpNodes, billLinkUpTable);
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(formId, billIds, OperateOption.create());
        doGetBillLinkDownTable(bfRowLinkDownNodes, billLinkUpTable);
        Set<Long> selfIds = billLinkUpTable.computeIfAbsent(formId, k -> new HashSet<>(16));
        for (Long id : billIds) {
            selfIds.add(id);
        }
        return billLinkUpTable;
    }

    /**
     * Walks the downstream tree depth-first. For each node, the main table id resolves to an
     * entity number, which becomes the key for the bill id, and the child nodes are then handled
     * recursively, so bills several steps downstream are included. The sets absorb bills reached
     * by more than one path.
     */
    private void doGetBillLinkDownTable(Collection<BFRowLinkDownNode> bfRowLinkDownNodes, Map<String, Set<Long>> billLinkUpTable) {
        if (bfRowLinkDownNodes == null) {
            return;
        }
        for (BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodes) {
            BFRowId bfRowId = bfRowLinkDownNode.getRowId();
            // Skipping a node without a row id also skips its children, because the recursion
            // comes after this check.
            if (bfRowId == null) {
                continue;
            }
            Long mainTableId = bfRowId.getMainTableId();
            TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
            billLinkUpTable.computeIfAbsent(tableDefine.getEntityNumber(), k -> new HashSet<>(16)).add(bfRowId.getBillId());
            doGetBillLinkDownTable(bfRowLinkDownNode.getTNodes().values(), billLinkUpTable);
        }
    }

}
