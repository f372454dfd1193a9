/*
 * Shared query helpers that subclasses use to follow a serial number through the serial relation
 * table into production orders, process plans, process reports and inventory. Each helper runs
 * QueryServiceHelper.query against one form, usually limited to billstatus C, and either returns
 * the raw collection or maps the rows into model objects. getMftBill chains getBillSnRelation to
 * pom_mftorder and then to pom_mftorderreport to total the qualified, scrapped and pushed-down
 * quantities. getPlanBillList groups sfc_manftech rows by parent sequence and links each step to
 * its neighbours. No instance state is kept, so the helpers can be called in any order.
 */
package kd.qmc.pqt.core.agent.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.kagent.InventoryModel;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;

public class KAgentDynamicQueryServiceImpl {

    private static final Log log = LogFactory.getLog(KAgentDynamicQueryServiceImpl.class);

    /**
     * Returns null, not an empty collection, when either argument is blank, so callers must check
     * for null. Otherwise it returns the relation rows whose billtype equals formId and whose
     * entry carries the serial number.
     */
    protected DynamicObjectCollection getBillSnRelation(String serialNumber, String formId) {
        if (StringUtils.isEmpty(serialNumber) || StringUtils.isEmpty(formId)) {
            return null;
        }
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("entryentity.snnumber");// 序列号单据分录
        listSelectFields.add("entryentity.inspecttype");// 质检单据状态
        listSelectFields.add("billtype");// 单据类型
        listSelectFields.add("entryid");// 单据分录ID
        listSelectFields.add("billid");// 单据ID
        String selectFields = String.join(",", listSelectFields);
        QFilter filter = new QFilter("billtype", "=", formId);
        filter.and("entryentity.snnumber", "=", serialNumber);
        return QueryServiceHelper.query("sbs_billsnrelation_mmc", selectFields, filter.toArray());
    }

    /**
     * Returns null for a null or empty id set. Otherwise it queries approved sfc_processreportbill
     * entries whose sumentry.id is in the set.
     */
    protected DynamicObjectCollection getProcessReviewBillDc(Set<Long> reviewEntryIds) {
        if (CollectionUtils.isEmpty(reviewEntryIds)) {
            return null;
        }
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("sumentry.id"); // 工序报工单分录ID
        listSelectFields.add("sumentry.manufacturenun"); // 工单分录跟踪行标识
        listSelectFields.add("sumentry.oprentry.id"); // 工序计划分录ID
        listSelectFields.add("sumentry.materielmasterid.number"); // 物料编码
        listSelectFields.add("sumentry.opra.name"); // 工序名称
        listSelectFields.add("sumentry.oprno"); // 工序号
        listSelectFields.add("sumentry.description"); // 工序描述
        listSelectFields.add("creator.name"); // 创建人
        listSelectFields.add("modifytime"); // 修改时间
        String selectFields = String.join(",", listSelectFields);
        QFilter filter = new QFilter("sumentry.id", "in", reviewEntryIds);
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.query("sfc_processreportbill", selectFields, filter.toArray());
    }

    /**
     * A zero id is treated as absent and gives an empty list without running a query.
     */
    protected List<PlanEntryModel> getPlanBillListByMftEntryId(long mftEntryId) {
        if (mftEntryId == 0) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("mftentryseq.id", "=", mftEntryId);
        filter.and("billstatus", "=", "C");
        return getPlanBillList(filter);
    }

