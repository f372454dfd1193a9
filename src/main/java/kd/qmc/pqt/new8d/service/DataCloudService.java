/*
 * Queries a DataCloud data space through DataCloudApiClient and turns its streamed row responses
 * into a JSONArray of JSONObjects keyed by field name. fetchData resolves the space name and
 * preset flag, preferring the client's cached connection info and falling back to
 * EightDAgentConfigService. When no columns are given it takes them from getTableFields, then
 * calls getDwDataSet and passes the rows to parseStreamResponse, which turns DATE and DATETIME
 * epoch values into formatted strings. The single instance shares a per-table field cache across
 * all callers. FilterBuilder assembles the filters array for fetchData, attaching brackets and
 * logic operators to the most recently added condition.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.model.DataCloudConnectionInfo;
import kd.qmc.pqt.new8d.utils.DataCloudApiClient;

/**
 * DataCloud 数据查询服务
 */
public class DataCloudService {

    private static final Log log = LogFactory.getLog(DataCloudService.class);

    /**
     * Eager singleton, so every caller shares the same tableFieldsCache.
     */
    private static final DataCloudService INSTANCE = new DataCloudService();

    /**
     * Every streamed row must carry this flag as true: a data row without it is skipped, and if
     * the header row lacks it the whole parse returns empty.
     */
    private static final String RESULT_SUCCESS_S = "success_s";
    private static final String RESULT_DATA = "data";
    private static final String RESULT_FIELDS = "fields";
    private static final String FIELDS_NAME = "name";
    private static final String FIELDS_TYPE = "type";

    private static final String FIELDS_TYPE_DATE = "DATE";
    private static final String FIELDS_TYPE_DATETIME = "DATETIME";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; both formats use
     * the JVM default time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<SimpleDateFormat> DATETIME_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Table name to unmodifiable field list; only non-empty lists are stored, so a failed or empty
     * lookup is retried on the next call, and the shown code never evicts entries.
     */
    private final Map<String, List<String>> tableFieldsCache = new ConcurrentHashMap<>();

    private DataCloudService() {
    }

    public static DataCloudService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询数据（动态获取字段）
     */
    public JSONArray fetchData(String tableName, List<String> selectFields, JSONArray filters) {
        // Without a space name no API call is made; every failure path here returns an empty
        // array, so callers cannot tell an error apart from no data.
        String spaceName = getSpaceName();
        if (spaceName == null || spaceName.isEmpty()) {
            log.error("DataCloudService - 数据空间名称未配置");
            return new JSONArray();
        }

        // May be null, and it is passed through to the client unchanged.
        Boolean preset = getPreset();

        // An empty list is treated like null, meaning all columns; reassigning the parameter
        // leaves the caller's list untouched.
        if (selectFields == null || selectFields.isEmpty()) {
            selectFields = getTableFields(tableName);
            if (selectFields == null || selectFields.isEmpty()) {
                log.error("DataCloudService - 获取表字段失败: {}", tableName);
                return new JSONArray();
            }
        }

        List<JSONObject> dwDataSet = DataCloudApiClient.getInstance().getDwDataSet(spaceName, tableName, selectFields, filters, preset);

        // Row 0 of the stream is the field header, so a list holding only that header still yields
        // an empty result from parseStreamResponse.
        if (dwDataSet == null || dwDataSet.isEmpty()) {
            log.warn("DataCloudService - 查询结果为空: tableName={}", tableName);
            return new JSONArray();
        }

        return parseStreamResponse(dwDataSet);
    }

    /**
     * 查询数据（不指定字段，查询所有字段）
     */
    public JSONArray fetchData(String tableName, JSONArray filters) {
        // Passing null makes the column list come from getTableFields, which is cached after its
        // first successful lookup.
        return fetchData(tableName, null, filters);
    }

