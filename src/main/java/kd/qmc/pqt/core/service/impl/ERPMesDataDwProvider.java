/*
 * Assembles MES records for a serial number from the data warehouse and annotates them with the
 * previous process step. The quality status of the first process review bill for the serial is
 * stamped onto every MES row, along with the serial number, before the rows become MESDataModel
 * objects. The first MES row's plan id and plan entry id then select the process plan and the
 * current step. The name of the step just before it in the same process sequence, ordered by
 * process number, is written into every model.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MESDataModel;
import kd.qmc.pqt.core.service.api.IMesDataProvider;
import kd.qmc.pqt.core.syncutils.KAgentCommonUtils;

public class ERPMesDataDwProvider extends GeneralERPDataDwProvider implements IMesDataProvider<MESDataModel> {
    private static final Log log = LogFactory.getLog(ERPMesDataDwProvider.class);
    @Override
    public Collection<MESDataModel> queryData(FilterContext filterContext) {
        // 查询工序流程卡数据
        String serialNumber = filterContext.getSerialNumber();
        // Stays empty when the serial number is blank or no review bill is found, and every MES
        // row then gets an empty check result.
        String qualityStatus = "";
        if (StringUtils.isNotBlank(serialNumber)) {
            JSONArray reviewSnJsonArray = getBillSnJsonArray(serialNumber, "sfc_processreviewbill");
            if (!reviewSnJsonArray.isEmpty()) {
                JSONObject reviewSn = reviewSnJsonArray.getJSONObject(0);
                qualityStatus = reviewSn.getString("qualitystatus");
            }
        }
        // 查询MES数据
        JSONArray mesDatas = fetchData(filterContext, "t_dw_ai_mes");
        if (mesDatas.isEmpty()) {
            log.info("[IMesDataProvider-DC] mesDatas is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }
        for (int i = 0; i < mesDatas.size(); i++) {
            JSONObject mesData = mesDatas.getJSONObject(i);
            // These keys are written onto the fetched rows before boxing because boxMESDataModel
            // reads resultcheck and serialnumber from each row.
            mesData.put("resultcheck", qualityStatus);
            mesData.put("serialnumber", serialNumber);
        }
        List<MESDataModel> result = new ArrayList<>(10);
        // 组装MES数据模型
        boxMESDataModel(result, mesDatas);

        // 根据联查到的数据 -> planid / planentryid 去查询工序计划单的数据
        JSONObject review = mesDatas.getJSONObject(0);
        Object planId = review.get("planid");
        Object planEntryId = review.get("planentryid");
        if (Objects.isNull(planId) || Objects.isNull(planEntryId)) {
            return result;
        }
        // 查询工序计划单
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "id");
        filter.put("compareType", "EQUAL");
        filter.put("value", planId);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray processPlans = fetchData("t_dw_processplan", filters);
        if (processPlans.isEmpty()) {
            log.info("[IMesDataProvider-DC] processPlans is empty. filterContext: {}, planId: {}", filterContext, planId);
            return result;
        }
        // 根据 planentryid 找到当前工序的 processsequence 与 processnumber；
        // 若它不是同一工序序列中编号最小的，则取其前一道工序的名称作为上道工序
        Integer processSeq = null;
        Integer processNumber = null;
        String previousProcessName = "";
        // There is no break, so if several entries match planEntryId, the last one's sequence and
        // number are kept.
        for (int i = 0; i < processPlans.size(); i++) {
            JSONObject plan = processPlans.getJSONObject(i);
            Object entryId = plan.get("entryentity_id");
            if (KAgentCommonUtils.isEqualsObjectByString(entryId, planEntryId)) {
                processSeq = plan.getInteger("processsequence");
                processNumber = plan.getInteger("processnumber");
            }
        }
        if (processSeq == null || processNumber == null) {
            return result;
        }
        // 找出当前所有在同一工序上面的数据
        List<JSONObject> processPlanList = new ArrayList<>(processPlans.size());
        for (int i = 0; i < processPlans.size(); i++) {
            JSONObject plan = processPlans.getJSONObject(i);
            Integer tempSeq = plan.getInteger("processsequence");
            if (KAgentCommonUtils.isEqualsObjectByString(processSeq, tempSeq)) {
                processPlanList.add(plan);
            }
        }
        // 按照processnumber进行排序
        processPlanList.sort(Comparator.comparing(p -> p.getInteger("processnumber")));
        // 判断第一条数据
        Integer firstNumber = processPlanList.get(0).getInteger("processnumber");
        // 不等于第一条数据 => 从后往前找
        if (!KAgentCommonUtils.isEqualsObjectByString(processNumber, firstNumber)) {
            // Scanning from the end down to index 1 keeps i - 1 valid. With current number 30
            // among 10, 20, 30, it matches at index 2 and takes the name of the entry numbered 20.
            for (int i = processPlanList.size() - 1; i > 0; i--) {
                JSONObject plan = processPlanList.get(i);
                Integer tempNumber = plan.getInteger("processnumber");
                if (KAgentCommonUtils.isEqualsObjectByString(processNumber, tempNumber)) {
                    // 找到对应的processnumber了
                    JSONObject prePlan = processPlanList.get(i - 1);
                    previousProcessName = prePlan.getString("processname");
                    break;
                }
            }
        }
        // Every model gets the same previous process, derived from the first MES row's plan.
        for (MESDataModel mesDataModel : result) {
            mesDataModel.setPreviousProcess(previousProcessName);
        }
        return result;
    }
    /**
     * Appends one model per JSON row, in array order, into the caller's collection; each element
     * must be a JSONObject.
     */
    private void boxMESDataModel(Collection<MESDataModel> result, JSONArray boxJsonArray) {
        boxJsonArray.forEach(reviewJson -> {
            JSONObject review = (JSONObject) reviewJson;
            MESDataModel mesDataModel = new MESDataModel();
            result.add(mesDataModel);
            mesDataModel.setMftOrder(review.getString("mftorder"));
            mesDataModel.setMaterial(review.getString("material"));
            mesDataModel.setSerialNumber(review.getString("serialnumber"));
            mesDataModel.setProcess(review.getString("process"));
            mesDataModel.setResultCheck(review.getString("resultcheck"));
            mesDataModel.setOperator(review.getString("operatorname"));
            mesDataModel.setOperatorDate(review.getString("operatordate"));
        });
    }
}