    /**
     * Like the entry-id variant, but it selects the plan by its header id; zero again means no
     * query.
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
     * Loads the process plan rows and turns them into ordered chains of steps. An empty result is
     * logged as an error and gives an empty list, never null.
     */
    private List<PlanEntryModel> getPlanBillList(QFilter filter) {
        if (filter == null) {
            return Collections.emptyList();
        }
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("id");
        listSelectFields.add("oprentryentity.id");// 工艺路线版本分录ID
        listSelectFields.add("oprentryentity.oprparent");// 工序父层级
        listSelectFields.add("oprentryentity.oprno");// 工序号
        listSelectFields.add("oprentryentity.oproperation.name");// 工序名
        listSelectFields.add("mftentryseq.id");// 工单分录跟踪行标识
        String selectFields = String.join(",", listSelectFields);
        DynamicObjectCollection planBillC = QueryServiceHelper.query("sfc_manftech", selectFields, filter.toArray());
        if (planBillC == null || planBillC.isEmpty()) {
            log.error(String.format("未找到工序计划，filter为：%1$s。", filter));
            return Collections.emptyList();
        }
        // Rows with the same oprparent value form one chain of steps, grouped by that value.
        Map<Integer, List<DynamicObject>> planMap = new HashMap<>();
        for (DynamicObject plan : planBillC) {
            Integer processSequence = plan.getInt("oprentryentity.oprparent");// 工序序列号
            List<DynamicObject> processPlanDc = planMap.get(processSequence);
            // A list is created the first time a sequence is seen. Putting it back on every row is
            // harmless, because it is the same list.
            if (processPlanDc == null) {
                processPlanDc = new ArrayList<>(8);
            }
            processPlanDc.add(plan);
            planMap.put(processSequence, processPlanDc);
        }
        List<PlanEntryModel> kAgentPlanEntryModels = new ArrayList<>(planMap.size());
        // HashMap iteration means the chains come out in no fixed order relative to each other.
        // Only the steps within a chain are ordered.
        for (Map.Entry<Integer, List<DynamicObject>> stringDynamicObjectEntry : planMap.entrySet()) {
            List<DynamicObject> processPlanDc = stringDynamicObjectEntry.getValue();
            // Sorts the steps ascending by process number. For example, oprno values 30, 10 and 20
            // become 10, 20, 30, so step 20 gets 10 as its previous step and 30 as its next.
            processPlanDc.sort(Comparator.comparingInt(o -> o.getInt("oprentryentity.oprno")));
            for (int i = 0; i < processPlanDc.size(); i++) {
                DynamicObject plan = processPlanDc.get(i);
                PlanEntryModel kAgentPlanEntryModel = new PlanEntryModel();
                kAgentPlanEntryModels.add(kAgentPlanEntryModel);
                kAgentPlanEntryModel.setId(plan.getLong("id"));
                kAgentPlanEntryModel.setEntryId(plan.getLong("oprentryentity.id"));
                kAgentPlanEntryModel.setSequence(plan.getInt("oprentryentity.oprparent"));
                kAgentPlanEntryModel.setProcessNumber(plan.getInt("oprentryentity.oprno"));
                kAgentPlanEntryModel.setProcessName(plan.getString("oprentryentity.oproperation.name"));
                kAgentPlanEntryModel.setWorkRowId(plan.getLong("mftentryseq.id"));
                // The first step has no previous neighbour and the last has no next one. A chain
                // with a single step gets neither, and those fields stay at their model defaults.
                if (i != 0) {
                    DynamicObject prePlan = processPlanDc.get(i - 1);
                    kAgentPlanEntryModel.setPreviousProcess(prePlan.getString("oprentryentity.oproperation.name"));
                    kAgentPlanEntryModel.setPreviousProcessNo(prePlan.getInt("oprentryentity.oprno"));
                }
                if (i != (processPlanDc.size() - 1)) {
                    DynamicObject nextPlan = processPlanDc.get(i + 1);
                    kAgentPlanEntryModel.setNextProcess(nextPlan.getString("oprentryentity.oproperation.name"));
                    kAgentPlanEntryModel.setNextProcessNo(nextPlan.getInt("oprentryentity.oprno"));
                }
            }
        }
        return kAgentPlanEntryModels;
    }

