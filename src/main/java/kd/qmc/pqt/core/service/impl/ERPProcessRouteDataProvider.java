/*
 * Returns the process steps for a material in one of two ways. In lightweight mode it reads the
 * main, audited process route for the material that is visible to the context's org. The route is
 * sorted by process sequence, and each step is linked to its neighbours by position. Otherwise it
 * finds production orders linked to the serial number and keeps the audited ones for the material.
 * It then loads the plan entries of the first matching order entry. Every "nothing found" case
 * returns null, not an empty collection.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IProcessRouteDataProvider;

public class ERPProcessRouteDataProvider extends KAgentDynamicQueryServiceImpl implements IProcessRouteDataProvider<PlanEntryModel> {
    private static final Log log = LogFactory.getLog(ERPProcessRouteDataProvider.class);

    @Override
    public Collection<PlanEntryModel> queryData(FilterContext filterContext) {
        // The material id filters both the route query and the production order query.
        long materialId = getMaterialId(filterContext);
        if (filterContext.isLightweight()) {
            // The aliases make the row keys entryid, processsequence and so on, which are the
            // names getPlanEntryModels reads.
            String selectFields = "id, " +
                    "processentryentity.id entryid, " +
                    "processentryentity.processsequence processsequence, " +
                    "processentryentity.processnumber processnumber, " +
                    "processentryentity.processinstructions processinstructions";
            // Conditions: the main route only (ismain = 1), the material, status C, and the
            // base-data visibility filter for the context's org.
            QFilter[] filters = new QFilter[]{
                    new QFilter("ismain", "=", "1"),
                    new QFilter("materielfield", "=", materialId),
                    new QFilter("status", "=", "C"),
                    BaseDataServiceHelper.getBaseDataFilter("mpdm_sfcprocessroute", filterContext.getOrgId())
            };
            // Sorting by process sequence matters because getPlanEntryModels derives previous and
            // next steps from list position.
            DynamicObjectCollection processRouteEntryEntities = QueryServiceHelper.query(
                    "mpdm_sfcprocessroute",
                    selectFields,
                    filters,
                    "processentryentity.processsequence");
            // Callers get null, not an empty list, when the material has no such route.
            if (processRouteEntryEntities.isEmpty())
                return null;
            return getPlanEntryModels(processRouteEntryEntities);
        }

        //当前序列号
        String serialNumber = filterContext.getSerialNumber();
        // 集联表的所有单据id
        Map<String, Set<Long>> billLinkUpTable = getBillLinkUpTable(filterContext);

        //生产订单
        Set<Long> mftOrderIds = billLinkUpTable.get("pom_mftorder");
        // No production order is linked to the serial number, so a warning is logged and null is
        // returned.
        if (CollectionUtils.isEmpty(mftOrderIds)) {
            log.warn(String.format("\u672a\u627e\u5230\u5e8f\u5217\u53f7\u4e3a%1$s\u5355\u636e\u7c7b\u578b\u4e3a%2$s\u5355\u636e\u5e8f\u5217\u53f7\u5173\u7cfb\u8868\u6570\u636e\u3002", serialNumber, "pom_mftorder"));
            return null;
        }

        //生产订单单据头和分录
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", mftOrderIds),
                new QFilter("billstatus", "=", "C"),
                new QFilter("treeentryentity.materielmasterid", "=", materialId)
        };
        // Only the tree entry id is selected, so each row stands for one matching order entry.
        DynamicObjectCollection mftOrders = QueryServiceHelper.query("pom_mftorder",
                "treeentryentity.id",
                filters);
        if (CollectionUtils.isEmpty(mftOrders)) {
            log.warn(String.format("\u5e8f\u5217\u53f7\u4e3a%1$s\u5173\u8054\u7684\u5355\u636e\u5206\u5f55id\u5728\u5355\u636e\u7c7b\u578b%2$s\u4e2d\u4e0d\u5b58\u5728\u3002", serialNumber, "pom_mftorder"));
            return null;
        }

        //取第一条生产订单分录id
        long billEntryId = mftOrders.get(0).getLong("treeentryentity.id");
        List<PlanEntryModel> planEntryModels = getPlanBillListByMftEntryId(billEntryId);
        // An empty plan list is turned into null as well.
        if (CollectionUtils.isEmpty(planEntryModels))
            return null;
        return planEntryModels;
    }

    /**
     * Maps sorted route rows to models and fills neighbours by index. Example: process numbers 10,
     * 20 and 30 give the middle step previous 10 and next 30, the first step no previous and the
     * last no next. A single row has maxIndex 0, so neither neighbour is set.
     */
    private List<PlanEntryModel> getPlanEntryModels(DynamicObjectCollection processRouteEntryEntities) {
        List<PlanEntryModel> planEntryModels = new ArrayList<>(10);
        int maxIndex = processRouteEntryEntities.size() - 1;
        for (int i = 0; i <= maxIndex; i++) {
            DynamicObject processRouteEntry = processRouteEntryEntities.get(i);
            PlanEntryModel planEntryModel = new PlanEntryModel();
            planEntryModel.setId(processRouteEntry.getLong("id"));
            planEntryModel.setEntryId(processRouteEntry.getLong("entryid"));
            planEntryModel.setSequence(processRouteEntry.getInt("processsequence"));
            planEntryModel.setProcessNumber(processRouteEntry.getInt("processnumber"));
            planEntryModel.setProcessName(processRouteEntry.getString("processinstructions"));

            // The first step has no predecessor, so its previous fields stay unset.
            if (i != 0) {
                DynamicObject prevProcessRouteEntry = processRouteEntryEntities.get(i - 1);
                planEntryModel.setPreviousProcessNo(prevProcessRouteEntry.getInt("processnumber"));
                planEntryModel.setPreviousProcess(prevProcessRouteEntry.getString("processinstructions"));
            }
            // The last step has no successor, so its next fields stay unset.
            if (i != maxIndex) {
                DynamicObject nextProcessRouteEntry = processRouteEntryEntities.get(i + 1);
                planEntryModel.setNextProcessNo(nextProcessRouteEntry.getInt("processnumber"));
                planEntryModel.setNextProcess(nextProcessRouteEntry.getString("processinstructions"));
            }
            planEntryModels.add(planEntryModel);
        }
        return planEntryModels;
    }


}
