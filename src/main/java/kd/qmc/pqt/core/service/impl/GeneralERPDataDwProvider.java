/*
 * Reads business records for quality tracing from a data-warehouse service, reaching either the
 * K_AGENT sync endpoint or the IGA DataCloud client depending on a global mode flag. Callers pass
 * a FilterContext and a warehouse table name. A serial number is first resolved to bill ids
 * through the serial-number relation table; otherwise a batch number is matched directly, and
 * either way an optional material condition is appended. Every query first fetches the table's
 * field list, then sends that list with a JSON filter array, and the raw response, whose first
 * element carries field metadata, becomes one JSONObject per row. Helpers also link process plans
 * to their neighbouring steps and look up inbound bills and inventory balances.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.KAgentAPISyncModel;
import kd.qmc.pqt.core.syncutils.KAgentAPISyncUtils;
import kd.qmc.pqt.core.syncutils.KAgentCommonUtils;
import kd.qmc.pqt.new8d.model.DataCloudConnectionInfo;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;
import kd.qmc.pqt.new8d.utils.DataCloudApiClient;

/**
 * @description: 从数据集（K_AGENT 或 IGA DataCloud）获取业务上的相关数据
 */
public class GeneralERPDataDwProvider {

    private static final Log log = LogFactory.getLog(GeneralERPDataDwProvider.class);
    /**
     * 数据集表
     */
    private static final java.util.Map<String,String> TABLE_NAME_MAP = new HashMap<>(16);

    static {
        // 生产入库（汇报单）
        TABLE_NAME_MAP.put("t_dw_im_mdc_mftmanuinbill", "im_mdc_mftmanuinbill");
        // 工序汇报单
        TABLE_NAME_MAP.put("t_dw_ai_mes", "sfc_processreviewbill");
        // 生产计划
        TABLE_NAME_MAP.put("t_dw_processplan", "sfc_processplanbill");
        // 生产订单
        TABLE_NAME_MAP.put("t_dw_pom_mftorder", "pom_mftorder");
        // 销售出库单
        TABLE_NAME_MAP.put("t_dw_sm_salorder", "sm_salorder");
        // 库存
        TABLE_NAME_MAP.put("t_dw_inventory", "im_inv_realbalance");
        // 工艺路线
        TABLE_NAME_MAP.put("t_dw_pqt_procroute", "pqt_procroute");
        // 维修记录
        TABLE_NAME_MAP.put("t_dw_pqt_repair_record", "pqt_repair_record");
    }

    /**
     * Looks up the sync configuration for the given app id through the shared
     * KAgentAPISyncModelServiceImpl instance. The queries below only ever ask for "K_AGENT", and a
     * null result makes them log and return null. Being protected, it can be overridden to supply
     * another configuration.
     */
    protected KAgentAPISyncModel getKAgentAPISyncModel(String appId) {
        return KAgentAPISyncModelServiceImpl.getInstance().getKAgentAPISyncModel(appId);
    }

    /**
     * 根据数据集表名获取数据
     *
     * @param filterContext 上下文
     * @param tableName     表名
     */
    protected JSONArray fetchData(FilterContext filterContext, String tableName) {
        // When both numbers are non-blank only the serial-number path runs. When neither is set,
        // no remote query is made and an empty array is returned after logging the context.
        String batchNumber = filterContext.getBatchNumber();
        String serialNumber = filterContext.getSerialNumber();
        JSONArray jsonArray;
        if (StringUtils.isNotBlank(serialNumber)) {
            jsonArray = fetchDataBySerialNumber(filterContext, serialNumber, tableName);
        } else if (StringUtils.isNotBlank(batchNumber)) {
            jsonArray = fetchDataByBatchNumber(filterContext, tableName);
        } else {
            jsonArray = new JSONArray();
            log.info("【8D业务流】查询ERP单据ID为空。filterContext：{}", filterContext);
        }
        return jsonArray;
    }


