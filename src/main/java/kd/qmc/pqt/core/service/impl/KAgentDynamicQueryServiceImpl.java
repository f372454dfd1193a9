/*
 * Shared query helpers for subclasses that trace ERP documents from a serial or batch number.
 * getBillLinkUpTable finds a starting form by trying a fixed sequence of forms: for a serial
 * number it goes through mpdm_billsnrelation, and for a batch number it uses each form's own batch
 * field. It then walks the upstream link tree returned by BFTrackerServiceHelper recursively and
 * groups every bill id it reaches by entity number. The other helpers read pom_mftorder,
 * sfc_processreviewbill, sfc_processplanbill, im_inv_realbalance and bd_material and map the rows
 * into PlanEntryModel, MftPomModel and InventoryModel. Most document lookups also require
 * billstatus C. No state is kept between calls apart from the logger.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.InventoryModel;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;

/**
 * 动态数据查询的公共方法
 */
public class KAgentDynamicQueryServiceImpl {
    private static final Log log = LogFactory.getLog(KAgentDynamicQueryServiceImpl.class);

    /**
     * Returns a map from entity number to the set of bill ids reached in the link-up tree. It is
     * empty when neither number is set or when no probed form matched.
     */
    protected Map<String, Set<Long>> getBillLinkUpTable(FilterContext filterContext) {
        Map<String, Set<Long>> billLinkUpTable = new HashMap<>(16);
        String batchNumber = filterContext.getBatchNumber();
        String serialNumber = filterContext.getSerialNumber();
        Tuple<String, List<Object>> tuple;
        // The serial number is checked first, so when both numbers are filled the batch number is
        // ignored.
        if (StringUtils.isNotBlank(serialNumber)) {
            tuple = getBillTupleBySerialNumber(serialNumber);
        } else if (StringUtils.isNotBlank(batchNumber)) {
            tuple = getBillTupleByBatchNumber(batchNumber);
        } else {
            log.info("【8D业务流】查询ERP单据ID为空。filterContext：{}", filterContext);
            return billLinkUpTable;
        }
        // When every probe came back empty, formId is the last form tried (sm_salorder) and ids is
        // empty, which the next check catches.
        String formId = tuple.item1;
        List<Object> ids = tuple.item2;
        if (ids.isEmpty()) {
            log.info("【8D业务流】查询ERP单据ID为空。filterContext：{}", filterContext);
            return billLinkUpTable;
        }
        // Each id must be a Long for the cast to succeed. distinct removes repeats, for example a
        // serial number linked to two entries of the same bill yields that bill id twice from the
        // relation table but only once here.
        Long[] billIds = ids.stream().map(id -> (Long) id).distinct().toArray(Long[]::new);
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(formId, billIds, OperateOption.create());
        doGetBillLinkUpTable(bfRowLinkUpNodes, billLinkUpTable);

        return billLinkUpTable;
    }

