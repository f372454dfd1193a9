/*
 * Answers quality-tracing questions about a product serial number by reading tables in a remote
 * data space through KAgentAPISyncUtils and returning JSON text. Most public queries first look up
 * the serial number in t_dw_sbs_billsnrelation to get a bill entry id. They then use that id, or
 * fields of the rows it finds, to filter further tables such as manufacturing orders, process
 * plans, inventory and sales orders. Every table read is two calls: queryFieldsList fetches the
 * column names from table metadata, and queryDataJsonArray sends those columns with a list of
 * filter objects and turns the positional reply into one JSON object per row. Both calls take the
 * data-space name from the sync configuration for app id K_AGENT. A missing configuration or an
 * empty result makes the public methods fall back to an empty string, zero counts or the rows
 * gathered so far.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.kagent.KAgentAPISyncModel;
import kd.qmc.pqt.core.service.api.IKAgentModelQueryService;
import kd.qmc.pqt.core.syncutils.KAgentAPISyncUtils;
import kd.qmc.pqt.core.syncutils.KAgentCommonUtils;
import kd.qmc.pqt.core.util.Singleton;

/**
 * Holds no mutable fields besides the logger, so the instance from getInstance can serve all
 * callers; every method rebuilds its filters and re-reads table metadata on each call.
 */
public class KAgentModelQueryServiceImpl implements IKAgentModelQueryService {

    private static final Log log = LogFactory.getLog(KAgentModelQueryServiceImpl.class);

    /**
     * Returns the instance that Singleton keeps for this class rather than creating one per call.
     */
    public static IKAgentModelQueryService getInstance() {
        return Singleton.getInstance(KAgentModelQueryServiceImpl.class);
    }

    /**
     * 根据应用标识 获取同步配置信息
     */
    public KAgentAPISyncModel getKAgentAPISyncModel(String appId) {
        // Both queryFieldsList and queryDataJsonArray call this with K_AGENT, so one remote table
        // read looks the configuration up twice; a null result stops that read.
        return KAgentAPISyncModelServiceImpl.getInstance().getKAgentAPISyncModel(appId);
    }

    @Override
    public String queryMesData(String serialNumber) {
        // Traces a serial number to its process-review bill entry and returns the matching MES
        // rows stamped with the review's quality status. When the plan can be resolved, it also
        // adds the name and number of the process before the current one in the same sequence. Any
        // failure before the MES rows are found returns an empty string; failures after that
        // return the rows without the previous-process fields.
        String empty = StringUtils.getEmpty();
        JSONArray reviewSnJsonArray = this.getBillSnJsonArray(serialNumber, "sfc_processreviewbill");
        if (reviewSnJsonArray == null || reviewSnJsonArray.size() == 0) {
            return empty;
        }
        // Only the first relation row is used, so if several review bills share the serial number,
        // the order of the remote reply decides which one wins.
        JSONObject reviewSn = reviewSnJsonArray.getJSONObject(0);
        Object reviewEntryId = reviewSn.get("entryid");
        String snBillEntryId = Objects.isNull(reviewEntryId) ? StringUtils.getEmpty() : String.valueOf(reviewEntryId);
        if (StringUtils.isEmpty(snBillEntryId)) {
            return empty;
        }
        // Read before the MES query so every returned row can carry it as resultcheck, even when
        // the later plan lookups fail.
        String qualityStatus = reviewSn.getString("qualitystatus");

        List<String> selectFieldsList = this.queryFieldsList("t_dw_ai_mes");
        if (CollectionUtils.isEmpty(selectFieldsList)) {
            return empty;
        }
        // One EQUAL condition with both bracket counts 0 and an empty logicOp, the shape used for
        // every single-condition filter in this class.
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "entryentity_id");
        filter.put("compareType", "EQUAL");
        filter.put("value", snBillEntryId);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray boxJsonArray = this.queryDataJsonArray("t_dw_ai_mes", selectFieldsList, filters);
        if (boxJsonArray == null || boxJsonArray.size() == 0) {
            return empty;
        }

        // Done before any of the early returns below, so the quality status is present in every
        // outcome that returns rows.
        boxJsonArray.forEach(item -> {
            JSONObject itemJson = (JSONObject) item;
            itemJson.put("resultcheck", qualityStatus);
        });

        // The plan ids come from the first MES row only, and all rows receive the same
        // previous-process values.
        JSONObject review = boxJsonArray.getJSONObject(0);
        Object planId = review.get("planid");
        Object planEntryId = review.get("planentryid");
        if (Objects.isNull(planId) || Objects.isNull(planEntryId)) {
            return boxJsonArray.toJSONString();
        }

        // The locals are reused for the second query; from here on each early return still yields
        // the stamped MES rows.
        selectFieldsList = this.queryFieldsList("t_dw_processplan");
        if (CollectionUtils.isEmpty(selectFieldsList)) {
            return boxJsonArray.toJSONString();
        }