    /**
     * 序列号为filter查询条件
     */
    protected JSONArray buildSerialNumberFilters(FilterContext filterContext,Object[] billIds,String materialNumberKey) {
        // Builds the condition "id IN value", where the value is the bill id array rendered by
        // Arrays.toString. For example, ids 101 and 102 give the string "[101, 102]". The material
        // condition is appended only when the context has a material number.
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("leftBrackets", 0);
        filter.put("fieldName", "id");
        filter.put("compareType", "IN");
        filter.put("value", Arrays.toString(billIds));
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "AND");
        filters.add(filter);
        addMaterialFilter(filterContext,materialNumberKey, filters);
        return filters;
    }
    /**
     * 批号为filter查询条件
     */
    protected JSONArray buildBatchNumberFilters(FilterContext filterContext,String batchNumberKey,String materialNumberKey) {
        // The batchNumber parameter is a column name, not a value. It names the column compared
        // with EQUAL against filterContext.getBatchNumber(), for example "batchno" equal to the
        // context's batch for the process plan table. materialNumberKey likewise names the column
        // for the optional material condition.
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("leftBrackets", 0);
        filter.put("fieldName", batchNumberKey);
        filter.put("compareType", "EQUAL");
        filter.put("value", filterContext.getBatchNumber());
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "AND");
        filters.add(filter);
        addMaterialFilter(filterContext,materialNumberKey, filters);
        return filters;
    }

    /**
     * Appends a material EQUAL condition only when the context's material number is non-blank.
     * Otherwise filters is left untouched, so callers may pass on an empty filter array. Every
     * condition built here carries logicOp AND and zero brackets.
     */
    protected void addMaterialFilter(FilterContext filterContext,String materialNumberKey, JSONArray filters) {
        if (StringUtils.isNotBlank(filterContext.getMaterialNumber())) {
            JSONObject filter = new JSONObject();
            filter.put("leftBrackets", 0);
            filter.put("fieldName", materialNumberKey);
            filter.put("compareType", "EQUAL");
            filter.put("value", filterContext.getMaterialNumber());
            filter.put("rightBrackets", 0);
            filter.put("logicOp", "AND");
            filters.add(filter);
        }
    }
    /**
     * 获取工艺路线过滤条件
     */
    private JSONArray buildProcRouteFilters(FilterContext filterContext) {
        // The route table is filtered only on the "material" column. Serial number, batch number
        // and bill ids play no part, so with no material number the filter array is empty.
        JSONArray filters = new JSONArray();
        addMaterialFilter(filterContext, "material", filters);
        return filters;
    }

    /**
     * 获取设备维修记录过滤条件
     */
    private JSONArray buildRepairRecordFilters(FilterContext filterContext) {
        // A non-blank serial number wins and filters on defectivesn. Failing that, a non-blank
        // batch number filters on lotnumber; otherwise no key condition is added. Material is then
        // appended if present, so the array can hold zero, one or two conditions.
        JSONArray filters = new JSONArray();
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();
        if (StringUtils.isNotBlank(serialNumber)) {
            JSONObject filter = new JSONObject();
            filter.put("leftBrackets", 0);
            filter.put("fieldName", "defectivesn");
            filter.put("compareType", "EQUAL");
            filter.put("value", serialNumber);
            filter.put("rightBrackets", 0);
            filter.put("logicOp", "AND");
            filters.add(filter);
        } else if(StringUtils.isNotBlank(batchNumber)){
            JSONObject filter = new JSONObject();
            filter.put("leftBrackets", 0);
            filter.put("fieldName", "lotnumber");
            filter.put("compareType", "EQUAL");
            filter.put("value", batchNumber);
            filter.put("rightBrackets", 0);
            filter.put("logicOp", "AND");
            filters.add(filter);
        }
        addMaterialFilter(filterContext,"material", filters);
        return filters;
    }
    /**
     * Makes two round trips. The field list is fetched first and reused as the select list, so a
     * table with no known fields returns an empty array without a data query. A null result from
     * queryDataJsonArray, which the K_AGENT path gives when its config is missing, becomes an
     * empty array here.
     */
    protected JSONArray fetchData(String tableName, JSONArray filters) {
        List<String> selectFields = queryFieldsList(tableName);
        if (CollectionUtils.isEmpty(selectFields)) {
            return new JSONArray();
        }
        JSONArray jsonArray = queryDataJsonArray(tableName, selectFields, filters);
        return jsonArray == null?new JSONArray():jsonArray;
    }

    /**
     * Each table maps to its own batch column and material column; for example, t_dw_pom_mftorder
     * compares treeentryentity_batchno and material. The route and repair tables use their own
     * builders. An unlisted table name leaves filters null and yields an empty array with no
     * remote call.
     */
    private JSONArray fetchDataByBatchNumber(FilterContext filterContext, String tableName) {
        JSONArray filters;
        switch (tableName) {
            case "t_dw_im_mdc_mftmanuinbill":
                filters = buildBatchNumberFilters(filterContext,"billentry_lotnumber", "billentry_material_masterid_number");
                break;
            /**
             * 生产执行  字段batchno
             */
            case "t_dw_ai_mes":
                filters = buildBatchNumberFilters(filterContext,"entryentity_batchno", "material");
                break;
            /**
             * 生产订单 treeentryentity_batchno
             */
            case "t_dw_pom_mftorder":
                filters = buildBatchNumberFilters(filterContext,"treeentryentity_batchno", "material");
                break;
            /**
             * 销售出库  billentry_lotnumber
             */
            case "t_dw_sm_salorder":
                filters = buildBatchNumberFilters(filterContext,"billentry_lotnumber", "material");
                break;
            /**
             * 生产计划 batchno
             */
            case "t_dw_processplan":
                filters = buildBatchNumberFilters(filterContext,"batchno", "material_masterid_number");
                break;
            /**
             * 工艺路线
             */
            case "t_dw_pqt_procroute":
                filters = buildProcRouteFilters(filterContext);
                break;
            /**
             * 维修记录
             */
            case "t_dw_pqt_repair_record":
                filters = buildRepairRecordFilters(filterContext);
                break;
            default:
                filters = null;
        }
        return filters == null ? new JSONArray() : fetchData(tableName, filters);
    }

    /**
     * Translates the warehouse table name to a bill type via TABLE_NAME_MAP, reads the serial
     * number's relation rows for that bill type and collects their billid values. With no
     * relations the method stops before any data query, except for the route and repair tables,
     * which do not use the bill ids. The switch then picks the material column
     * per bill type. The route and repair tables ignore the bill ids and filter by material or by
     * the context's serial number instead.
     */
    private JSONArray fetchDataBySerialNumber(FilterContext filterContext, String serialNumber, String tableName) {
        String formId = TABLE_NAME_MAP.get(tableName);
        JSONArray relations = getBillSnJsonArray(serialNumber, formId);
        List<Object> billIds = getBillIds(relations);
        if (billIds.isEmpty() && !"pqt_procroute".equals(formId) && !"pqt_repair_record".equals(formId)) {
            return new JSONArray();
        }
        JSONArray filters;

        switch (formId) {
            case "im_mdc_mftmanuinbill":
                filters = buildSerialNumberFilters(filterContext,billIds.toArray(), "billentry_material_masterid_number");
                break;
            /**
             * 工序汇报
             */
            case "sfc_processreviewbill":
                filters = buildSerialNumberFilters(filterContext,billIds.toArray(), "material");
                break;
            /**
             * 生产订单
             */
            case "pom_mftorder":
                filters = buildSerialNumberFilters(filterContext,billIds.toArray(), "material");
                break;
            /**
             * 销售出库
             */
            case "sm_salorder":
                filters = buildSerialNumberFilters(filterContext,billIds.toArray(), "material");
                break;
            /**
             * 生产计划
             */
            case "sfc_processplanbill":
                filters = buildSerialNumberFilters(filterContext,billIds.toArray(), "material_masterid_number");
                break;
            /**
             * 工艺路线
             */
            case "pqt_procroute":
                filters = buildProcRouteFilters(filterContext);
                break;
            /**
             * 维修记录
             */
            case "pqt_repair_record":
                filters = buildRepairRecordFilters(filterContext);
                break;
            default:
                filters = null;
        }
        return filters == null ? new JSONArray() : fetchData(tableName, filters);
    }

    /**
     * Collects billid from every relation row in order, keeping nulls and duplicates. For example,
     * rows with billid 7, 7 and 9 give [7, 7, 9].
     */
    private List<Object> getBillIds(JSONArray relations) {
        List<Object> billIds = new ArrayList<Object>(10);
        for (int i = 0; i < relations.size(); i++) {
            JSONObject relation = relations.getJSONObject(i);
            billIds.add(relation.get("billid"));
        }
        return billIds;
    }

    /**
     * Groups plans by processsequence, dropping plans that have none. Each group is sorted by
     * processnumber read as an int, and each plan is given the name and number of the plans just
     * before and after it, with empty strings at either end. For example, a group numbered 10, 20,
     * 30 gives plan 20 previousprocess_number "10" and nextprocess_number "30". The plan objects
     * are modified in place.
     */
    protected JSONArray boxPlanArray(JSONArray planArray) {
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
                planMap.put(processSequence, processPlanArray);
            }
        }
        planMap.forEach((key, value) -> {//加载前后工序所需信息
            // processnumber is read as an integer for sorting, while the neighbours' numbers are
            // stored back as strings.
            value.sort(Comparator.comparingInt(item -> ((JSONObject) item).getInteger("processnumber")));
            for (int index = 0; index < value.size(); index++) {
                JSONObject currentPlan = value.getJSONObject(index);
                //设置前置工序
                if (index == 0) {
                    currentPlan.put("previousprocess", "");
                    currentPlan.put("previousprocess_number", "");
                } else {
                    JSONObject prePlan = value.getJSONObject(index - 1);
                    currentPlan.put("previousprocess", prePlan.getString("processname"));
                    currentPlan.put("previousprocess_number", prePlan.getString("processnumber"));
                }
                //设置下一工序
                if (index == value.size() - 1) {
                    currentPlan.put("nextprocess", "");
                    currentPlan.put("nextprocess_number", "");
                } else {
                    JSONObject nextPlan = value.getJSONObject(index + 1);
                    currentPlan.put("nextprocess", nextPlan.getString("processname"));
                    currentPlan.put("nextprocess_number", nextPlan.getString("processnumber"));
                }
            }
        });
        //重新整合
        JSONArray boxPlanArray = new JSONArray();
        // Groups come out in HashMap iteration order. Plans stay sorted within a sequence, but
        // sequences are not ordered relative to one another.
        for (JSONArray jsonArray : planMap.values()) {
            boxPlanArray.addAll(jsonArray);
        }
        return boxPlanArray;
    }

    /**
     * Resolves the serial number to a production order entry id through the relation table, then
     * queries the order table for that single entry. A blank entry id or an empty field list
     * returns an empty array. Otherwise the result of queryDataJsonArray is returned unchanged,
     * which may be null on the K_AGENT path.
     */
    protected JSONArray getMftJsonArray(String serialNumber) {
        // 序列号对应的生产订单分录ID
        String snBillEntryId = getSnBillEntryId(serialNumber,"pom_mftorder");
        if (StringUtils.isEmpty(snBillEntryId)) {
            return new JSONArray();
        }
        // 生产订单字段
        List<String> mftOrderDataQuery = queryFieldsList("t_dw_pom_mftorder");
        if (CollectionUtils.isEmpty(mftOrderDataQuery)) {
            return new JSONArray();
        }
        // 按分录ID过滤生产订单数据
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        filter.put("fieldName", "treeentryentity_id");
        filter.put("compareType", "EQUAL");
        filter.put("value", snBillEntryId);
        filter.put("leftBrackets", 0);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "");
        filters.add(filter);
        return queryDataJsonArray("t_dw_pom_mftorder", mftOrderDataQuery, filters);
    }

    /**
     * Only the first relation row is used, so further entries of the same bill type for this
     * serial number are ignored. A missing row or a null entryid gives an empty string.
     */
    protected String getSnBillEntryId(String serialNumber,String formId) {
        JSONArray mftSnJsonArray = getBillSnJsonArray(serialNumber,formId);
        if (mftSnJsonArray == null || mftSnJsonArray.isEmpty()) {
            return "";
        }
        JSONObject jsonObject = mftSnJsonArray.getJSONObject(0);
        Object entryId = jsonObject.get("entryid");
        return Objects.isNull(entryId) ? "" : String.valueOf(entryId);
    }

    /**
     * Filters the relation table by snnumber AND billtype, each condition wrapped in its own pair
     * of brackets. The last condition has an empty logicOp because nothing follows it. If the
     * relation table's fields cannot be read, an empty array is returned without a data query.
     */
    protected JSONArray getBillSnJsonArray(String serialNumber,String formId) {
        List<String> billSnDataQuery = queryFieldsList("t_dw_sbs_billsnrelation");
        if (CollectionUtils.isEmpty(billSnDataQuery)) {
            return new JSONArray();
        }
        // 按序列号和单据类型过滤序列号关系数据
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
        return queryDataJsonArray("t_dw_sbs_billsnrelation", billSnDataQuery, filters);
    }

    /**
     * The mode is checked on every call. On the K_AGENT path the request is a JSON string with
     * dataspaceName, tableName, selectFields and filters. A missing K_AGENT config yields null
     * rather than an empty array, whereas the IGA path throws instead.
     */
    protected JSONArray queryDataJsonArray(String tableName, List<String> selectFieldsList, JSONArray filters) {
        // IGA模式走IGA链路，否则走K_AGENT
        if (EightDAgentConfigService.getInstance().isIgaMode()) {
            return queryDataJsonArrayViaIga(tableName, selectFieldsList, filters);
        }
        KAgentAPISyncModel kAgentModel = getKAgentAPISyncModel("K_AGENT");
        if (kAgentModel == null) {
            log.error("获取第三方应用同步配置信息失败。");
            return null;
        }
        JSONObject dataJson = new JSONObject();
        // 数据空间名称
        String spaceName = kAgentModel.getSpaceName();
        dataJson.put("dataspaceName", spaceName);
        // 表名称
        dataJson.put("tableName", tableName);
        // 查询字段
        dataJson.put("selectFields", selectFieldsList.toArray());
        // 查询过滤条件
        dataJson.put("filters", filters);

        // K_AGENT results pass through the same row conversion as IGA results.
        List<JSONObject> dwDataSet = KAgentAPISyncUtils.getDwDataSet(dataJson.toJSONString());
        return getBoxJsonArray(dwDataSet);
    }

    /**
     * IGA模式下通过IGA流式查询单表数据
     */
    private JSONArray queryDataJsonArrayViaIga(String tableName, List<String> selectFieldsList, JSONArray filters) {
        // Unlike the K_AGENT path, failures here raise RuntimeException. An absent or invalid
        // connection and a null dataset both throw, so callers such as fetchData see an exception
        // rather than an empty array. The space name and the preset flag come from the cached
        // connection info.
        DataCloudConnectionInfo connInfo = DataCloudApiClient.getInstance().getCachedConnectionInfo();
        if (connInfo == null || !connInfo.isValid()) {
            log.error("[IGA DC链路] 获取DataCloud连接信息失败，请检查IGA配置。");
            throw new RuntimeException("[IGA DC] Failed to get DataCloud connection info. Please check IGA configuration.");
        }

        String spaceName = connInfo.getSpaceName();
        Boolean preset = connInfo.getPreset();

        log.info("[IGA DC链路] queryDataJsonArray: tableName={}, fieldsCount={}", tableName,
                selectFieldsList != null ? selectFieldsList.size() : 0);

        List<JSONObject> dwDataSet = DataCloudApiClient.getInstance()
                .getDwDataSet(spaceName, tableName, selectFieldsList, filters, preset);

        if (dwDataSet == null) {
            log.error("[IGA DC链路] 流式查询返回null，表: {}", tableName);
            throw new RuntimeException(String.format("[IGA DC] Stream query returned null. Table: %s", tableName));
        }
        log.info("[IGA DC链路] queryDataJsonArray 成功: tableName={}, 返回{}条数据", tableName, dwDataSet.size());
        return getBoxJsonArray(dwDataSet);
    }

    /**
     * The first element of the dataset holds field metadata (name, alias, type) under data.fields.
     * Each later element holds one row's values under data.data, in the same order as the fields,
     * and each row becomes a JSONObject keyed by field name. An empty dataset gives an empty
     * array.
     */
    protected JSONArray getBoxJsonArray(List<JSONObject> dwDataSet) {
        if (dwDataSet.size() == 0) {
            return new JSONArray();
        }
        JSONObject fieldTypeData = dwDataSet.get(0);
        List<String> fieldNames = new ArrayList<>();
        List<java.util.Map<String,String>> fieldPropList = new ArrayList<>();
        if (fieldTypeData != null
                && (fieldTypeData.getBoolean("success_s") != null && fieldTypeData.getBoolean("success_s"))
                && fieldTypeData.getJSONObject("data") != null) {
            JSONArray fieldsJsonArray = fieldTypeData.getJSONObject("data").getJSONArray("fields");
            if (fieldsJsonArray != null && fieldsJsonArray.size() > 0) {
                for (Object fieldProperty : fieldsJsonArray) {
                    java.util.Map<String,String> fieldProp = new HashMap<>(3);
                    JSONObject field = (JSONObject) fieldProperty;
                    String fieldName = field.getString("name");
                    String alias = field.getString("alias");
                    String type = field.getString("type");
                    fieldProp.put("name",fieldName);
                    fieldProp.put("alias",alias);
                    fieldProp.put("type",type);
                    fieldPropList.add(fieldProp);

                    fieldNames.add(fieldName);
                }
            }
        }
        // 数据
        JSONArray boxJsonArray = new JSONArray();
        // 第一条是字段类型信息，需要剔除
        for (int i = 1; i < dwDataSet.size(); i++) {
            // Rows whose success_s flag is missing or false, or that lack data, are skipped
            // silently. A row with no value array, or with a value count different from the field
            // count, discards the whole result and returns an empty array. If the metadata element
            // was unsuccessful, fieldNames stays empty, so any row with values hits the count
            // mismatch.
            JSONObject dwData = dwDataSet.get(i);
            if ((dwData.getBoolean("success_s") == null || !dwData.getBoolean("success_s"))
                    || dwData.getJSONObject("data") == null) {
                continue;
            }
            JSONArray dataJsonArray = dwData.getJSONObject("data").getJSONArray("data");
            if (dataJsonArray == null) {
                log.error("数据格式不对，【data -> data -> data】为空。");
                return new JSONArray();
            }
            int size = dataJsonArray.size();
            if (fieldNames.size() != size) {
                log.error(String.format("数据字段类型定义数量【%1$s】和数据字段数量【%2$s】不一致。", fieldNames.size(), size));
                return new JSONArray();
            }
            // 一条数据
            JSONObject boxJson = new JSONObject();
            for (int j = 0; j < dataJsonArray.size(); j++) {
                String fieldName = fieldNames.get(j);
                Object fieldValue = dataJsonArray.get(j);
                String fieldType = fieldPropList.get(j).get("type");
                // DATE and DATETIME values become epoch milliseconds and are formatted in the
                // JVM's default time zone. In a UTC zone, for example, 86400000 becomes
                // "1970-01-02" or "1970-01-02 00:00:00". Null values are stored as null and other
                // types are kept as received. A fresh SimpleDateFormat per value avoids sharing
                // that non-thread-safe formatter.
                if(fieldValue != null){
                    if("DATE".equals(fieldType)){
                        long timestamp = KAgentCommonUtils.parseLong(fieldValue);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        fieldValue = sdf.format(new Date(timestamp));
                    }else if("DATETIME".equals(fieldType)){
                        long timestamp = KAgentCommonUtils.parseLong(fieldValue);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        fieldValue = sdf.format(new Date(timestamp));
                    }
                }
                boxJson.put(fieldName, fieldValue);
            }
            boxJsonArray.add(boxJson);
        }
        return boxJsonArray;
    }

    /**
     * Returns only the field names from the table metadata, in metadata order. A missing config
     * returns null. Absent metadata, a false or missing status, or no fields list each return an
     * empty list, so callers have to handle both null and empty.
     */
    protected List<String> queryFieldsList(String tableName) {
        // IGA模式走IGA链路，否则走K_AGENT
        if (EightDAgentConfigService.getInstance().isIgaMode()) {
            return queryFieldsListViaIga(tableName);
        }
        KAgentAPISyncModel kAgentModel = getKAgentAPISyncModel("K_AGENT");
        if (kAgentModel == null) {
            log.error("获取第三方应用同步配置信息失败。");
            return null;
        }

        JSONObject dataJson = new JSONObject();
        // 数据空间名称
        String spaceName = kAgentModel.getSpaceName();
        dataJson.put("dataspaceName", spaceName);
        // 表名称
        dataJson.put("tableName", tableName);
        JSONObject dwTableMeta = KAgentAPISyncUtils.getDwTableMeta(dataJson.toJSONString());
        if (dwTableMeta == null) {
            log.error(String.format("获取数据空间%1$s表名%2$s元数据为空。", spaceName, tableName));
            return Collections.emptyList();
        }
        // 结果
        Boolean status = dwTableMeta.getBoolean("status");
        if (status == null || !status) {
            log.error(String.format("获取数据空间%1$s表名%2$s元数据失败：%3$s。", spaceName, tableName,
                    dwTableMeta.getString("message")));
            return Collections.emptyList();
        }
        if (dwTableMeta.getJSONObject("data") == null || dwTableMeta.getJSONObject("data").getJSONArray("fields") == null) {
            return Collections.emptyList();
        }
        JSONArray fieldsJsonArray = dwTableMeta.getJSONObject("data").getJSONArray("fields");
        List<String> fieldNames = new ArrayList<>(fieldsJsonArray.size());
        for (Object fieldProperty : fieldsJsonArray) {
            JSONObject field = (JSONObject) fieldProperty;
            String fieldName = field.getString("name");
            fieldNames.add(fieldName);
        }
        return fieldNames;
    }

    /**
     * IGA field lists are cached in this AppCache region, keyed by table name and stored as one
     * comma-joined string.
     */
    private static final String TABLE_FIELDS_CACHE_REGION = "pqt_dc_table_fields";
    /**
     * Lifetime in seconds passed to AppCache.put. After 300 seconds a table's fields are fetched
     * again from DataCloud.
     */
    private static final int TABLE_FIELDS_CACHE_TTL_SEC = 300; // 5分钟

    /**
     * IGA模式下通过IGA数据服务获取表字段信息，结果缓存在 AppCache 中
     */
    private List<String> queryFieldsListViaIga(String tableName) {
        // 1. 尝试从AppCache缓存获取
        try {
            // Cache failures on read or write are only logged, so the lookup falls through to
            // DataCloud. Only a non-empty cached string counts as a hit. Splitting it on commas
            // rebuilds the list, which is fixed-size because it comes from Arrays.asList.
            String cachedFields = AppCache.get(TABLE_FIELDS_CACHE_REGION).get(tableName, String.class);
            if (cachedFields != null && !cachedFields.isEmpty()) {
                log.info("[IGA DC链路] queryFieldsList 命中缓存: tableName={}", tableName);
                return Arrays.asList(cachedFields.split(","));
            }
        } catch (Exception e) {
            log.warn("[IGA DC链路] 读取表字段缓存异常，继续请求DC: tableName={}", tableName);
        }

        // 2. 缓存未命中，调用DC
        DataCloudConnectionInfo connInfo = DataCloudApiClient.getInstance().getCachedConnectionInfo();
        if (connInfo == null || !connInfo.isValid()) {
            log.error("[IGA DC链路] 获取DataCloud连接信息失败，请检查IGA配置。");
            throw new RuntimeException("[IGA DC] Failed to get DataCloud connection info. Please check IGA configuration.");
        }

        String spaceName = connInfo.getSpaceName();
        Boolean preset = connInfo.getPreset();

        log.info("[IGA DC链路] queryFieldsList: tableName={}", tableName);

        // A null metadata response or a false or missing status throws, unlike the K_AGENT path.
        // Metadata without data.fields returns an empty list and skips the cache write.
        JSONObject dwTableMeta = DataCloudApiClient.getInstance().getDwTableMeta(spaceName, tableName, preset);
        if (dwTableMeta == null) {
            log.error("[IGA DC链路] 获取表元数据返回null，表: {}", tableName);
            throw new RuntimeException(String.format("[IGA DC] Table metadata returned null. Table: %s", tableName));
        }

        Boolean status = dwTableMeta.getBoolean("status");
        if (status == null || !status) {
            log.error("[IGA DC链路] 获取表元数据失败，表: {}", tableName);
            throw new RuntimeException(String.format("[IGA DC] Failed to get table metadata. Table: %s", tableName));
        }

        if (dwTableMeta.getJSONObject("data") == null || dwTableMeta.getJSONObject("data").getJSONArray("fields") == null) {
            return Collections.emptyList();
        }
        JSONArray fieldsJsonArray = dwTableMeta.getJSONObject("data").getJSONArray("fields");
        List<String> fieldNames = new ArrayList<>(fieldsJsonArray.size());
        for (Object fieldProperty : fieldsJsonArray) {
            JSONObject field = (JSONObject) fieldProperty;
            fieldNames.add(field.getString("name"));
        }

        // 3. 写缓存
        try {
            // Stores the names as one comma-joined string for the cache read above. A failed write
            // still returns the freshly read list.
            String fieldsStr = StringUtils.join(",", fieldNames);
            AppCache.get(TABLE_FIELDS_CACHE_REGION).put(tableName, fieldsStr, TABLE_FIELDS_CACHE_TTL_SEC);
            log.info("[IGA DC链路] queryFieldsList 结果已缓存: tableName={}, fieldsCount={}", tableName, fieldNames.size());
        } catch (Exception e) {
            log.warn("[IGA DC链路] 写入表字段缓存异常: tableName={}", tableName);
        }

        return fieldNames;
    }

    /**
     * Works in two steps. First it reads the relation rows for any of the given serial numbers
     * with bill type im_mdc_mftmanuinbill and de-duplicates their entryid values into a set of
     * strings. Then it queries the inbound bill table with billentry_id IN that set. For example,
     * serial numbers A and B mapping to entries 11, 11 and 12 give {"11", "12"}. No relation rows,
     * or no inbound-bill fields, return an empty array.
     */
    protected JSONArray getMANUINBillData(Set<String> serialNumberSet) {
        // 序列号对应的生产入库单分录
        List<String> billSnDataQuery = queryFieldsList("t_dw_sbs_billsnrelation");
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
        JSONArray stockSns = queryDataJsonArray("t_dw_sbs_billsnrelation", billSnDataQuery, filters);
        if (stockSns == null || stockSns.size() == 0){
            return new JSONArray();
        }
        List<String> inBillDataQuery = queryFieldsList("t_dw_im_mdc_mftmanuinbill");
        if (inBillDataQuery == null || inBillDataQuery.size() == 0){
            return new JSONArray();
        }
        Set<String> mftEntryId = new HashSet<>();
        for (Object stockSn : stockSns) {
            JSONObject jsonObject = (JSONObject) stockSn;
            Object entryId = jsonObject.get("entryid");
            if (!Objects.isNull(entryId)){
                mftEntryId.add(String.valueOf(entryId));
            }
        }
        // Unlike buildSerialNumberFilters, the IN value here is passed as the set itself rather
        // than as a string.
        JSONArray imFilters = new JSONArray();
        JSONObject imFilter = new JSONObject();
        imFilter.put("fieldName", "billentry_id");
        imFilter.put("compareType", "IN");
        imFilter.put("value", mftEntryId);
        imFilter.put("leftBrackets", 0);
        imFilter.put("rightBrackets", 0);
        imFilter.put("logicOp", "");
        imFilters.add(imFilter);
        return queryDataJsonArray("t_dw_im_mdc_mftmanuinbill",inBillDataQuery,imFilters);
    }

    /**
     * Reads the inventory balance rows whose tracknumber_number equals trackNo, using a single
     * condition. An empty field list returns an empty array. Otherwise the result of
     * queryDataJsonArray is passed through, possibly null on the K_AGENT path.
     */
    protected JSONArray getInvBalance(String trackNo){
        List<String> inventoryDataQuery = queryFieldsList("t_dw_inventory");
        if (inventoryDataQuery == null || inventoryDataQuery.size() == 0){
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
        return queryDataJsonArray("t_dw_inventory",inventoryDataQuery,imFilters);
    }
}