    /**
     * Resolves a serial number to one approved production order entry and attaches report
     * quantities. It returns null on a blank serial number, missing relation rows, all-zero entry
     * ids or no approved order.
     */
    protected MftPomModel getMftBill(String serialNumber) {
        if (StringUtils.isEmpty(serialNumber)) {
            return null;
        }
        // The relation rows are looked up with the production order form as their bill type.
        DynamicObjectCollection billSnRelationDc = getBillSnRelation(serialNumber, "pom_mftorder");
        if (CollectionUtils.isEmpty(billSnRelationDc)) {
            log.warn(String.format("未找到序列号为%1$s单据类型为%2$s单据序列号关系表数据。", serialNumber, "pom_mftorder"));
            return null;
        }
        // Keying by entry id collapses duplicate relation rows for the same entry; a later row
        // overwrites the stored status.
        Map<Long, String> qualityStatusMap = new HashMap<>(8);
        for (DynamicObject billSn : billSnRelationDc) {
            long billEntryId = billSn.getLong("entryid");
            // A zero entry id marks a relation row with no linked entry, so it is skipped rather
            // than sent into the in-filter.
            if (billEntryId == 0) {
                continue;
            }
            String qualityStatus = billSn.getString("entryentity.inspecttype");// 质检单据状态
            qualityStatusMap.put(billEntryId, qualityStatus);
        }
        Set<Long> billEntryIds = qualityStatusMap.keySet();
        // The map can be empty here if every relation row had a zero entry id.
        if (billEntryIds.size() == 0) {
            log.warn(String.format("序列号为%1$s单据类型为%2$s的序列号单据分录id为空。", serialNumber, "pom_mftorder"));
            return null;
        }
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("billno");// 单据编码
        listSelectFields.add("id");// 单据ID
        listSelectFields.add("treeentryentity.id");// 生产工单分录（树形）_分录ID
        listSelectFields.add("treeentryentity.baseqty");// 工单分录_基本计量数量
        listSelectFields.add("treeentryentity.baseunit.name");// 工单分录_基本单位
        listSelectFields.add("treeentryentity.tracknumber.number");// 工单分录_跟踪号
        String selectFields = String.join(",", listSelectFields);
        QFilter filter = new QFilter("treeentryentity.id", "in", billEntryIds);
        filter.and("billstatus", "=", "C");
        DynamicObjectCollection mftBillDc = QueryServiceHelper.query("pom_mftorder", selectFields, filter.toArray());
        if (CollectionUtils.isEmpty(mftBillDc)) {
            log.warn(String.format("序列号为%1$s关联的单据分录id在单据类型%2$s中不存在。", serialNumber, "pom_mftorder"));
            return null;
        }
        // Only the first matching row is used when several entry ids map to approved orders.
        DynamicObject mftBill = mftBillDc.get(0);
        MftPomModel kAgentMftPomModel = new MftPomModel();
        kAgentMftPomModel.setId(mftBill.getLong("id"));
        kAgentMftPomModel.setNumber(mftBill.getString("billno"));
        kAgentMftPomModel.setEntryId(mftBill.getLong("treeentryentity.id"));
        kAgentMftPomModel.setBaseQty(mftBill.getBigDecimal("treeentryentity.baseqty"));
        kAgentMftPomModel.setBaseUnit(mftBill.getString("treeentryentity.baseunit.name"));
        kAgentMftPomModel.setTrackNo(mftBill.getString("treeentryentity.tracknumber.number"));
        // 合格数量 报废数量 入库数量
        listSelectFields = new ArrayList<>(5);
        listSelectFields.add("sumentry.qualifybsqty");
        listSelectFields.add("sumentry.scrappedbsqty");
        listSelectFields.add("sumentry.pushdownwareqty");
        selectFields = String.join(",", listSelectFields);
        // Reports are matched on the chosen entry id, so the totals cover that one entry only.
        QFilter reportFilter = new QFilter("sumentry.manufactureentryid.id", "=", mftBill.getLong("treeentryentity.id"));
        reportFilter.and("billstatus", "=", "C");
        DynamicObjectCollection reportEntryies = QueryServiceHelper.query("pom_mftorderreport", selectFields, reportFilter.toArray());
        // Each total starts from zero, so an entry with no approved reports gets zero for the
        // qualified, scrapped and pushed-down quantities.
        BigDecimal quaQty = reportEntryies.stream().map(m -> m.getBigDecimal("sumentry.qualifybsqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal wastQty = reportEntryies.stream().map(m -> m.getBigDecimal("sumentry.scrappedbsqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal inQty = reportEntryies.stream().map(m -> m.getBigDecimal("sumentry.pushdownwareqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        kAgentMftPomModel.setBaseQuaQty(quaQty);
        kAgentMftPomModel.setBaseWastQty(wastQty);
        kAgentMftPomModel.setBaseInQty(inQty);
        return kAgentMftPomModel;
    }

    /**
     * Returns one model per real-time balance row for the tracking number. Rows are not aggregated
     * and no bill status filter applies. A blank tracking number gives an empty list.
     */
    protected List<InventoryModel> getInventoryBalance(String trackNo) {
        if (StringUtils.isEmpty(trackNo)) {
            return Collections.emptyList();
        }
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("tracknumber.number");
        listSelectFields.add("invstatus.number");
        listSelectFields.add("baseqty");
        listSelectFields.add("baseunit.name");
        listSelectFields.add("warehouse.name");
        listSelectFields.add("material.number");
        listSelectFields.add("material.name");
        String selectFields = String.join(",", listSelectFields);
        QFilter filter = new QFilter("tracknumber.number", "=", trackNo);
        DynamicObjectCollection invDc = QueryServiceHelper.query("im_inv_realbalance", selectFields, filter.toArray());
        // The list is sized to the row count, because every row maps to exactly one model.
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
     * Unlike getProcessReviewBillDc, this returns an empty collection rather than null for missing
     * ids. It selects only the entry id, so the result shows which of the given ids belong to
     * approved orders.
     */
    protected DynamicObjectCollection getMftEntryDCByEntryIds(Set<Long> entryIds) {
        if (entryIds == null || entryIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.query("pom_mftorder", "treeentryentity.id", filter.toArray());
    }


}