        filters = new JSONArray();
        filter = new JSONObject();
        filter.put("fieldName", "id");
        filter.put("compareType", "EQUAL");
        filter.put("value", planId);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);

        JSONArray planArray = this.queryDataJsonArray("t_dw_processplan", selectFieldsList, filters);
        if (planArray == null || planArray.size() == 0) {
            return boxJsonArray.toJSONString();
        }

        // Scans the plan rows for the one whose entry id matches planEntryId, comparing through
        // isEqualsObjectByString; if several rows match, the last one's sequence and number are
        // kept.
        Integer processSeq = null;
        Integer processNumber = null;
        String previousProcessName = StringUtils.getEmpty();
        for (int i = 0; i < planArray.size(); i++) {
            JSONObject plan = planArray.getJSONObject(i);
            Object entryId = plan.get("entryentity_id");
            if (KAgentCommonUtils.isEqualsObjectByString(entryId, planEntryId)) {
                processSeq = plan.getInteger("processsequence");
                processNumber = plan.getInteger("processnumber");
            }
        }
        // A missing value means the plan row was not found or lacks ordering data, so the previous
        // process cannot be placed.
        if (processSeq == null || processNumber == null) {
            return boxJsonArray.toJSONString();
        }

        // Collects all plan rows of the same process sequence; the row that supplied processSeq
        // passes this test too, so the list holds at least one element when get(0) reads it below.
        List<JSONObject> processPlanList = new ArrayList<>(planArray.size());
        for (int i = 0; i < planArray.size(); i++) {
            JSONObject plan = planArray.getJSONObject(i);
            Integer tempSeq = plan.getInteger("processsequence");
            if (KAgentCommonUtils.isEqualsObjectByString(processSeq, tempSeq)) {
                processPlanList.add(plan);
            }
        }
        // Sorted ascending by process number so that list neighbours are neighbouring steps; for
        // example numbers 30, 10, 20 become 10, 20, 30.
        processPlanList.sort(Comparator.comparing(p -> p.getInteger("processnumber")));
        Integer firstNumber = processPlanList.get(0).getInteger("processnumber");
        // When the current number is the lowest in its sequence there is no predecessor:
        // previousProcessName stays empty and processNumber keeps the current step's own number.
        // Otherwise the loop walks down from the end and stops at index 1, so index 0 is only read
        // as a predecessor. Example: steps 10, 20, 30 with current 20 give the name of step 10 and
        // number 10.
        if (!KAgentCommonUtils.isEqualsObjectByString(processNumber, firstNumber)) {
            for (int i = processPlanList.size() - 1; i > 0; i--) {
                JSONObject plan = processPlanList.get(i);
                Integer tempNumber = plan.getInteger("processnumber");
                if (KAgentCommonUtils.isEqualsObjectByString(processNumber, tempNumber)) {
                    JSONObject prePlan = processPlanList.get(i - 1);
                    previousProcessName = prePlan.getString("processname");
                    processNumber = prePlan.getInteger("processnumber");
                    break;
                }
            }
        }
        // Written onto every MES row, replacing any previousprocess columns the MES table itself
        // returned.
        for (int i = 0; i < boxJsonArray.size(); i++) {
            JSONObject box = boxJsonArray.getJSONObject(i);
            box.put("previousprocess", previousProcessName);
            box.put("previousprocess_number", processNumber);
        }
        return boxJsonArray.toJSONString();
    }

    /**
     * Queries the MES table by defectivesn equal to the serial number through getFiltersBySn, with
     * no review-bill lookup and no previous-process stamping; the field list is passed straight to
     * the query.
     */
    public String queryMesData_coy(String serialNumber) {
        List<String> selectFieldsList = this.queryFieldsList("t_dw_ai_mes");
        JSONArray filters = this.getFiltersBySn(serialNumber);
        return this.queryData("t_dw_ai_mes", selectFieldsList, filters);
    }

    @Override
    public String queryRepairRecordData(String serialNumber) {
        // Single-table lookup of repair records whose defectivesn equals the serial number,
        // returned as JSON text, or an empty string when the remote read yields null.
        List<String> selectFieldsList = this.queryFieldsList("t_dw_pqt_repair_record");
        JSONArray filters = this.getFiltersBySn(serialNumber);
        return this.queryData("t_dw_pqt_repair_record", selectFieldsList, filters);
    }

    @Override
    public String queryProcessRouteData(String serialNumber) {
        // Resolves the serial number to manufacturing-order rows, then reads the process plans
        // linked to the first order row and returns them grouped by process sequence, with each
        // plan's neighbours filled in.
        JSONArray mftJsonArray = this.getMftJsonArray(serialNumber);
        if (mftJsonArray == null || mftJsonArray.size() == 0) {
            return StringUtils.getEmpty();
        }
        JSONObject mftJson = mftJsonArray.getJSONObject(0);
        // The order's tree entry id is the value that the process-plan rows hold in workrowid.
        String mftEntryId = mftJson.getString("treeentryentity_id");

        List<String> selectFieldsList = this.queryFieldsList("t_dw_processplan");
        if (CollectionUtils.isEmpty(selectFieldsList)) {
            return StringUtils.getEmpty();
        }
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "workrowid");
        filter.put("compareType", "EQUAL");
        filter.put("value", mftEntryId);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray planArray = this.queryDataJsonArray("t_dw_processplan", selectFieldsList, filters);
        if (planArray == null || planArray.size() == 0) {
            return StringUtils.getEmpty();
        }

        // The result is a JSON array of arrays, with one inner array per process sequence.
        return this.boxPlanArray(planArray).toJSONString();
    }

    /**
     * Groups plan rows by processsequence, dropping rows that lack one, sorts each group by
     * processnumber and writes the name and number of the previous and next plan onto every row,
     * using empty strings at the ends of a group. Example: a group with steps 10, 20, 30 gives
     * step 20 previousprocess_number "10" and nextprocess_number "30", while step 10 gets empty
     * previous fields. Numbers are written as strings here, and the outer order follows HashMap
     * iteration rather than sequence order.
     */
    private JSONArray boxPlanArray(JSONArray planArray) {
        Map<Integer, JSONArray> planMap = new HashMap<>();
        for (int i = 0; i < planArray.size(); i++) {
            JSONObject plan = planArray.getJSONObject(i);
            Integer processSequence = plan.getInteger("processsequence");
            if (processSequence != null) {
                JSONArray processPlanArray = planMap.get(processSequence);
                if (processPlanArray == null) {
                    processPlanArray = new JSONArray();
                }
                processPlanArray.add(plan);
                // Putting the array back is what registers a newly created group; for an existing
                // group it stores the same object again.
                planMap.put(processSequence, processPlanArray);
            }
        }
        planMap.forEach((key, value) -> {
            // comparingInt unboxes processnumber, so every grouped row must carry a non-null
            // number.
            value.sort(Comparator.comparingInt(o -> ((JSONObject) o).getInteger("processnumber")));
            for (int i = 0; i < value.size(); i++) {
                JSONObject plan = value.getJSONObject(i);
                if (i == 0) {
                    plan.put("previousprocess", StringUtils.getEmpty());
                    plan.put("previousprocess_number", StringUtils.getEmpty());
                } else {
                    JSONObject prePlan = value.getJSONObject(i - 1);
                    plan.put("previousprocess", prePlan.getString("processname"));
                    plan.put("previousprocess_number", prePlan.getString("processnumber"));
                }

                if (i == value.size() - 1) {
                    plan.put("nextprocess", StringUtils.getEmpty());
                    plan.put("nextprocess_number", StringUtils.getEmpty());
                } else {
                    JSONObject nextPlan = value.getJSONObject(i + 1);
                    plan.put("nextprocess", nextPlan.getString("processname"));
                    plan.put("nextprocess_number", nextPlan.getString("processnumber"));
                }
            }
        });
        JSONArray boxPlanArray = new JSONArray();
        // Each group is added as one element, so the plans stay nested rather than flattened.
        boxPlanArray.addAll(planMap.values());
        return boxPlanArray;
    }

    public String queryProcessRouteData_copy(String serialNumber) {
        // Finds order rows by defectivesn instead of through the relation table and uses the first
        // row's process field as the number to look up in t_dw_ai_processroute; returns an empty
        // string when no order row is found.
        JSONArray mftJsonArray = this.getMftJsonArray_copy(serialNumber);
        if (mftJsonArray == null || mftJsonArray.size() == 0) {
            return "";
        }
        JSONObject mftJson = mftJsonArray.getJSONObject(0);
        String process = mftJson.getString("process");

        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "number");
        filter.put("compareType", "EQUAL");
        filter.put("value", process);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        List<String> processRouteQuery = this.queryFieldsList("t_dw_ai_processroute");
        return this.queryData("t_dw_ai_processroute", processRouteQuery, filters);
    }

    private JSONArray getMftJsonArray(String serialNumber) {
        // Relation rows of bill type pom_mftorder supply the order entry id; each missing step
        // before the final query yields an empty array, while the final query itself can still
        // return null.
        String snBillEntryId = this.getSnBillEntryId(serialNumber, "pom_mftorder");
        if (StringUtils.isEmpty(snBillEntryId)) {
            return new JSONArray();
        }

        List<String> mftOrderDataQuery = this.queryFieldsList("t_dw_pom_mftorder");
        if (CollectionUtils.isEmpty(mftOrderDataQuery)) {
            return new JSONArray();
        }
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "treeentryentity_id");
        filter.put("compareType", "EQUAL");
        filter.put("value", snBillEntryId);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        return this.queryDataJsonArray("t_dw_pom_mftorder", mftOrderDataQuery, filters);
    }

    /**
     * Looks up manufacturing-order rows directly by defectivesn, without the serial-number
     * relation table; the field list is passed straight to the query.
     */
    private JSONArray getMftJsonArray_copy(String serialNumber) {
        List<String> mftOrderDataQuery = this.queryFieldsList("t_dw_pom_mftorder");
        JSONArray mftFilters = this.getFiltersBySn(serialNumber);
        return this.queryDataJsonArray("t_dw_pom_mftorder", mftOrderDataQuery, mftFilters);
    }

    /**
     * Returns the entryid of the first relation row for the serial number and bill type as a
     * string, or an empty string when there is no row or no id; callers treat empty as not found.
     */
    private String getSnBillEntryId(String serialNumber, String formId) {
        JSONArray mftSnJsonArray = this.getBillSnJsonArray(serialNumber, formId);
        if (mftSnJsonArray == null || mftSnJsonArray.size() <= 0) {
            return StringUtils.getEmpty();
        }
        JSONObject jsonObject = mftSnJsonArray.getJSONObject(0);
        Object entryId = jsonObject.get("entryid");
        return Objects.isNull(entryId) ? StringUtils.getEmpty() : String.valueOf(entryId);
    }

    /**
     * Builds two conditions, snnumber equal to the serial number and billtype equal to formId; the
     * first carries logicOp AND to join it to the second, and both set leftBrackets and
     * rightBrackets to 1.
     */
    private JSONArray getBillSnJsonArray(String serialNumber, String formId) {
        List<String> billSnDataQuery = this.queryFieldsList("t_dw_sbs_billsnrelation");
        if (CollectionUtils.isEmpty(billSnDataQuery)) {
            return new JSONArray();
        }
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "snnumber");
        filter.put("compareType", "EQUAL");
        filter.put("value", serialNumber);
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "AND");
        filters.add(filter);

        filter = new JSONObject();
        filter.put("fieldName", "billtype");
        filter.put("compareType", "EQUAL");
        filter.put("value", formId);
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "");
        filters.add(filter);
        return this.queryDataJsonArray("t_dw_sbs_billsnrelation", billSnDataQuery, filters);
    }

    @Override
    public String queryRiskProductData(String serialNumber) {
        // Reports in-transit, in-stock, in-process and customer-inventory quantities for the order
        // behind a serial number as a JSON object of strings; customerInventoryQty is never
        // changed from zero here. Any failure before the order row is read returns the all-zero
        // result from getEmptyRiskProductData.
        BigDecimal inTransitQty = BigDecimal.ZERO;
        BigDecimal inStockQty = BigDecimal.ZERO;
        BigDecimal customerInventoryQty = BigDecimal.ZERO;
        String unit = "";

        String snBillEntryId = this.getSnBillEntryId(serialNumber, "pom_mftorder");
        if (StringUtils.isEmpty(snBillEntryId)) {
            return getEmptyRiskProductData();
        }

        List<String> mftOrderDataQuery = this.queryFieldsList("t_dw_pom_mftorder");
        if (CollectionUtils.isEmpty(mftOrderDataQuery)) {
            return getEmptyRiskProductData();
        }

        JSONArray mftFilters = new JSONArray();
        JSONObject mftFilter = new JSONObject();
        mftFilter.put("fieldName", "treeentryentity_id");
        mftFilter.put("compareType", "EQUAL");
        mftFilter.put("value", snBillEntryId);
        mftFilter.put("leftBrackets", 0);
        mftFilter.put("rightBrackets", 0);
        mftFilter.put("logicOp", "");
        mftFilters.add(mftFilter);
        JSONArray mftJSONArray = this.queryDataJsonArray("t_dw_pom_mftorder", mftOrderDataQuery, mftFilters);
        if (mftJSONArray == null || mftJSONArray.size() == 0) {
            return getEmptyRiskProductData();
        }
        // Only the first order row is used, both for the unit and for the in-process quantity.
        JSONObject mftJSON = mftJSONArray.getJSONObject(0);
        // The unit comes from base_unit, matching the base quantities used below; for example
        // base_qty 100, base_wastqty 5 and base_inqty 60 give an in-process quantity of 35.
        unit = mftJSON.getString("base_unit");
        // 生产数量-报废数量-入库数量
        BigDecimal inProcessQty = mftJSON.getBigDecimal("base_qty")
            .subtract(mftJSON.getBigDecimal("base_wastqty"))
            .subtract(mftJSON.getBigDecimal("base_inqty"));

        // Inventory figures are gathered only when the order has a tracking number; otherwise
        // in-transit and in-stock stay zero.
        String trackNo = mftJSON.getString("trackno");
        if (StringUtils.isNotEmpty(trackNo)) {
            JSONArray invBalanceArray = this.getInvBalance(trackNo);
            if (invBalanceArray != null && invBalanceArray.size() > 0) {
                // Inventory rows are grouped by invstatus_number and their base_qty values are
                // summed per status; status B is reported as in transit and A as in stock, and any
                // other status is ignored. Example: rows A 4, A 6 and B 3 give in stock 10 and in
                // transit 3.
                Map<String, BigDecimal> statusQtyMap = invBalanceArray.stream().collect(Collectors.groupingBy(
                    item -> ((JSONObject) item).getString("invstatus_number"),
                    Collectors.reducing(BigDecimal.ZERO, item -> ((JSONObject) item)
                        .getBigDecimal("base_qty"), BigDecimal::add)));
                inTransitQty = statusQtyMap.getOrDefault("B", BigDecimal.ZERO);
                inStockQty = statusQtyMap.getOrDefault("A", BigDecimal.ZERO);
            }
        }

        // Every quantity is truncated toward zero before output, so 35.8 becomes "35" and -2.5
        // becomes "-2"; values are stored as strings, and the unit is whatever base_unit held.
        Map<String, String> mapQty = new HashMap<>(5);
        mapQty.put("inTransitQty", String.valueOf(inTransitQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("inStockQty", String.valueOf(inStockQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("inProcessQty", String.valueOf(inProcessQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("customerInventoryQty", String.valueOf(customerInventoryQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("unit", unit);
        return SerializationUtils.toJsonString(mapQty);
    }

    /**
     * Sums qty minus wastqty minus inqty over every order row, then finds all serial numbers tied
     * to the same order entry and reads their manufacturing-in bill lines to split stock by
     * status. Here an empty relation or bill result returns the all-zero data even though the
     * in-process sum is already known.
     */
    public String queryRiskProductData_copy(String serialNumber) {
        BigDecimal inTransitQty = BigDecimal.ZERO;
        BigDecimal inStockQty = BigDecimal.ZERO;
        BigDecimal inProcessQty = BigDecimal.ZERO;
        BigDecimal customerInventoryQty = BigDecimal.ZERO;
        String unit = "";

        String snBillEntryId = this.getSnBillEntryId(serialNumber, "pom_mftorder");
        if (StringUtils.isEmpty(snBillEntryId)) {
            return getEmptyRiskProductData();
        }

        List<String> mftOrderDataQuery = this.queryFieldsList("t_dw_pom_mftorder");
        if (CollectionUtils.isEmpty(mftOrderDataQuery)) {
            return getEmptyRiskProductData();
        }

        JSONArray mftFilters = new JSONArray();
        JSONObject mftFilter = new JSONObject();
        mftFilter.put("fieldName", "treeentryentity_id");
        mftFilter.put("compareType", "EQUAL");
        mftFilter.put("value", snBillEntryId);
        mftFilter.put("leftBrackets", 0);
        mftFilter.put("rightBrackets", 0);
        mftFilter.put("logicOp", "");
        mftFilters.add(mftFilter);
        JSONArray mftJSONArray = this.queryDataJsonArray("t_dw_pom_mftorder", mftOrderDataQuery, mftFilters);
        if (mftJSONArray == null || mftJSONArray.size() == 0) {
            return getEmptyRiskProductData();
        }
        // 生产数量-报废数量-入库数量
        for (int i = 0; i < mftJSONArray.size(); i++) {
            // Example: rows (qty 50, wastqty 0, inqty 20) and (30, 2, 10) add 30 and then 18,
            // giving 48; the unit is taken from the first row only.
            JSONObject mftJSON = mftJSONArray.getJSONObject(i);
            if (i == 0) {
                unit = mftJSON.getString("unit");
            }
            inProcessQty = inProcessQty.add(mftJSON.getBigDecimal("qty")).subtract(mftJSON.getBigDecimal("wastqty"))
                .subtract(mftJSON.getBigDecimal("inqty"));
        }

        List<String> billSnDataQuery = this.queryFieldsList("t_dw_sbs_billsnrelation");
        if (CollectionUtils.isEmpty(billSnDataQuery)) {
            return getEmptyRiskProductData();
        }
        // Filters by entryid rather than snnumber, so the result lists every serial number linked
        // to this order entry, not just the one asked about.
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "entryid");
        filter.put("compareType", "EQUAL");
        filter.put("value", snBillEntryId);
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "AND");
        filters.add(filter);

        filter = new JSONObject();
        filter.put("fieldName", "billtype");
        filter.put("compareType", "EQUAL");
        filter.put("value", "pom_mftorder");
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "");
        filters.add(filter);

        JSONArray mftSnJsonArray = this.queryDataJsonArray("t_dw_sbs_billsnrelation", billSnDataQuery, filters);
        if (mftSnJsonArray == null || mftSnJsonArray.size() == 0) {
            return getEmptyRiskProductData();
        }

        // Duplicate serial numbers collapse in the set before it becomes an IN filter.
        Set<String> serialNumberSet = mftSnJsonArray.stream()
            .map(m -> ((JSONObject) m).getString("snnumber")).collect(Collectors.toSet());
        JSONArray inventoryData = this.getMANUINBillData(serialNumberSet);
        if (inventoryData == null || inventoryData.size() == 0) {
            return getEmptyRiskProductData();
        }
        // Grouped by billentry_invstatus_number with billentry_qty summed per status; B maps to in
        // transit and A to in stock, the same mapping queryRiskProductData uses.
        Map<String, BigDecimal> statusQtyMap =
            inventoryData.stream()
                .collect(Collectors.groupingBy(
                    item -> ((JSONObject) item).getString("billentry_invstatus_number"),
                    Collectors.reducing(BigDecimal.ZERO, item -> ((JSONObject) item)
                        .getBigDecimal("billentry_qty"), BigDecimal::add)
                ));
        inTransitQty = statusQtyMap.getOrDefault("B", BigDecimal.ZERO);
        inStockQty = statusQtyMap.getOrDefault("A", BigDecimal.ZERO);

        Map<String, String> mapQty = new HashMap<>(5);
        mapQty.put("inTransitQty", String.valueOf(inTransitQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("inStockQty", String.valueOf(inStockQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("inProcessQty", String.valueOf(inProcessQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("customerInventoryQty", String.valueOf(customerInventoryQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("unit", unit);
        return SerializationUtils.toJsonString(mapQty);
    }

    /**
     * Produces the same five keys as the risk queries, with every quantity "0" and an empty unit,
     * so callers always receive one JSON shape.
     */
    private String getEmptyRiskProductData() {
        BigDecimal inTransitQty = BigDecimal.ZERO;
        BigDecimal inStockQty = BigDecimal.ZERO;
        BigDecimal inProcessQty = BigDecimal.ZERO;
        BigDecimal customerInventoryQty = BigDecimal.ZERO;
        String unit = "";
        Map<String, String> mapQty = new HashMap<>(5);
        mapQty.put("inTransitQty", String.valueOf(inTransitQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("inStockQty", String.valueOf(inStockQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("inProcessQty", String.valueOf(inProcessQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("customerInventoryQty", String.valueOf(customerInventoryQty.setScale(0, RoundingMode.DOWN).intValue()));
        mapQty.put("unit", unit);
        return SerializationUtils.toJsonString(mapQty);
    }

    @Override
    public String querySameBatchShipmentData(String serialNumber) {
        // Sums base_qty of sales-order rows that share the tracking number of the serial number's
        // first order row and returns the total as plain decimal text; every failure returns "0".
        BigDecimal outStockQty = BigDecimal.ZERO;
        JSONArray mftJsonArray = this.getMftJsonArray(serialNumber);
        if (mftJsonArray == null || mftJsonArray.size() == 0) {
            return outStockQty.toPlainString();
        }

        List<String> selectFieldsQuery = this.queryFieldsList("t_dw_sm_salorder");
        if (CollectionUtils.isEmpty(selectFieldsQuery)) {
            return outStockQty.toPlainString();
        }
        JSONObject mftJSON = mftJsonArray.getJSONObject(0);
        String trackNo = mftJSON.getString("trackno");
        if (StringUtils.isEmpty(trackNo)) {
            // An order without a tracking number is logged as an error because no sales rows can
            // be matched to it.
            log.error("跟踪号为空");
            return outStockQty.toPlainString();
        }

        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "trackno");
        filter.put("compareType", "EQUAL");
        filter.put("value", trackNo);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray outStocks = this.queryDataJsonArray("t_dw_sm_salorder", selectFieldsQuery, filters);
        if (outStocks == null || outStocks.size() == 0) {
            return outStockQty.toPlainString();
        }

        // 累计出库数
        outStockQty = outStocks.stream()
            .map(outStock -> (((JSONObject) outStock).getBigDecimal("base_qty")))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        // toPlainString avoids exponent notation, so a sum of 3 and 2.5 returns "5.5" and large
        // totals stay in plain digits.
        return outStockQty.toPlainString();
    }

    /**
     * Matches sales-order rows whose material is in the set of materials and whose modelnum is in
     * the set of models from all order rows, then sums their base_qty. The two IN sets are matched
     * independently, so a material from one order row can pair with a model from another.
     */
    public String querySameBatchShipmentData_copy(String serialNumber) {
        BigDecimal outStockQty = BigDecimal.ZERO;
        JSONArray mftJsonArray = this.getMftJsonArray(serialNumber);
        if (mftJsonArray == null || mftJsonArray.size() == 0) {
            return outStockQty.toPlainString();
        }

        List<String> selectFieldsQuery = this.queryFieldsList("t_dw_sbs_billsnrelation");
        if (CollectionUtils.isEmpty(selectFieldsQuery)) {
            return outStockQty.toPlainString();
        }
        Set<String> materialSet =
            mftJsonArray.stream().map(m -> ((JSONObject) m).getString("material")).collect(
                Collectors.toSet());
        Set<String> modelSet =
            mftJsonArray.stream().map(m -> ((JSONObject) m).getString("modelnum")).collect(
                Collectors.toSet());
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "material");
        filter.put("compareType", "IN");
        filter.put("value", materialSet);
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "AND");
        filters.add(filter);

        filter = new JSONObject();
        filter.put("fieldName", "modelnum");
        filter.put("compareType", "IN");
        filter.put("value", modelSet);
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray outStocks = this.queryDataJsonArray("t_dw_sm_salorder", selectFieldsQuery, filters);
        if (outStocks == null || outStocks.size() == 0) {
            return outStockQty.toPlainString();
        }
        // 累计出库数
        outStockQty = outStocks.stream()
            .map(outStock -> (((JSONObject) outStock).getBigDecimal("base_qty")))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        return outStockQty.toPlainString();
    }

    /**
     * 获取单据的缺省班组
     * 
     * @param billNo 单据编号
     * @return 缺省班组数据
     */
    @Override
    public String getDefaultTeam(String billNo) {
        // Reads default-team rows whose billno equals billNo; the field list is passed straight to
        // the query, and the result is JSON text or an empty string.
        List<String> selectFieldsList = this.queryFieldsList("t_dw_ai_defaultteam");
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "billno");
        filter.put("compareType", "EQUAL");
        filter.put("value", billNo);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        return this.queryData("t_dw_ai_defaultteam", selectFieldsList, filters);
    }

    @Override
    public String existProduct(String serialNumber) {
        // Returns the text "true" when no manufacturing-order row is found for the serial number
        // and "false" when at least one is found.
        JSONArray mftJsonArray = this.getMftJsonArray(serialNumber);
        return String.valueOf(mftJsonArray == null || mftJsonArray.size() == 0);
    }

    /**
     * Turns a failed or empty remote read (null) into an empty string; a reply with no successful
     * rows still yields "[]".
     */
    private String queryData(String tableName, List<String> selectFieldsList, JSONArray filters) {
        JSONArray boxJsonArray = this.queryDataJsonArray(tableName, selectFieldsList, filters);
        return boxJsonArray == null ? "" : boxJsonArray.toJSONString();
    }

    /**
     * Sends one request holding the data-space name from the K_AGENT configuration, the table
     * name, the column names as an array and the filter list; selectFieldsList must not be null
     * because toArray is called on it. Returns null when the configuration is missing or
     * getBoxJsonArray rejects the reply.
     */
    private JSONArray queryDataJsonArray(String tableName, List<String> selectFieldsList, JSONArray filters) {
        KAgentAPISyncModel kAgentModel = this.getKAgentAPISyncModel("K_AGENT");
        if (kAgentModel == null) {
            log.error("获取第三方应用同步配置信息失败。");
            return null;
        }
        JSONObject dataJson = new JSONObject();
        String spaceName = kAgentModel.getSpaceName();
        dataJson.put("dataspaceName", spaceName);
        dataJson.put("tableName", tableName);
        dataJson.put("selectFields", selectFieldsList.toArray());
        dataJson.put("filters", filters);
        List<JSONObject> dwDataSet = KAgentAPISyncUtils.getDwDataSet(dataJson.toJSONString());
        return this.getBoxJsonArray(dwDataSet);
    }

    /**
     * Converts the positional reply into one JSON object per row. Element 0 describes the columns
     * in data.fields (name, alias, type); each later element whose success_s is true holds one row
     * as a value array in data.data, matched to the columns by position. Rows with a false or
     * missing success_s are skipped silently, while a missing value array or a column-count
     * mismatch discards the whole result as null.
     */
    private JSONArray getBoxJsonArray(List<JSONObject> dwDataSet) {
        if (dwDataSet.size() == 0) {
            return null;
        }
        JSONObject fieldTypeData = dwDataSet.get(0);
        List<String> fieldNames = new ArrayList<>();
        List<Map<String, String>> fieldPropList = new ArrayList<>();
        // If the column description is missing or unsuccessful, fieldNames stays empty, so any
        // later row with values fails the size check and only empty rows survive.
        if (fieldTypeData != null && fieldTypeData.getBoolean("success_s") != null && fieldTypeData.getBoolean("success_s")
        && fieldTypeData.getJSONObject("data") != null) {
            JSONArray fieldsJsonArray = fieldTypeData.getJSONObject("data").getJSONArray("fields");
            if (fieldsJsonArray != null && fieldsJsonArray.size() > 0) {
                for (Object fieldProperty : fieldsJsonArray) {
                    Map<String, String> fieldProp = new HashMap<>(3);
                    JSONObject field = (JSONObject) fieldProperty;
                    String fieldName = field.getString("name");
                    String alias = field.getString("alias");
                    String type = field.getString("type");
                    fieldProp.put("name", fieldName);
                    fieldProp.put("alias", alias);
                    fieldProp.put("type", type);
                    fieldPropList.add(fieldProp);
                    fieldNames.add(fieldName);
                }
            }
        }
        JSONArray boxJsonArray = new JSONArray();
        for (int i = 1; i < dwDataSet.size(); i++) {
            JSONObject dwData = dwDataSet.get(i);
            if (dwData.getBoolean("success_s") != null && dwData.getBoolean("success_s") && dwData.getJSONObject("data") != null) {
                JSONArray dataJsonArray = dwData.getJSONObject("data").getJSONArray("data");
                if (dataJsonArray == null) {
                    log.error("数据格式不对，【data -> data -> data】为空。");
                    return null;
                }
                int size = dataJsonArray.size();
                // Position is the only link between values and column names, so a count mismatch
                // would put values under the wrong names.
                if (fieldNames.size() != size) {
                    log.error(String.format("数据字段类型定义数量【%1$s】和数据字段数量【%2$s】不一致。", fieldNames.size(), size));
                    return null;
                }
                JSONObject boxJson = new JSONObject();
                for (int j = 0; j < dataJsonArray.size(); j++) {
                    String fieldName = fieldNames.get(j);
                    Object fieldValue = dataJsonArray.get(j);
                    String fieldType = fieldPropList.get(j).get("type");
                    if (fieldValue != null) {
                        // DATE and DATETIME values arrive as epoch milliseconds and are formatted
                        // in the JVM default time zone; 0 becomes "1970-01-01" or "1970-01-01
                        // 00:00:00" under UTC. A fresh SimpleDateFormat per value means no
                        // formatter is shared between threads.
                        if ("DATE".equals(fieldType)) {
                            long timestamp = KAgentCommonUtils.parseLong(String.valueOf(fieldValue));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            fieldValue = sdf.format(new Date(timestamp));
                        } else if ("DATETIME".equals(fieldType)) {
                            long timestamp = KAgentCommonUtils.parseLong(String.valueOf(fieldValue));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            fieldValue = sdf.format(new Date(timestamp));
                        }
                    }
                    // Null values skip formatting and are put under the column name unchanged.
                    boxJson.put(fieldName, fieldValue);
                }
                boxJsonArray.add(boxJson);
            }
        }
        return boxJsonArray;
    }

    /**
     * A single condition, defectivesn equal to the serial number, used by the lookups that do not
     * go through the relation table.
     */
    private JSONArray getFiltersBySn(String serialNumber) {
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "defectivesn");
        filter.put("compareType", "EQUAL");
        filter.put("value", serialNumber);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "AND");
        filters.add(filter);
        return filters;
    }

    /**
     * 获取表字段列表
     * 
     * @param tableName 表名
     * @return 表字段列表
     */
    public List<String> queryFieldsList(String tableName) {
        // Returns null when the K_AGENT configuration is missing and an empty list for every
        // metadata failure, so callers check with CollectionUtils.isEmpty or a null test before
        // using the list.
        KAgentAPISyncModel kAgentModel = this.getKAgentAPISyncModel("K_AGENT");
        if (kAgentModel == null) {
            log.error("获取第三方应用同步配置信息失败。");
            return null;
        }
        JSONObject dataJson = new JSONObject();
        String spaceName = kAgentModel.getSpaceName();
        dataJson.put("dataspaceName", spaceName);
        dataJson.put("tableName", tableName);
        JSONObject dwTableMeta = KAgentAPISyncUtils.getDwTableMeta(dataJson.toJSONString());
        if (dwTableMeta == null) {
            log.error(String.format("获取数据空间%1$s表名%2$s元数据为空。", spaceName, tableName));
            return Collections.emptyList();
        }
        // status must be present and true; a null status falls through to the error log below in
        // the same way as false.
        Boolean status = dwTableMeta.getBoolean("status");
        if (status != null && status) {
            if (dwTableMeta.getJSONObject("data") == null || dwTableMeta.getJSONObject("data").getJSONArray("fields") == null) {
                return Collections.emptyList();
            }
            JSONArray fieldsJsonArray = dwTableMeta.getJSONObject("data").getJSONArray("fields");
            List<String> fieldNames = new ArrayList<>(fieldsJsonArray.size());
            // Only each field's name is kept, in metadata order, which is the column order
            // queryDataJsonArray then requests.
            for (Object fieldProperty : fieldsJsonArray) {
                JSONObject field = (JSONObject) fieldProperty;
                String fieldName = field.getString("name");
                fieldNames.add(fieldName);
            }
            return fieldNames;
        }
        log.error(String.format("获取数据空间%1$s表名%2$s元数据失败：%3$s。", spaceName, tableName, dwTableMeta.getString("message")));
        return Collections.emptyList();
    }

    /**
     * Builds a fresh list of eleven configuration column names on each call; the initial capacity
     * of 8 only affects allocation.
     */
    private List<String> getKAgentSelectFields() {
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("appid");
        listSelectFields.add("appsecret");
        listSelectFields.add("usertype");
        listSelectFields.add("user");
        listSelectFields.add("tenantid");
        listSelectFields.add("accountid");
        listSelectFields.add("url");
        listSelectFields.add("identity");
        listSelectFields.add("isoauth2");
        listSelectFields.add("username");
        listSelectFields.add("spacename");
        return listSelectFields;
    }

    /**
     * Finds the relation rows of bill type im_mdc_mftmanuinbill for a set of serial numbers,
     * collects their distinct non-null entry ids as strings and reads the manufacturing-in bill
     * lines whose billentry_id is among them. An empty relation result or missing column metadata
     * returns an empty array, while the final query can still return null.
     */
    private JSONArray getMANUINBillData(Set<String> serialNumberSet) {
        // This field list is passed to the relation query without a check for emptiness.
        List<String> billSnDataQuery = this.queryFieldsList("t_dw_sbs_billsnrelation");
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "snnumber");
        filter.put("compareType", "IN");
        filter.put("value", serialNumberSet);
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "AND");
        filters.add(filter);

        filter = new JSONObject();
        filter.put("fieldName", "billtype");
        filter.put("compareType", "EQUAL");
        filter.put("value", "im_mdc_mftmanuinbill");
        filter.put("leftBrackets", 1);
        filter.put("rightBrackets", 1);
        filter.put("logicOp", "");
        filters.add(filter);
        JSONArray stockSns = this.queryDataJsonArray("t_dw_sbs_billsnrelation", billSnDataQuery, filters);
        if (stockSns == null || stockSns.size() == 0) {
            return new JSONArray();
        }

        List<String> inBillDataQuery = this.queryFieldsList("t_dw_im_mdc_mftmanuinbill");
        if (inBillDataQuery == null || inBillDataQuery.size() == 0) {
            return new JSONArray();
        }
        // The HashSet removes duplicate entry ids when several serial numbers point to the same
        // bill line; if every entryid is null, the IN filter is sent with an empty set.
        Set<String> mftEntryId = new HashSet<>();
        for (Object stockSn : stockSns) {
            JSONObject jsonObject = (JSONObject) stockSn;
            Object entryId = jsonObject.get("entryid");
            if (!Objects.isNull(entryId)) {
                mftEntryId.add(String.valueOf(entryId));
            }
        }

        JSONArray imFilters = new JSONArray();
        JSONObject imFilter = new JSONObject();
        imFilter.put("fieldName", "billentry_id");
        imFilter.put("compareType", "IN");
        imFilter.put("value", mftEntryId);
        imFilter.put("leftBrackets", 0);
        imFilter.put("rightBrackets", 0);
        imFilter.put("logicOp", "");
        imFilters.add(imFilter);
        return this.queryDataJsonArray("t_dw_im_mdc_mftmanuinbill", inBillDataQuery, imFilters);
    }

    /**
     * Reads inventory rows whose tracknumber_number equals trackNo; missing column metadata
     * returns an empty array and a failed read returns null.
     */
    private JSONArray getInvBalance(String trackNo) {
        List<String> inventoryDataQuery = this.queryFieldsList("t_dw_inventory");
        if (inventoryDataQuery == null || inventoryDataQuery.size() == 0) {
            return new JSONArray();
        }
        JSONArray imFilters = new JSONArray();
        JSONObject imFilter = new JSONObject();
        imFilter.put("fieldName", "tracknumber_number");
        imFilter.put("compareType", "EQUAL");
        imFilter.put("value", trackNo);
        imFilter.put("leftBrackets", 0);
        imFilter.put("rightBrackets", 0);
        imFilter.put("logicOp", "");
        imFilters.add(imFilter);
        return this.queryDataJsonArray("t_dw_inventory", inventoryDataQuery, imFilters);
    }

}