    /**
     * 获取表字段列表（带缓存）
     */
    public List<String> getTableFields(String tableName) {
        // A hit returns the shared unmodifiable list, skipping the space-name check and the
        // metadata call entirely.
        List<String> cachedFields = tableFieldsCache.get(tableName);
        if (cachedFields != null && !cachedFields.isEmpty()) {
            log.debug("DataCloudService - 从缓存获取表字段: {}", tableName);
            return cachedFields;
        }

        String spaceName = getSpaceName();
        if (spaceName == null || spaceName.isEmpty()) {
            log.error("DataCloudService - 数据空间名称未配置");
            return Collections.emptyList();
        }

        Boolean preset = getPreset();

        // Expected shape: {status: true, data: {fields: [{name: ...}, ...]}}; each failed step
        // below logs and returns an immutable empty list.
        JSONObject tableMeta = DataCloudApiClient.getInstance().getDwTableMeta(spaceName, tableName, preset);
        if (tableMeta == null) {
            log.error("DataCloudService - 获取表元数据失败: spaceName={}, tableName={}", spaceName, tableName);
            return Collections.emptyList();
        }

        // A missing status and a false status are both treated as failure.
        Boolean status = tableMeta.getBoolean("status");
        if (status == null || !status) {
            String message = tableMeta.getString("message");
            log.error("DataCloudService - 获取表元数据失败: {}, tableName={}, message={}", spaceName, tableName, message);
            return Collections.emptyList();
        }

        JSONObject data = tableMeta.getJSONObject("data");
        if (data == null) {
            log.error("DataCloudService - 表元数据 data 为空: tableName={}", tableName);
            return Collections.emptyList();
        }

        JSONArray fields = data.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            log.warn("DataCloudService - 表字段列表为空: tableName={}", tableName);
            return Collections.emptyList();
        }

        List<String> fieldNames = new ArrayList<>(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String fieldName = field.getString(FIELDS_NAME);
            // Entries without a name are dropped, so the result can be shorter than the fields
            // array.
            if (fieldName != null && !fieldName.isEmpty()) {
                fieldNames.add(fieldName);
            }
        }

        if (!fieldNames.isEmpty()) {
            // The cache holds an unmodifiable view over fieldNames; later calls receive that view,
            // while this first call returns fieldNames itself.
            tableFieldsCache.put(tableName, Collections.unmodifiableList(fieldNames));
            log.info("DataCloudService - 缓存表字段: tableName={}, fieldCount={}", tableName, fieldNames.size());
        }

