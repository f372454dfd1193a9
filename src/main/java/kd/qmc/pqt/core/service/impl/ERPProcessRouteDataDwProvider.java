/*
 * Builds a process route from warehouse tables through the inherited fetchData calls. It first
 * fetches production orders matching the filter context from t_dw_pom_mftorder and takes the first
 * order's tree entry id. It then fetches t_dw_processplan rows whose workrowid equals that id.
 * Those rows are reshaped by the inherited boxPlanArray and mapped one by one into PlanEntryModel.
 * Either empty fetch returns an immutable empty list, so callers must not add to it.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IProcessRouteDataProvider;
import kd.qmc.pqt.core.syncutils.KAgentCommonUtils;
import kd.qmc.pqt.core.util.ConvertUtils;

public class ERPProcessRouteDataDwProvider extends GeneralERPDataDwProvider implements IProcessRouteDataProvider<PlanEntryModel> {
    private static final Log log = LogFactory.getLog(ERPProcessRouteDataDwProvider.class);

    @Override
    public Collection<PlanEntryModel> queryData(FilterContext filterContext) {
        // 生产订单
        JSONArray productionOrders = fetchData(filterContext, "t_dw_pom_mftorder");
        // With no production order there is no entry id to look up plans by, so the method stops
        // here.
        if (productionOrders.isEmpty()) {
            log.info("[IProcessRouteDataProvider-DC] productionOrders is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }

        // 生产订单明细
        JSONObject productionOrder = productionOrders.getJSONObject(0);
        String productionOrderEntryId = productionOrder.getString("treeentryentity_id");
        // The filter is an array of condition objects, each with a field, compare type, value,
        // bracket counts and a logic operator. Here it holds a single EQUAL condition on workrowid
        // with no brackets.
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "workrowid");
        filter.put("compareType", "EQUAL");
        filter.put("value", productionOrderEntryId);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray processPlans = fetchData("t_dw_processplan", filters);
        if (processPlans.isEmpty()) {
            log.info("[IProcessRouteDataProvider-DC] processPlans is empty. filterContext: {}, " +
                            "productionOrderEntryId: {}",
                    filterContext, productionOrderEntryId);
            return Collections.emptyList();
        }

        // 工序信息
        List<PlanEntryModel> result = new ArrayList<>(10);
        // The mapper reads the array that boxPlanArray produces, not the raw plan rows.
        boxPlanEntryModel(result, boxPlanArray(processPlans));

        return result;
    }

    /**
     * Appends one model per element in array order and casts each element to JSONObject. Ids go
     * through KAgentCommonUtils.parseLong. Integer fields come from getInteger and are null when
     * the key is absent. The model is added before its fields are set, which is harmless because
     * the list holds the same reference.
     */
    private void boxPlanEntryModel(Collection<PlanEntryModel> result, JSONArray boxJsonArray) {
        boxJsonArray.forEach(planItem -> {
            JSONObject planJson = (JSONObject) planItem;

            PlanEntryModel planEntryModel = new PlanEntryModel();
            result.add(planEntryModel);
            planEntryModel.setId(KAgentCommonUtils.parseLong(planJson.get("id")));
            planEntryModel.setEntryId(KAgentCommonUtils.parseLong(planJson.get("entryentity_id")));
            planEntryModel.setSequence(planJson.getInteger("processsequence"));
            planEntryModel.setProcessNumber(planJson.getInteger("processnumber"));
            planEntryModel.setProcessName(planJson.getString("processname"));
            planEntryModel.setWorkRowId(KAgentCommonUtils.parseLong(planJson.get("workrowid")));
            planEntryModel.setPreviousProcess(planJson.getString("previousprocess"));
            planEntryModel.setPreviousProcessNo(ConvertUtils.toInteger(planJson.get("previousprocess_number")));
            planEntryModel.setNextProcess(planJson.getString("nextprocess"));
            planEntryModel.setNextProcessNo(ConvertUtils.toInteger(planJson.getInteger("nextprocess_number")));
        });
    }

}
