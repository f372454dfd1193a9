/*
 * Builds a process route for one production order. The order is found by serial number, or by
 * batch number when there is no serial number. Its treeentryentityid then selects process plan
 * rows, which are grouped by process sequence. Within each group, rows are ordered by process
 * number and every model is linked to its neighbouring processes. Any missing step logs the filter
 * context and returns an immutable empty list.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IProcessRouteDataProvider;

public class CustomProcessRouteDataERPProvider extends CustomBaseERPProvider implements IProcessRouteDataProvider<PlanEntryModel> {

    private static final Log log = LogFactory.getLog(CustomProcessRouteDataERPProvider.class);

    @Override
    public Collection<PlanEntryModel> queryData(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();

        DynamicObjectCollection productionOrders;

        // The serial number takes priority when both values are given. isNotBlank treats a
        // whitespace-only serial number as absent, so the code falls back to the batch number.
        if (StringUtils.isNotBlank(serialNumber)) {
            productionOrders = getMftOrderBySerialNumber(serialNumber);
        } else if (StringUtils.isNotBlank(batchNumber)) {
            productionOrders = getMftOrderByBatchNo(batchNumber);
        } else {
            log.info("[CustomProcessRouteDataERPProvider] serialNumber and batchNumber are empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }

        if (CollectionUtils.isEmpty(productionOrders)) {
            log.info("[CustomProcessRouteDataERPProvider] productionOrders is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }

        // 仅取第一条生产工单
        DynamicObject productionOrder = productionOrders.get(0);
        // The order's treeentryentityid is used as the workrowid for the process plan query.
        String workRowId = productionOrder.getString("treeentryentityid");
        if (StringUtils.isEmpty(workRowId)) {
            log.info("[CustomProcessRouteDataERPProvider] workRowId is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }
        DynamicObjectCollection processPlans = getProcessPlanByWorkRowId(workRowId);
        if (CollectionUtils.isEmpty(processPlans)) {
            log.info("[CustomProcessRouteDataERPProvider] processPlans is empty. filterContext: {}, workRowId: {}", filterContext, workRowId);
            return Collections.emptyList();
        }

        return buildPlanEntryModels(processPlans);
    }

    /**
     * 构建工序计划数据
     *
     * @param processPlans 工序计划数据
     * @return 工序计划实体
     */
    private List<PlanEntryModel> buildPlanEntryModels(DynamicObjectCollection processPlans) {
        // Rows are grouped by processsequence, and rows whose sequence reads as null are skipped.
        Map<Integer, List<DynamicObject>> planMap = new HashMap<>();
        for (DynamicObject plan : processPlans) {
            Integer processSequence = plan.getInt("processsequence");
            if (processSequence == null) {
                continue;
            }
            planMap.computeIfAbsent(processSequence, k -> new ArrayList<>()).add(plan);
        }
        List<PlanEntryModel> result = new ArrayList<>(processPlans.size());
        // HashMap iteration order is not guaranteed to follow processsequence. The groups can
        // therefore appear in any order in the result, even though the query sorted its rows.
        planMap.forEach((key, value) -> {
            // For example, a group with process numbers 30, 10 and 20 is sorted to 10, 20, 30. Row
            // 20 then gets previous 10 and next 30, the first row has no previous and the last has
            // no next. Neighbours never cross into another sequence group.
            value.sort(Comparator.comparingInt(o -> o.getInt("processnumber")));
            for (int i = 0; i < value.size(); i++) {
                DynamicObject plan = value.get(i);
                PlanEntryModel model = new PlanEntryModel();
                // The model is added to the result before its fields are set. This works because
                // the list holds the same reference that is filled in below.
                result.add(model);
                model.setId(plan.getLong("workid"));
                model.setEntryId(plan.getLong("entryentityid"));
                model.setSequence(plan.getInt("processsequence"));
                model.setProcessNumber(plan.getInt("processnumber"));
                model.setProcessName(plan.getString("processname"));
                model.setWorkRowId(plan.getLong("workrowid"));

                if (i > 0) {
                    DynamicObject prePlan = value.get(i - 1);
                    model.setPreviousProcess(prePlan.getString("processname"));
                    model.setPreviousProcessNo(prePlan.getInt("processnumber"));
                }

                if (i < value.size() - 1) {
                    DynamicObject nextPlan = value.get(i + 1);
                    model.setNextProcess(nextPlan.getString("processname"));
                    model.setNextProcessNo(nextPlan.getInt("processnumber"));
                }
            }
        });
        return result;
    }
}