        return fieldNames;
    }

    /**
     * 解析流式响应数据（使用第0行的 fields 元信息）
     * 第0行：成功响应，包含 fields（字段定义）
     * 第1行+：数据行，包含 data.data（实际数据值）
     */
    public JSONArray parseStreamResponse(List<JSONObject> dwDataSet) {
        if (dwDataSet == null || dwDataSet.isEmpty()) {
            return new JSONArray();
        }

        // Row 0 is the header, shaped {success_s: true, data: {fields: [{name, type}, ...]}}; its
        // field order fixes the column position of every data value.
        JSONObject fieldTypeData = dwDataSet.get(0);
        if (fieldTypeData == null) {
            log.error("DataCloudService - 流式响应第0行为空");
            return new JSONArray();
        }

        Boolean success = fieldTypeData.getBoolean(RESULT_SUCCESS_S);
        if (success == null || !success) {
            log.error("DataCloudService - 流式响应第0行 success_s 不为 true");
            return new JSONArray();
        }

        JSONObject dataObj = fieldTypeData.getJSONObject(RESULT_DATA);
        if (dataObj == null) {
            log.error("DataCloudService - 流式响应第0行 data 为空");
            return new JSONArray();
        }

        JSONArray fieldsArray = dataObj.getJSONArray(RESULT_FIELDS);
        if (fieldsArray == null || fieldsArray.isEmpty()) {
            log.error("DataCloudService - 流式响应第0行 fields 为空");
            return new JSONArray();
        }

        // Both lists grow in step, so index j means the same column in each; a nameless field is
        // dropped from both, which leaves fieldNames shorter than every data row, and those rows
        // then fail the count check below.
        List<String> fieldNames = new ArrayList<>(fieldsArray.size());
        List<Map<String, String>> fieldProps = new ArrayList<>(fieldsArray.size());
        for (int i = 0; i < fieldsArray.size(); i++) {
            JSONObject field = fieldsArray.getJSONObject(i);
            String name = field.getString(FIELDS_NAME);
            String type = field.getString(FIELDS_TYPE);
            if (name != null && !name.isEmpty()) {
                fieldNames.add(name);
                Map<String, String> prop = new HashMap<>(2);
                prop.put(FIELDS_NAME, name);
                // A missing type defaults to STRING, which convertFieldValue returns unchanged.
                prop.put(FIELDS_TYPE, type != null ? type : "STRING");
                fieldProps.add(prop);
            } else {
                log.warn("DataCloudService - 字段名称为空，索引: {}", i);
            }
        }

        if (fieldNames.isEmpty()) {
            log.error("DataCloudService - 未解析到任何有效字段");
            return new JSONArray();
        }

        JSONArray resultArray = new JSONArray();
        // Starts at 1 because row 0 holds only the header.
        for (int i = 1; i < dwDataSet.size(); i++) {
            JSONObject dwData = dwDataSet.get(i);
            if (dwData == null) {
                continue;
            }

            // Problems within a single row (null row, failed flag, missing data object) skip that
            // row only and parsing continues.
            Boolean rowSuccess = dwData.getBoolean(RESULT_SUCCESS_S);
            if (rowSuccess == null || !rowSuccess) {
                log.warn("DataCloudService - 第{}行 success_s 不为 true，跳过", i);
                continue;
            }

            JSONObject rowDataObj = dwData.getJSONObject(RESULT_DATA);
            if (rowDataObj == null) {
                log.warn("DataCloudService - 第{}行 data 为空，跳过", i);
                continue;
            }

            // Values sit in data.data as a positional array aligned with the header; unlike the
            // other row checks, a missing array discards all rows parsed so far and returns empty.
            JSONArray dataArray = rowDataObj.getJSONArray(RESULT_DATA);
            if (dataArray == null) {
                log.error("DataCloudService - 第{}行 data.data 为空，停止解析", i);
                return new JSONArray();
            }

            // Example: with a three-field header, a row whose data array is [a, b] is logged and
            // skipped instead of being partly mapped.
            if (fieldNames.size() != dataArray.size()) {
                log.error("DataCloudService - 字段数量不一致：期望 {}，实际 {}，跳过第{}行",
                        fieldNames.size(), dataArray.size(), i);
                continue;
            }

            JSONObject rowJson = new JSONObject();
            for (int j = 0; j < dataArray.size() && j < fieldNames.size(); j++) {
                String fieldName = fieldNames.get(j);
                Object fieldValue = dataArray.get(j);
                String fieldType = fieldProps.get(j).get(FIELDS_TYPE);

                // Null values skip conversion and are stored as explicit null entries under their
                // field name.
                if (fieldValue != null) {
                    fieldValue = convertFieldValue(fieldValue, fieldType);
                }

                // If two header fields share a name, the later column's value replaces the earlier
                // one in this row object.
                rowJson.put(fieldName, fieldValue);
            }

            resultArray.add(rowJson);
        }

        log.debug("DataCloudService - 解析完成，共 {} 行数据", resultArray.size());
        return resultArray;
    }

    /**
     * 获取数据空间名称（优先从缓存的连接信息获取）
     */
    private String getSpaceName() {
        // Read fresh on every call; a non-empty name from the client's cached connection info
        // wins, and a null or empty one falls through to configuration.
        DataCloudConnectionInfo connInfo = DataCloudApiClient.getInstance().getCachedConnectionInfo();
        if (connInfo != null && connInfo.getSpaceName() != null && !connInfo.getSpaceName().isEmpty()) {
            return connInfo.getSpaceName();
        }
        return EightDAgentConfigService.getInstance().getDataCloudSpaceName();
    }

    /**
     * 获取 preset 配置（优先从缓存的连接信息获取）
     */
    private Boolean getPreset() {
        DataCloudConnectionInfo connInfo = DataCloudApiClient.getInstance().getCachedConnectionInfo();
        if (connInfo != null && connInfo.getPreset() != null) {
            return connInfo.getPreset();
        }
        // A false config value becomes null rather than Boolean.FALSE, so an explicit FALSE can
        // only come from the cached connection info.
        return EightDAgentConfigService.getInstance().isDataCloudPreset() ? Boolean.TRUE : null;
    }

    /**
     * 根据字段类型转换原始值
     */
    private Object convertFieldValue(Object value, String fieldType) {
        // A null type, like any type other than DATE or DATETIME, leaves the value untouched.
        if (value == null || fieldType == null) {
            return value;
        }

        // Makes the match case-insensitive, so "date" and "Date" convert like "DATE".
        String upperType = fieldType.toUpperCase();

        try {
            if (FIELDS_TYPE_DATE.equals(upperType)) {
                // The value is read as milliseconds since the epoch: 1700000000000, as a number or
                // a numeric string, becomes a yyyy-MM-dd string, while zero, negative or
                // unparseable values are returned as they came.
                long timestamp = parseLong(value);
                if (timestamp > 0) {
                    return DATE_FORMAT.get().format(new Date(timestamp));
                }
                return value;
            }

            if (FIELDS_TYPE_DATETIME.equals(upperType)) {
                long timestamp = parseLong(value);
                if (timestamp > 0) {
                    return DATETIME_FORMAT.get().format(new Date(timestamp));
                }
                return value;
            }

            return value;
        } catch (Exception e) {
            log.warn("DataCloudService - 日期转换失败: value={}, type={}, error={}",
                    value, fieldType, e.getMessage());
            return value;
        }
    }

    /**
     * Returns 0 for null or non-numeric input, which convertFieldValue treats as "not a
     * timestamp"; Number values are truncated by longValue, and a string such as "1.5" fails
     * Long.parseLong and yields 0.
     */
    private long parseLong(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 筛选条件构建器
     *
     * 比较方式：
     * - EQUAL: "值"
     * - NOT_EQUAL: "值"
     * - LESS: "值"（小于）
     * - LESS_EQUAL: "值"（小于等于）
     * - GREATER: "值"（大于）
     * - GREATER_EQUAL: "值"（大于等于）
     * - INCLUDE: "值"（包含/模糊匹配）
     * - IN: "[\"值1\", \"值2\", \"值3\"]"（包含于数组）
     * - NULL: ""（为空，值为空字符串）
     * - NOT_NULL: ""（不为空，值为空字符串）
     */
    public static class FilterBuilder {
        /**
         * Each entry is {fieldName, compareType, value, leftBrackets, rightBrackets, logicOp},
         * with bracket counts held as strings; and() and or() write logicOp onto the last entry,
         * so an operator is called after the condition it follows.
         */
        private final JSONArray filters;
        /**
         * Holds a left-bracket count requested while the builder is still empty; the next
         * addFilter uses it once and then resets it to 0.
         */
        private int pendingLeftBrackets = 0;

        private FilterBuilder() {
            this.filters = new JSONArray();
        }

        public static FilterBuilder create() {
            return new FilterBuilder();
        }

        /**
         * 等于（EQUAL）
         */
        public FilterBuilder equal(String fieldName, String value) {
            addFilter(fieldName, "EQUAL", value, "0", "0", "");
            return this;
        }

        /**
         * 不等于（NOT_EQUAL）
         */
        public FilterBuilder notEqual(String fieldName, String value) {
            addFilter(fieldName, "NOT_EQUAL", value, "0", "0", "");
            return this;
        }

        /**
         * 包含于（IN）
         */
        public FilterBuilder in(String fieldName, Collection<?> values) {
            // The collection is sent as a JSON array string, e.g. values A and B give the value
            // ["A","B"].
            JSONArray valueArray = new JSONArray();
            valueArray.addAll(values);
            addFilter(fieldName, "IN", valueArray.toJSONString(), "0", "0", "");
            return this;
        }

        /**
         * 包含/模糊匹配（INCLUDE）
         */
        public FilterBuilder like(String fieldName, String value) {
            addFilter(fieldName, "INCLUDE", value, "0", "0", "");
            return this;
        }

        /**
         * 大于（GREATER）
         */
        public FilterBuilder greaterThan(String fieldName, String value) {
            addFilter(fieldName, "GREATER", value, "0", "0", "");
            return this;
        }

        /**
         * 大于等于（GREATER_EQUAL）
         */
        public FilterBuilder greaterEqual(String fieldName, String value) {
            addFilter(fieldName, "GREATER_EQUAL", value, "0", "0", "");
            return this;
        }

        /**
         * 小于（LESS）
         */
        public FilterBuilder lessThan(String fieldName, String value) {
            addFilter(fieldName, "LESS", value, "0", "0", "");
            return this;
        }

        /**
         * 小于等于（LESS_EQUAL）
         */
        public FilterBuilder lessEqual(String fieldName, String value) {
            addFilter(fieldName, "LESS_EQUAL", value, "0", "0", "");
            return this;
        }

        /**
         * 为空（NULL），值为空字符串
         */
        public FilterBuilder isNull(String fieldName) {
            // NULL and NOT_NULL take no operand, so the value is an empty string.
            addFilter(fieldName, "NULL", "", "0", "0", "");
            return this;
        }

        /**
         * 不为空（NOT_NULL），值为空字符串
         */
        public FilterBuilder notNull(String fieldName) {
            addFilter(fieldName, "NOT_NULL", "", "0", "0", "");
            return this;
        }

        /**
         * 逻辑与（AND）
         */
        public FilterBuilder and() {
            // On an empty builder this has no effect, since there is no condition to attach the
            // operator to.
            setLastLogicOp("AND");
            return this;
        }

        /**
         * 逻辑或（OR）
         */
        public FilterBuilder or() {
            setLastLogicOp("OR");
            return this;
        }

        /**
         * 添加左括号
         */
        public FilterBuilder leftBrackets(int count) {
            // Once a condition exists, this overwrites that condition's count rather than adding
            // to it or applying to the next one; only on an empty builder is the count held for
            // the next condition.
            if (!filters.isEmpty()) {
                JSONObject lastFilter = filters.getJSONObject(filters.size() - 1);
                lastFilter.put("leftBrackets", String.valueOf(count));
            } else {
                pendingLeftBrackets = count;
            }
            return this;
        }

        /**
         * 添加右括号
         */
        public FilterBuilder rightBrackets(int count) {
            // Unlike leftBrackets, a call on an empty builder is dropped and not kept for later.
            if (!filters.isEmpty()) {
                JSONObject lastFilter = filters.getJSONObject(filters.size() - 1);
                lastFilter.put("rightBrackets", String.valueOf(count));
            }
            return this;
        }

        /**
         * 构建筛选条件数组
         */
        public JSONArray build() {
            // Returns the live array, not a copy, so any later builder calls still change it.
            return filters;
        }

        /**
         * Every public method passes "0", "0" and "", so brackets and operators only arrive
         * through the pending count or the setters that edit the last entry.
         */
        private void addFilter(String fieldName, String compareType, String value,
                               String leftBrackets, String rightBrackets, String logicOp) {
            JSONObject filter = new JSONObject();
            filter.put("fieldName", fieldName);
            filter.put("compareType", compareType);
            filter.put("value", value);
            // Only a positive pending count is applied; a zero or negative count falls back to the
            // default "0".
            if (pendingLeftBrackets > 0) {
                filter.put("leftBrackets", String.valueOf(pendingLeftBrackets));
                pendingLeftBrackets = 0;
            } else {
                filter.put("leftBrackets", leftBrackets);
            }
            filter.put("rightBrackets", rightBrackets);
            filter.put("logicOp", logicOp);
            filters.add(filter);
        }

        private void setLastLogicOp(String logicOp) {
            if (!filters.isEmpty()) {
                JSONObject lastFilter = filters.getJSONObject(filters.size() - 1);
                lastFilter.put("logicOp", logicOp);
            }
        }
    }
}