    /**
     * Fills billLinkUpTable in place, depth first. It records each node's own row and then
     * descends into its source nodes, so the starting rows and every row reached upstream of them
     * all end up in the map.
     */
    protected void doGetBillLinkUpTable(Collection<BFRowLinkUpNode> bfRowLinkUpNodes, Map<String, Set<Long>> billLinkUpTable) {
        for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
            BFRowId bfRowId = bfRowLinkUpNode.getRowId();
            Long mainTableId = bfRowId.getMainTableId();
            // Resolves the entity number through the main table id of each node, which means one
            // table-definition lookup per node visited.
            TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
            // The set is created on the first sighting of an entity. Because it is a HashSet, a
            // bill reached through several paths is stored only once.
            billLinkUpTable.computeIfAbsent(tableDefine.getEntityNumber(), k -> new HashSet<>(16)).add(bfRowId.getBillId());

            doGetBillLinkUpTable(bfRowLinkUpNode.getSNodes().values(), billLinkUpTable);
        }
    }

    /**
     * Tries the forms in a fixed order and returns the first that has any bill with this batch
     * number. For example, a batch present in both im_mdc_mftmanuinbill and pom_mftorder yields
     * only the im_mdc_mftmanuinbill ids. sm_salorder is returned even when its result is empty.
     */
    private Tuple<String, List<Object>> getBillTupleByBatchNumber(String batchNumber) {
        String formId = "im_mdc_mftmanuinbill";
        QFilter[] filters = {new QFilter("billentry.lotnumber", "=", batchNumber)};
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(formId, filters, null, -1);
        if (!ids.isEmpty()) {
            return new Tuple<>(formId, ids);
        }

        // Each form keeps the batch number in a different place: an entry lotnumber, an entry
        // batchno, a header batchno or a tree-entry batchno, so each probe needs its own field
        // path.
        formId = "sfc_processreviewbill";
        filters = new QFilter[]{new QFilter("entryentity.batchno", "=", batchNumber)};
        ids = QueryServiceHelper.queryPrimaryKeys(formId, filters, null, -1);

        if (!ids.isEmpty()) {
            return new Tuple<>(formId, ids);
        }

        formId = "sfc_processplanbill";
        filters = new QFilter[]{new QFilter("batchno", "=", batchNumber)};
        ids = QueryServiceHelper.queryPrimaryKeys(formId, filters, null, -1);

        if (!ids.isEmpty()) {
            return new Tuple<>(formId, ids);
        }

        formId = "pom_mftorder";
        filters = new QFilter[]{new QFilter("treeentryentity.batchno", "=", batchNumber)};
        ids = QueryServiceHelper.queryPrimaryKeys(formId, filters, null, -1);
        if (!ids.isEmpty()) {
            return new Tuple<>(formId, ids);
        }
        formId = "sm_salorder";
        filters = new QFilter[]{new QFilter("billentry.lotnumber", "=", batchNumber)};
        ids = QueryServiceHelper.queryPrimaryKeys(formId, filters, null, -1);
        return new Tuple<>(formId, ids);
    }

    /**
     * Same probing order as the batch lookup but without sfc_processplanbill. Here the bill ids
     * come from the billid column of the serial-number relation rows rather than from the forms
     * themselves.
     */
    private Tuple<String, List<Object>> getBillTupleBySerialNumber(String serialNumber) {
        String formId = "im_mdc_mftmanuinbill";
        DynamicObjectCollection relations = getBillSnRelation(serialNumber, formId);
        if (!relations.isEmpty()) {
            return new Tuple<>(formId, getBillIds(relations));
        }

        formId = "sfc_processreviewbill";
        relations = getBillSnRelation(serialNumber, formId);
        if (!relations.isEmpty()) {
            return new Tuple<>(formId, getBillIds(relations));
        }

        formId = "pom_mftorder";
        relations = getBillSnRelation(serialNumber, formId);
        if (!relations.isEmpty()) {
            return new Tuple<>(formId, getBillIds(relations));
        }

        formId = "sm_salorder";
        relations = getBillSnRelation(serialNumber, formId);
        return new Tuple<>(formId, getBillIds(relations));
    }

    /**
     * 获取单据id列表
     *
     * @param relations 单据和序列号关系
     * @return 单据id列表
     */
    private List<Object> getBillIds(DynamicObjectCollection relations) {
        // One id per relation row, so the same bill can appear more than once; getBillLinkUpTable
        // removes the repeats.
        return relations.stream().map(relation -> relation.get("billid")).collect(Collectors.toList());
    }

    /**
     * 根据条件获取物料ID
     *
     * @param filterContext 过滤上下文
     * @return 物料ID，未找到时为0
     */
    protected long getMaterialId(FilterContext filterContext) {
        List<QFilter> filters = new ArrayList<>(10);

        if (StringUtils.isNotBlank(filterContext.getMaterialNumber())) {
            filters.add(new QFilter("number", "=", filterContext.getMaterialNumber()));
        }
        if (StringUtils.isNotBlank(filterContext.getMaterialName())) {
            filters.add(new QFilter("name", "=", filterContext.getMaterialName()));
        }
        if (StringUtils.isNotBlank(filterContext.getModel())) {
            filters.add(new QFilter("modelnum", "=", filterContext.getModel()));
        }
        // 只查询当前组织下的物料
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_material", filterContext.getOrgId()));

        DynamicObject materialCache = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id", filters.toArray(new QFilter[0]));
        // The primary key is unboxed to long, so it must be a Long. 0 stands for "not found".
        return materialCache == null ? 0 : (long) materialCache.getPkValue();
    }

    /**
     * Returns null, not an empty collection, when either argument is empty, so callers that may
     * pass empty values must check for null. The selected columns supply billid for getBillIds,
     * and entryid and the quality status for getMftBill.
     */
    protected DynamicObjectCollection getBillSnRelation(String serialNumber, String formId) {
        if (StringUtils.isEmpty(serialNumber) || StringUtils.isEmpty(formId)) {
            return null;
        }

        List<String> listSelectFields = new ArrayList<>(8);

        listSelectFields.add("entryentity.snnumber");
        listSelectFields.add("entryentity.qualitystatus");
        listSelectFields.add("billtype");
        listSelectFields.add("entryid");
        listSelectFields.add("billid");

        String selectFields = String.join(",", listSelectFields);

        // The billtype column of the relation table is matched against the form id passed in,
        // which is what lets one table serve every probed form.
        QFilter filter = new QFilter("billtype", "=", formId);
        filter.and("entryentity.snnumber", "=", serialNumber);

        return QueryServiceHelper.query("mpdm_billsnrelation", selectFields, filter.toArray());
    }

    /**
     * 根据明细id查询已审核的工序评审单
     *
     * @param reviewEntryIds 明细id
     */
    protected DynamicObjectCollection getProcessReviewBillDc(Set<Long> reviewEntryIds) {
        // Returns null for a null or empty set, unlike getMftEntryDCByEntryIds, which returns an
        // empty collection.
        if (CollectionUtils.isEmpty(reviewEntryIds)) {
            return null;
        }
        QFilter filter = new QFilter("entryentity.id", "in", reviewEntryIds);
        filter.and("billstatus", "=", "C");
        return getProcessReviewBillDc(filter.toArray());
    }

    /**
     * 获取工序评审单列表
     *
     * @param filters 过滤条件
     * @return 工序评审单列表
     */
    protected DynamicObjectCollection getProcessReviewBillDc(QFilter[] filters) {
        List<String> listSelectFields = new ArrayList<>(8);

        listSelectFields.add("entryentity.id");
        listSelectFields.add("entryentity.proplanid.workn");
        listSelectFields.add("entryentity.proplanid.id");
        listSelectFields.add("entryentity.proplanentryid.id");
        listSelectFields.add("entryentity.materielid.masterid.number");
        listSelectFields.add("entryentity.proplanentryid.processcode.name");
        listSelectFields.add("entryentity.proplanentryid.processnumber");
        listSelectFields.add("entryentity.proplanentryid.processinstructions");
        listSelectFields.add("creator.name");
        listSelectFields.add("modifytime");
        String selectFields = String.join(",", listSelectFields);
        return QueryServiceHelper.query("sfc_processreviewbill", selectFields, filters);
    }

    /**
     * 根据工单的分录id获取工序计划
     *
     * @param mftEntryId 工单的分录id
     * @return 工序计划
     */
    protected List<PlanEntryModel> getPlanBillListByMftEntryId(long mftEntryId) {
        // An id of 0 is treated as absent and returns an immutable empty list without querying.
        if (mftEntryId == 0) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("workrowid", "=", mftEntryId);
        filter.and("billstatus", "=", "C");
        return getPlanBillList(filter);
    }

    /**
     * 根据工序计划id获取工序计划
     *
     * @param planId 工序计划id
     * @return 工序计划
     */
    protected List<PlanEntryModel> getPlanBillListByPlanId(long planId) {
        if (planId == 0) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("id", "=", planId);
        filter.and("billstatus", "=", "C");
        return getPlanBillList(filter);
    }

    /**
     * 获取工序计划列表
     *
     * @param filter 过滤条件
     * @return 工序计划列表
     */
    private List<PlanEntryModel> getPlanBillList(QFilter filter) {
        // Both callers pass a non-null filter, so this guard never fires.
        if (filter == null) {
            return Collections.emptyList();
        }
        List<String> listSelectFields = new ArrayList<>(8);

        listSelectFields.add("id");
        listSelectFields.add("entryentity.id");
        listSelectFields.add("entryentity.processsequence");
        listSelectFields.add("entryentity.processnumber");
        listSelectFields.add("entryentity.processinstructions");
        listSelectFields.add("workrowid");
        String selectFields = String.join(",", listSelectFields);
        DynamicObjectCollection planBillC = QueryServiceHelper.query("sfc_processplanbill", selectFields, filter.toArray());
        // An empty result is logged at error level and turned into an empty list, so callers never
        // see null.
        if (planBillC == null || planBillC.size() == 0) {
            log.error(String.format("未找到工序计划，filter为：%1$s。", filter));
            return Collections.emptyList();
        }
        // key:processSequence,value:processPlanDC
        Map<Integer, List<DynamicObject>> planMap = new HashMap<>();
        for (DynamicObject plan : planBillC) {
            Integer processSequence = plan.getInt("entryentity.processsequence");
            List<DynamicObject> processPlanDc = planMap.get(processSequence);
            if (processPlanDc == null) {
                processPlanDc = new ArrayList<>(8);
            }
            processPlanDc.add(plan);
            planMap.put(processSequence, processPlanDc);
        }
        List<PlanEntryModel> kAgentPlanEntryModels = new ArrayList<>(planMap.size());
        planMap.forEach((key, value) -> {
            // 根据工序号序号升序排序，获取前序工序，当前工序，后续工序。
            value.sort(Comparator.comparingInt(o -> o.getInt("entryentity.processnumber")));
            for (int i = 0; i < value.size(); i++) {
                DynamicObject plan = value.get(i);
                PlanEntryModel kAgentPlanEntryModel = new PlanEntryModel();
                // The model is added to the result before its fields are set; it is filled through
                // the same reference, so the order makes no difference.
                kAgentPlanEntryModels.add(kAgentPlanEntryModel);
                kAgentPlanEntryModel.setId(plan.getLong("id"));
                kAgentPlanEntryModel.setEntryId(plan.getLong("entryentity.id"));
                kAgentPlanEntryModel.setSequence(plan.getInt("entryentity.processsequence"));
                kAgentPlanEntryModel.setProcessNumber(plan.getInt("entryentity.processnumber"));
                kAgentPlanEntryModel.setProcessName(plan.getString("entryentity.processinstructions"));
                kAgentPlanEntryModel.setWorkRowId(plan.getLong("workrowid"));
                // 有前序工序
                if (i != 0) {
                    DynamicObject prePlan = value.get(i - 1);
                    kAgentPlanEntryModel.setPreviousProcess(prePlan.getString("entryentity.processinstructions"));
                    kAgentPlanEntryModel.setPreviousProcessNo(prePlan.getInt("entryentity.processnumber"));
                }
                // 有后序工序
                if (i != value.size() - 1) {
                    DynamicObject nextPlan = value.get(i + 1);
                    kAgentPlanEntryModel.setNextProcess(nextPlan.getString("entryentity.processinstructions"));
                    kAgentPlanEntryModel.setNextProcessNo(nextPlan.getInt("entryentity.processnumber"));
                }
            }
        });
        return kAgentPlanEntryModels;
    }

    /**
     * 根据序列号查询工单
     *
     * @param serialNumber 序列号
     * @return 工单模型
     */
    protected MftPomModel getMftBill(String serialNumber) {
        // Goes from a serial number to the C-status manufacturing order whose tree entry is linked
        // to it in the relation table. It returns null, with a warning, at each step that finds
        // nothing.
        if (StringUtils.isEmpty(serialNumber)) {
            return null;
        }
        DynamicObjectCollection billSnRelationDc = getBillSnRelation(serialNumber, "pom_mftorder");
        if (CollectionUtils.isEmpty(billSnRelationDc)) {
            log.warn(String.format("getMftBill-未找到序列号为%1$s单据类型为%2$s单据序列号关系表数据。", serialNumber, "pom_mftorder"));
            return null;
        }
        Map<Long, String> qualityStatusMap = new HashMap<>(8);
        for (DynamicObject billSn : billSnRelationDc) {
            long billEntryId = billSn.getLong("entryid");
            // Relation rows with no entry id are skipped, because only entry ids can be used to
            // find the order line.
            if (billEntryId == 0) {
                continue;
            }
            String qualityStatus = billSn.getString("entryentity.qualitystatus");
            // The map keys serve as the distinct entry ids. If two rows share an entry id, the
            // later row's status replaces the earlier one.
            qualityStatusMap.put(billEntryId, qualityStatus);
        }
        Set<Long> billEntryIds = qualityStatusMap.keySet();
        if (billEntryIds.isEmpty()) {
            log.warn(String.format("getMftBill-序列号为%1$s单据类型为%2$s的序列号单据分录id为空。", serialNumber, "pom_mftorder"));
            return null;
        }
        // Only orders with billstatus C are matched, so a serial number on a non-C order ends with
        // a null result.
        QFilter filter = new QFilter("treeentryentity.id", "in", billEntryIds);
        filter.and("billstatus", "=", "C");
        return getMftBill(filter.toArray());
    }

    /**
     * 根据过滤条件查询工单
     *
     * @param filters 过滤条件
     * @return 工单模型
     */
    protected MftPomModel getMftBill(QFilter[] filters) {
        List<String> listSelectFields = new ArrayList<>(8);

        listSelectFields.add("billno");
        listSelectFields.add("id");
        listSelectFields.add("treeentryentity.id");
        listSelectFields.add("treeentryentity.baseqty");
        listSelectFields.add("treeentryentity.qualifiedbsqty");
        listSelectFields.add("treeentryentity.scrapbsqty");
        listSelectFields.add("treeentryentity.stockqty");
        listSelectFields.add("treeentryentity.baseunit.name");
        listSelectFields.add("treeentryentity.tracknumber.number");
        String selectFields = String.join(",", listSelectFields);
        DynamicObjectCollection mftBillDc = QueryServiceHelper.query("pom_mftorder", selectFields, filters);
        if (CollectionUtils.isEmpty(mftBillDc)) {
            log.warn(String.format("getMftBill-单据类型%1$s中不存在。", "pom_mftorder"));
            return null;
        }
        // Only the first row is mapped even when several entries match; any other matching entries
        // are dropped.
        DynamicObject mftBill = mftBillDc.get(0);
        MftPomModel kAgentMftPomModel = new MftPomModel();
        kAgentMftPomModel.setId(mftBill.getLong("id"));
        kAgentMftPomModel.setNumber(mftBill.getString("billno"));
        kAgentMftPomModel.setEntryId(mftBill.getLong("treeentryentity.id"));
        kAgentMftPomModel.setBaseQty(mftBill.getBigDecimal("treeentryentity.baseqty"));
        kAgentMftPomModel.setBaseQuaQty(mftBill.getBigDecimal("treeentryentity.qualifiedbsqty"));
        kAgentMftPomModel.setBaseWastQty(mftBill.getBigDecimal("treeentryentity.scrapbsqty"));
        kAgentMftPomModel.setBaseInQty(mftBill.getBigDecimal("treeentryentity.stockqty"));
        kAgentMftPomModel.setBaseUnit(mftBill.getString("treeentryentity.baseunit.name"));
        kAgentMftPomModel.setTrackNo(mftBill.getString("treeentryentity.tracknumber.number"));
        return kAgentMftPomModel;
    }

    /**
     * 根据跟踪号获取库存余额
     *
     * @param trackNo 跟踪号
     * @return 库存余额模型
     */
    protected List<InventoryModel> getInventoryBalance(String trackNo) {
        // A blank track number returns an immutable empty list without running a query.
        if (StringUtils.isEmpty(trackNo)) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("tracknumber.number", "=", trackNo);
        return getInventoryBalance(filter.toArray());
    }

    /**
     * 根据过滤条件获取库存余额
     *
     * @param filters 过滤条件
     * @return 库存余额模型
     */
    protected List<InventoryModel> getInventoryBalance(QFilter[] filters) {
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("tracknumber.number");
        listSelectFields.add("invstatus.number");
        listSelectFields.add("baseqty");
        listSelectFields.add("baseunit.name");
        listSelectFields.add("warehouse.name");
        listSelectFields.add("material.number");
        listSelectFields.add("material.name");
        String selectFields = String.join(",", listSelectFields);
        DynamicObjectCollection invDc = QueryServiceHelper.query("im_inv_realbalance", selectFields, filters);
        // The query result is sized and iterated directly, with one model per balance row and no
        // adding up of quantities across warehouses or statuses.
        List<InventoryModel> modelList = new ArrayList<>(invDc.size());
        for (DynamicObject inv : invDc) {
            InventoryModel model = new InventoryModel();
            model.setTrackNo(inv.getString("tracknumber.number"));
            model.setInvStatus(inv.getString("invstatus.number"));
            model.setBaseQty(inv.getBigDecimal("baseqty"));
            model.setBaseUnit(inv.getString("baseunit.name"));
            model.setWarehouse(inv.getString("warehouse.name"));
            model.setMaterialNumber(inv.getString("material.number"));
            model.setMaterialName(inv.getString("material.name"));
            modelList.add(model);
        }
        return modelList;
    }

    /**
     * 根据工单的分录id获取单据
     *
     * @param entryIds 工单的分录id
     * @return 单据
     */
    protected DynamicObjectCollection getMftEntryDCByEntryIds(Set<Long> entryIds) {
        // Returns a new empty collection rather than null, so callers can iterate without a null
        // check. Only treeentryentity.id is selected, so the result tells which of the given entry
        // ids belong to C-status orders.
        if (entryIds == null || entryIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.query("pom_mftorder", "treeentryentity.id", filter.toArray());
    }

}
