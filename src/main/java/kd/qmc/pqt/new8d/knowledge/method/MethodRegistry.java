/*
 * Stores and reads 8D analysis method entries on a platform form, and links them to cases through
 * a SQL relation table. Writes go through save or saveAll, which give new records a generated
 * number, status A and enable 1, then copy model fields through setMethodFields. Reads go through
 * QueryServiceHelper with buildSelectFields and map rows back with convertToAnalysisMethod. Large
 * text is written twice: the full text in a tag column and a short summary in the main column, and
 * reads prefer the tag column. Read methods log failures and return empty results, while entity
 * writes rethrow them as RuntimeException.
 */
package kd.qmc.pqt.new8d.knowledge.method;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.pqt.new8d.knowledge.model.AnalysisMethod;

/**
 * 8D方法库注册表 — 管理pqt_8danalysis_method的方法知识条目
 *
 * 方法实体通过 BusinessDataServiceHelper 或 QueryServiceHelper 读写，
 * 案例-方法关联通过 SQL 读写关联表。
 */
public enum MethodRegistry {
    /**
     * The single enum constant is one shared registry that holds no per-call state; getInstance
     * returns the same object.
     */
    INSTANCE;

    private static final Log logger = LogFactory.getLog(MethodRegistry.class);
    /**
     * Form id used by every entity load, query, save and delete below; case links are not on this
     * form but in REL_TABLE_NAME.
     */
    private static final String METHOD_FORM_ID = "pqt_8danalysis_method";
    /**
     * The table name is concatenated into the raw SQL strings and is also the key passed to
     * DB.genLongIds when relation row ids are allocated.
     */
    private static final String REL_TABLE_NAME = "t_pqt_8dcase_method_rel";
    /**
     * Route name for every relation-table statement, selecting which database the SQL runs
     * against.
     */
    private static final String REL_DB_ROUTE = "qmc";

    public static MethodRegistry getInstance() {
        return INSTANCE;
    }

    // ── 字段名常量 ───────────────────────────────────────
    private static class MethodField {
        /**
         * Field keys shared by the select list, the filters and the setters; each must match the
         * form's field key, or queries fail and are logged as empty results.
         */
        static final String ID = "id";
        static final String NUMBER = "number";
        static final String NAME = "name";
        /**
         * Status values used here are A for new records, B after submitMethod and C after
         * enableMethod; only C counts as enabled in the queries.
         */
        static final String DATA_STATUS = "status";
        /**
         * Stored as the string "1" on every new record and never changed by this class, so in
         * practice the status value decides whether a method is enabled.
         */
        static final String ENABLE = "enable";
        static final String CATEGORY = "category";
        static final String APPLICABLE_STAGES = "applicable_stages";
        static final String DESCRIPTION = "description";
        /**
         * Each key ending in _TAG holds the full text written by setLargeTextField, while its
         * paired key holds only a shortened summary.
         */
        static final String DESCRIPTION_TAG = "description_tag";
        static final String TOOLS = "tools";
        static final String TOOLS_TAG = "tools_tag";
        static final String EXECUTION_STEPS = "execution_steps";
        static final String EXECUTION_STEPS_TAG = "execution_steps_tag";
        static final String OUTPUT_FORMAT = "output_format";
        static final String OUTPUT_FORMAT_TAG = "output_format_tag";
        static final String PROMPT_TEMPLATE = "prompt_template";
        static final String PROMPT_TEMPLATE_TAG = "prompt_template_tag";
        static final String SOURCE_CASEID = "source_caseid";
        static final String REVIEWED_BY = "reviewed_by";
        static final String REVIEWED_AT = "reviewed_at";
        static final String CREATE_TIME = "createtime";
        static final String MODIFY_TIME = "modifytime";
    }

    /**
     * 保存或更新一条方法条目
     *
     * @param method 方法对象
     */
    public void save(AnalysisMethod method) {
        // A null argument only logs a warning and returns, so the caller gets no signal that
        // nothing was saved.
        if (method == null) {
            logger.warn("[MethodRegistry] save方法参数为null");
            return;
        }

        try {
            DynamicObject obj;
            boolean isNewRecord = false;

            // With an id present, the stored record is loaded and updated; if none exists, a new
            // object keeps the caller's id instead of generating one.
            Long methodPkId = method.getId();
            if (methodPkId != null) {
                QFilter filter = new QFilter(MethodField.ID, "=", methodPkId);
                obj = BusinessDataServiceHelper.loadSingle(
                        METHOD_FORM_ID,
                        new QFilter[]{filter}
                );
                if (obj == null) {
                    obj = BusinessDataServiceHelper.newDynamicObject(METHOD_FORM_ID);
                    obj.set(MethodField.ID, methodPkId);
                    isNewRecord = true;
                }
            } else {
                // Without an id, a fresh long id is generated and written back into the model, so
                // the caller can refer to the saved row afterwards.
                obj = BusinessDataServiceHelper.newDynamicObject(METHOD_FORM_ID);
                Long id = ID.genLongId();
                obj.set(MethodField.ID, id);
                method.setId(id);
                isNewRecord = true;
            }

            // Number, status A and enable 1 are defaulted only for new records, so existing
            // records keep their number. setMethodFields then sets the model's status when it has
            // one; an existing record saved without a status keeps its stored one.
            if (isNewRecord) {
                obj.set(MethodField.NUMBER, generateMethodNumber());
                obj.set(MethodField.DATA_STATUS, "A");
                obj.set(MethodField.ENABLE, "1");
            }

            // 设置方法字段
            setMethodFields(obj, method);

            // Modify time is stamped on every save; createtime is never set here, although every
            // list query orders by it.
            obj.set(MethodField.MODIFY_TIME, new Date());
            SaveServiceHelper.save(new DynamicObject[]{obj});
            logger.info("[MethodRegistry] 保存方法成功: id={}, name={}",
                    method.getId() != null ? method.getId() : null,
                    method.getName());

        } catch (Exception e) {
            // Every failure is wrapped as an unchecked exception; a newly generated id may already
            // be in the model even though nothing was stored.
            logger.error("[MethodRegistry] 保存方法失败: id={}", method.getId(), e);
            throw new RuntimeException("Failed to save method.", e);
        }
    }

    /**
     * 按ID精确查询方法
     */
    public AnalysisMethod findById(Long id) {
        // A null id returns null without querying, the same result as a missing record.
        if (id == null) {
            return null;
        }

        try {
            QFilter filter = new QFilter(MethodField.ID, "=", id);
            // queryOne returns a plain data row with only the selected fields, which
            // convertToAnalysisMethod then maps.
            DynamicObject obj = QueryServiceHelper.queryOne(
                    METHOD_FORM_ID,
                    buildSelectFields(),
                    new QFilter[]{filter}
            );
            return obj != null ? convertToAnalysisMethod(obj) : null;
        } catch (Exception e) {
            // Query errors also return null, so callers cannot tell a failure from a missing
            // record.
            logger.error("[MethodRegistry] 查询方法失败: id={}", id, e);
            return null;
        }
    }

    /**
     * 删除一条方法条目
     */
    public void delete(Long id) {
        if (id == null) {
            logger.warn("[MethodRegistry] delete方法参数为空");
            return;
        }

        try {
            QFilter filter = new QFilter(MethodField.ID, "=", id);
            // Only the method entity is deleted; relation rows that point at it stay behind, and
            // findEnabledByIds simply finds no entity for those ids.
            DeleteServiceHelper.delete(
                    METHOD_FORM_ID,
                    new QFilter[]{filter}
            );
            logger.info("[MethodRegistry] 删除方法成功: id={}", id);
        } catch (Exception e) {
            logger.error("[MethodRegistry] 删除方法失败: id={}", id, e);
            throw new RuntimeException("Failed to delete method.", e);
        }
    }

    /**
     * 按案例ID查询关联方法
     *
     * 通过 SQL 关联表 t_pqt_8dcase_method_rel 查找，再通过 in 查询方法实体。
     * 注意：只返回已启用的方法，通过 findEnabledByIds 过滤。
     */
    public List<AnalysisMethod> findByCaseId(String caseid) {
        List<AnalysisMethod> result = new ArrayList<>();
        // A null or blank case id returns an empty, mutable list without touching the database.
        if (caseid == null || caseid.trim().isEmpty()) {
            return result;
        }

        try {
            // 通过 SQL 关联表获取方法ID列表
            String sql = "SELECT fmethodid FROM " + REL_TABLE_NAME
                    + " WHERE fcaseid = ?";
            // The first step reads method ids from the relation table using a bound case id
            // parameter; duplicate links stay in the list.
            List<Long> methodIds = DB.query(
                    DBRoute.of(REL_DB_ROUTE), sql, new Object[]{caseid},
                    rs -> {
                        List<Long> ids = new ArrayList<>(16);
                        while (rs.next()) {
                            // Per JDBC, getLong returns 0 for an SQL NULL, so a null column
                            // becomes id 0 in the list.
                            long methodId = rs.getLong(1);
                            ids.add(methodId);
                        }
                        return ids;
                    });

            if (methodIds == null || methodIds.isEmpty()) {
                return result;
            }

            // 通过 in 查询方法实体，过滤已启用的
            return findEnabledByIds(methodIds);
        } catch (Exception e) {
            // A failure in either step yields an empty list rather than an exception.
            logger.error("[MethodRegistry] 按案例ID查询方法失败: caseid={}", caseid, e);
            return result;
        }
    }

    /**
     * 按类别查询方法
     */
    public List<AnalysisMethod> findByCategory(String category) {
        List<AnalysisMethod> result = new ArrayList<>();
        if (category == null || category.isEmpty()) {
            return result;
        }

        try {
            // Category is matched exactly, with no trimming or case folding; an empty string
            // returns early above.
            QFilter filter = new QFilter(MethodField.CATEGORY, "=", category);
            DynamicObjectCollection objects = QueryServiceHelper.query(
                    METHOD_FORM_ID,
                    buildSelectFields(),
                    new QFilter[]{filter},
                    MethodField.CREATE_TIME + " DESC"
            );

            // Rows come newest first; if a conversion throws midway, the catch below returns the
            // rows already added.
            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(convertToAnalysisMethod(obj));
                }
            }
            logger.debug("[MethodRegistry] 按类别查询方法: category={}, count={}", category, result.size());
        } catch (Exception e) {
            logger.error("[MethodRegistry] 按类别查询方法失败: category={}", category, e);
        }
        return result;
    }

    /**
     * 查询全部已启用的方法
     *
     * 查询条件：status=C 且 enable=1
     */
    public List<AnalysisMethod> findEnabledMethods() {
        List<AnalysisMethod> result = new ArrayList<>();

        try {
            // 查询：status=C 且 enable=1
            QFilter statusFilter = new QFilter(MethodField.DATA_STATUS, "=", "C");
            QFilter enableFilter = new QFilter(MethodField.ENABLE, "=", "1");
            DynamicObjectCollection objects = QueryServiceHelper.query(
                    METHOD_FORM_ID,
                    buildSelectFields(),
                    new QFilter[]{statusFilter, enableFilter},
                    MethodField.CREATE_TIME + " DESC"
            );

            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(convertToAnalysisMethod(obj));
                }
            }
            logger.debug("[MethodRegistry] 查询已启用方法: count={}", result.size());
        } catch (Exception e) {
            logger.error("[MethodRegistry] 查询已启用方法失败", e);
        }
        return result;
    }

    /**
     * 按ID列表查询已启用的方法
     *
     * 查询条件：ID在列表中 AND status=C AND enable=1
     */
    public List<AnalysisMethod> findEnabledByIds(List<Long> ids) {
        List<AnalysisMethod> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }

        try {
            // For example, ids [5, 7, 9] where 7 has status B return only 5 and 9, newest first,
            // and the debug log shows requestIds=3, foundCount=2.
            QFilter idFilter = new QFilter(MethodField.ID, "in", ids.toArray(new Long[0]));
            QFilter statusFilter = new QFilter(MethodField.DATA_STATUS, "=", "C");
            QFilter enableFilter = new QFilter(MethodField.ENABLE, "=", "1");

            DynamicObjectCollection objects = QueryServiceHelper.query(
                    METHOD_FORM_ID,
                    buildSelectFields(),
                    new QFilter[]{idFilter, statusFilter, enableFilter},
                    MethodField.CREATE_TIME + " DESC"
            );

            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(convertToAnalysisMethod(obj));
                }
            }
            logger.debug("[MethodRegistry] 按ID列表查询已启用方法: requestIds={}, foundCount={}",
                    ids.size(), result.size());
        } catch (Exception e) {
            logger.error("[MethodRegistry] 按ID列表查询已启用方法失败: ids={}", ids, e);
        }
        return result;
    }

    /**
     * 查询所有方法
     */
    public List<AnalysisMethod> findAll() {
        List<AnalysisMethod> result = new ArrayList<>();

        try {
            // An empty filter array returns every record, whatever its status or enable value.
            DynamicObjectCollection objects = QueryServiceHelper.query(
                    METHOD_FORM_ID,
                    buildSelectFields(),
                    new QFilter[0],
                    MethodField.CREATE_TIME + " DESC"
            );

            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(convertToAnalysisMethod(obj));
                }
            }
            logger.debug("[MethodRegistry] 查询所有方法: count={}", result.size());
        } catch (Exception e) {
            logger.error("[MethodRegistry] 查询所有方法失败", e);
        }
        return result;
    }

    /**
     * 查询所有已启用的方法（同 findEnabledMethods）
     */
    public List<AnalysisMethod> findAllEnabled() {
        // Kept as an alias; its result always equals findEnabledMethods.
        return findEnabledMethods();
    }

    /**
     * 查询所有方法名称列表
     * @return id -> name 映射Map
     */
    public Map<Long, String> findAllMethodNames() {
        // LinkedHashMap keeps the createtime-descending order of the query in the map's iteration
        // order.
        Map<Long, String> result = new LinkedHashMap<>();
        try {
            // Only id and name are fetched, so this is lighter than the full select list.
            String fields = String.join(",", MethodField.ID, MethodField.NAME);
            DynamicObjectCollection objects = QueryServiceHelper.query(
                    METHOD_FORM_ID,
                    fields,
                    new QFilter[0],
                    MethodField.CREATE_TIME + " DESC"
            );
            if (objects != null) {
                for (DynamicObject obj : objects) {
                    Long id = obj.getLong(MethodField.ID);
                    String name = obj.getString(MethodField.NAME);
                    // Rows with a null id or a blank name are skipped, and names are trimmed, so a
                    // stored " abc " is returned as "abc".
                    if (id != null && name != null && !name.trim().isEmpty()) {
                        result.put(id, name.trim());
                    }
                }
            }
            logger.debug("[MethodRegistry] 查询方法名称列表: count={}", result.size());
        } catch (Exception e) {
            logger.error("[MethodRegistry] 查询方法名称列表失败", e);
        }
        return result;
    }

    /**
     * 更新方法状态
     *
     * @param id     方法ID
     * @param status 目标状态
     */
    public void updateStatus(Long id, String status) {
        if (id == null) {
            logger.warn("[MethodRegistry] updateStatus参数id为空");
            return;
        }

        try {
            QFilter filter = new QFilter(MethodField.ID, "=", id);
            // The full entity is loaded so that saving writes the record back with only status and
            // modify time changed; status is not checked, so any string or null is stored.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    METHOD_FORM_ID,
                    new QFilter[]{filter}
            );

            if (obj != null) {
                obj.set(MethodField.DATA_STATUS, status);
                obj.set(MethodField.MODIFY_TIME, new Date());
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.info("[MethodRegistry] 更新方法状态成功: id={}, status={}", id, status);
            } else {
                // A missing id only logs a warning; callers get no exception.
                logger.warn("[MethodRegistry] 未找到要更新状态的方法: id={}", id);
            }
        } catch (Exception e) {
            logger.error("[MethodRegistry] 更新方法状态失败: id={}, status={}", id, status, e);
            // Load or save failures are rethrown unchecked, unlike the read methods.
            throw new RuntimeException("Failed to update method status.", e);
        }
    }

    /**
     * 启用方法（将状态设为C）
     */
    public void enableMethod(Long id) {
        // Status C makes the method visible to findEnabledMethods, findEnabledByIds and
        // findByCaseId, since enable stays 1 from creation.
        updateStatus(id, "C");
    }

    /**
     * 提交方法（将状态设为B）
     */
    public void submitMethod(Long id) {
        // Status B is not C, so a submitted method stays out of every enabled query.
        updateStatus(id, "B");
    }

    /**
     * 已废弃，不再支持独立的禁用状态，仅记录警告日志
     */
    @Deprecated
    public void disableMethod(Long id) {
        // Nothing is stored; status and enable are unchanged, so a method that was enabled stays
        // enabled.
        logger.warn("[MethodRegistry] disableMethod已废弃，不再支持独立的禁用状态: id={}", id);
    }

    /**
     * 批量保存方法
     */
    public void saveAll(List<AnalysisMethod> methods) {
        if (methods == null || methods.isEmpty()) {
            return;
        }

        try {
            // Array slots match input positions, so objects[i] comes from methods.get(i).
            DynamicObject[] objects = new DynamicObject[methods.size()];
            for (int i = 0; i < methods.size(); i++) {
                AnalysisMethod method = methods.get(i);
                // An entry whose id is already stored is loaded and updated; any other entry is
                // built as a new object and gets a freshly generated number and default fields.
                Long id = method.getId();
                DynamicObject obj = id != null ? BusinessDataServiceHelper.loadSingle(
                        METHOD_FORM_ID, new QFilter[]{new QFilter(MethodField.ID, "=", id)}) : null;
                boolean isNewRecord = obj == null;
                if (isNewRecord) {
                    obj = BusinessDataServiceHelper.newDynamicObject(METHOD_FORM_ID);
                }

                if (id == null) {
                    // Generated ids are written back into the models before saving, so they remain
                    // set even if the batch save later fails.
                    id = ID.genLongId();
                    method.setId(id);
                }
                obj.set(MethodField.ID, id);

                if (isNewRecord) {
                    obj.set(MethodField.NUMBER, generateMethodNumber());
                    obj.set(MethodField.DATA_STATUS, "A");
                    obj.set(MethodField.ENABLE, "1");
                }

                setMethodFields(obj, method);
                obj.set(MethodField.MODIFY_TIME, new Date());

                objects[i] = obj;
            }

            // A single save call stores the whole array, and any failure is rethrown for the batch
            // as a whole.
            SaveServiceHelper.save(objects);
            logger.info("[MethodRegistry] 批量保存方法成功: count={}", methods.size());
        } catch (Exception e) {
            logger.error("[MethodRegistry] 批量保存方法失败: count={}", methods.size(), e);
            throw new RuntimeException("Failed to batch save methods.", e);
        }
    }

    // ── 案例-方法关联管理 ──────────────────────────────────────────────

    /**
     * 批量保存案例与方法的关联关系（先删后插）
     *
     * @param caseId    案例ID
     * @param methodIds 方法ID列表
     */
    public void batchSaveCaseMethodRels(String caseId, List<Long> methodIds) {
        // Both arguments are required; an empty method list only logs and leaves old links in
        // place, so clearing a case needs deleteCaseMethodRels.
        if (caseId == null || caseId.trim().isEmpty() || methodIds == null || methodIds.isEmpty()) {
            logger.warn("[MethodRegistry] batchSaveCaseMethodRels参数为空: caseId={}, methodIds={}", caseId, methodIds);
            return;
        }

        TXHandle tx = TX.required();
        try {
            // 先删除该案例的旧关联
            String deleteSql = "DELETE FROM " + REL_TABLE_NAME + " WHERE fcaseid = ?";
            // Old links are deleted first, so the given list replaces the case's links instead of
            // adding to them.
            DB.update(DBRoute.of(REL_DB_ROUTE), deleteSql, new Object[]{caseId});

            // 批量插入新关联
            String insertSql = "INSERT INTO " + REL_TABLE_NAME + " (FID, fcaseid, fmethodid) VALUES (?, ?, ?)";
            int count = methodIds.size();
            // One row id is allocated per input entry and is used by index position, so ids[i]
            // pairs with methodIds.get(i).
            long[] ids = DB.genLongIds(REL_TABLE_NAME, count);

            List<Object[]> paramList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Long methodId = methodIds.get(i);
                // Null method ids are skipped and their allocated row id goes unused; for example,
                // [11, null, 12] inserts two rows with ids[0] and ids[2].
                if (methodId != null) {
                    paramList.add(new Object[]{ids[i], caseId, methodId});
                }
            }

            // If every entry was null, no insert runs, and the case is left with no links because
            // the delete already ran.
            if (!paramList.isEmpty()) {
                DB.executeBatch(DBRoute.of(REL_DB_ROUTE), insertSql, paramList);
            }

            logger.info("[MethodRegistry] batch save case-method rels: caseId={}, count={}", caseId, paramList.size());
        } catch (Exception e) {
            // Errors are logged and not rethrown; the transaction is rolled back, so a failure
            // after the delete leaves the case's old links in place.
            tx.markRollback();
            logger.error("[MethodRegistry] batch save case-method rels failed: caseId={}", caseId, e);
        } finally {
            tx.close();
        }
    }

    /**
     * 删除指定案例的所有关联方法
     *
     * @param caseId 案例ID
     */
    public void deleteCaseMethodRels(String caseId) {
        if (caseId == null || caseId.trim().isEmpty()) {
            return;
        }

        try {
            String sql = "DELETE FROM " + REL_TABLE_NAME + " WHERE fcaseid = ?";
            // Removes every link row for the case; the method entities themselves are untouched.
            DB.update(DBRoute.of(REL_DB_ROUTE), sql, new Object[]{caseId});
            logger.info("[MethodRegistry] delete case-method rels: caseId={}", caseId);
        } catch (Exception e) {
            logger.error("[MethodRegistry] delete case-method rels failed: caseId={}", caseId, e);
        }
    }

    /**
     * 生成方法编号
     */
    private String generateMethodNumber() {
        // Called once per new record; the AM_ prefix is joined to a platform-generated string id.
        return "AM_" + ID.genStringId();
    }

    /**
     * 构建查询字段列表
     */
    private String buildSelectFields() {
        // Both the summary and the tag columns are selected so convertToAnalysisMethod can fall
        // back from one to the other; a field left out here reads as empty in every query result.
        return String.join(",",
                MethodField.ID,
                MethodField.NUMBER,
                MethodField.NAME,
                MethodField.DATA_STATUS,
                MethodField.ENABLE,
                MethodField.CATEGORY,
                MethodField.APPLICABLE_STAGES,
                MethodField.DESCRIPTION,
                MethodField.DESCRIPTION_TAG,
                MethodField.TOOLS,
                MethodField.TOOLS_TAG,
                MethodField.EXECUTION_STEPS,
                MethodField.EXECUTION_STEPS_TAG,
                MethodField.OUTPUT_FORMAT,
                MethodField.OUTPUT_FORMAT_TAG,
                MethodField.PROMPT_TEMPLATE,
                MethodField.PROMPT_TEMPLATE_TAG,
                MethodField.SOURCE_CASEID,
                MethodField.REVIEWED_BY,
                MethodField.REVIEWED_AT,
                MethodField.CREATE_TIME,
                MethodField.MODIFY_TIME
        );
    }

    /**
     * 设置方法字段值的辅助方法
     */
    private void setMethodFields(DynamicObject obj, AnalysisMethod method) {
        // Null model fields are skipped, so on an update they keep their stored values; a new
        // record's defaults (status A) are set by the callers.
        if (method.getName() != null) {
            obj.set(MethodField.NAME, method.getName());
        }

        if (method.getCategory() != null) {
            obj.set(MethodField.CATEGORY, method.getCategory());
        }

        if (method.getApplicableStages() != null) {
            // Stages are stored as JSON array text in a single column, which
            // convertToAnalysisMethod parses back.
            obj.set(MethodField.APPLICABLE_STAGES, JSON.toJSONString(method.getApplicableStages()));
        }

        if (method.getDescription() != null) {
            setLargeTextField(obj, MethodField.DESCRIPTION, MethodField.DESCRIPTION_TAG, method.getDescription());
        }

        if (method.getTools() != null) {
            // Tools, execution steps and output format are serialized to JSON first, so the tag
            // column holds parseable JSON and the main column holds only its opening characters.
            String fullText = JSON.toJSONString(method.getTools());
            setLargeTextField(obj, MethodField.TOOLS, MethodField.TOOLS_TAG, fullText);
        }

        if (method.getExecutionSteps() != null) {
            String fullText = JSON.toJSONString(method.getExecutionSteps());
            setLargeTextField(obj, MethodField.EXECUTION_STEPS, MethodField.EXECUTION_STEPS_TAG, fullText);
        }

        if (method.getOutputFormat() != null) {
            String fullText = JSON.toJSONString(method.getOutputFormat());
            setLargeTextField(obj, MethodField.OUTPUT_FORMAT, MethodField.OUTPUT_FORMAT_TAG, fullText);
        }

        if (method.getPromptTemplate() != null) {
            setLargeTextField(obj, MethodField.PROMPT_TEMPLATE, MethodField.PROMPT_TEMPLATE_TAG, method.getPromptTemplate());
        }


        if (method.getStatus() != null) {
            obj.set(MethodField.DATA_STATUS, method.getStatus());
        }

        if (method.getSourceCaseId() != null) {
            obj.set(MethodField.SOURCE_CASEID, method.getSourceCaseId());
        }

        if (method.getReviewedBy() != null) {
            obj.set(MethodField.REVIEWED_BY, method.getReviewedBy());
        }
        if (method.getReviewedAt() != null) {
            obj.set(MethodField.REVIEWED_AT, method.getReviewedAt());
        }
    }

    /**
     * 全文写入tag字段，主字段只保存前10个字符的摘要
     */
    private void setLargeTextField(DynamicObject obj, String field, String tagField, String fullText) {
        // Null text writes nothing and leaves both columns as they were.
        if (fullText == null) return;
        obj.set(tagField, fullText);
        // For a 12-character text such as "abcdefghijkl", the main column gets "abcdefghij..." and
        // the tag column the full text; text of 10 characters or fewer is stored unchanged in
        // both.
        if (fullText.length() > 10) {
            obj.set(field, fullText.substring(0, 10) + "...");
        } else {
            obj.set(field, fullText);
        }
    }

    /**
     * DynamicObject转AnalysisMethod模型
     */
    private AnalysisMethod convertToAnalysisMethod(DynamicObject obj) {
        AnalysisMethod method = new AnalysisMethod();

        method.setId(obj.getLong(MethodField.ID));
        method.setNumber(obj.getString(MethodField.NUMBER));
        method.setName(obj.getString(MethodField.NAME));
        method.setCategory(obj.getString(MethodField.CATEGORY));
        // Description and prompt template are read only from their tag columns, with no fallback
        // to the summary column.
        method.setDescription(obj.getString(MethodField.DESCRIPTION_TAG));
        method.setPromptTemplate(obj.getString(MethodField.PROMPT_TEMPLATE_TAG));

        method.setStatus(obj.getString(MethodField.DATA_STATUS));



        method.setSourceCaseId(obj.getString(MethodField.SOURCE_CASEID));
        // Create time and review time are copied as strings; modify time is selected but not
        // mapped into the model.
        method.setCreateTime(obj.getString(MethodField.CREATE_TIME));
        method.setReviewedBy(obj.getString(MethodField.REVIEWED_BY));
        method.setReviewedAt(obj.getString(MethodField.REVIEWED_AT));

        // applicableStages: JSON数组
        try {
            String stagesStr = obj.getString(MethodField.APPLICABLE_STAGES);
            if (stagesStr != null && !stagesStr.trim().isEmpty()) {
                stagesStr = stagesStr.trim();
                // Text starting with "[" is parsed as a JSON string array, and any other text is
                // split on commas.
                if (stagesStr.startsWith("[")) {
                    try {
                        method.setApplicableStages(JSON.parseArray(stagesStr, String.class));
                    } catch (Exception e) {
                        // 格式化文本解析：按逗号分割
                        logger.warn("[MethodRegistry] 解析applicableStages JSON失败，尝试文本解析: id={}", method.getId());
                        // A broken JSON array falls back to comma splitting of the raw text,
                        // brackets included.
                        method.setApplicableStages(parseAsTextList(stagesStr));
                    }
                } else {
                    // 纯文本格式：按逗号分割
                    method.setApplicableStages(parseAsTextList(stagesStr));
                }
            }
        } catch (Exception e) {
            logger.warn("[MethodRegistry] 解析applicableStages失败: id={}", method.getId(), e);
        }


        // tools
        try {
            String toolsStr = obj.getString(MethodField.TOOLS_TAG);
            // When the tag column is empty, the main column is used, which may be a ten-character
            // summary ending in "..."; that fails the JSON parse and becomes a single text tool.
            if (toolsStr == null || toolsStr.trim().isEmpty()) {
                toolsStr = obj.getString(MethodField.TOOLS);
            }
            if (toolsStr != null && !toolsStr.trim().isEmpty()) {
                toolsStr = toolsStr.trim();
                if (toolsStr.startsWith("[")) {
                    try {
                        method.setTools(JSON.parseArray(toolsStr, AnalysisMethod.ToolDefinition.class));
                    } catch (Exception e) {
                        // JSON解析失败，尝试文本格式解析
                        logger.warn("[MethodRegistry] 解析tools JSON失败，尝试文本降级: id={}", method.getId());
                        method.setTools(parseAsToolList(toolsStr));
                    }
                } else {
                    // 纯文本格式
                    method.setTools(parseAsToolList(toolsStr));
                }
            }
        } catch (Exception e) {
            logger.warn("[MethodRegistry] 解析tools失败: id={}", method.getId(), e);
        }

        // executionSteps: JSON数组
        try {
            String stepsStr = obj.getString(MethodField.EXECUTION_STEPS_TAG);
            if (stepsStr == null || stepsStr.trim().isEmpty()) {
                stepsStr = obj.getString(MethodField.EXECUTION_STEPS);
            }
            if (stepsStr != null && !stepsStr.trim().isEmpty()) {
                stepsStr = stepsStr.trim();
                // Step text that is not a JSON array, or that fails to parse, leaves
                // executionSteps unset.
                if (stepsStr.startsWith("[")) {
                    try {
                        method.setExecutionSteps(JSON.parseArray(stepsStr, AnalysisMethod.ExecutionStep.class));
                    } catch (Exception e) {
                        logger.debug("[MethodRegistry] executionSteps非标准JSON数组，文本降级: id={}", method.getId());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("[MethodRegistry] 解析executionSteps失败: id={}", method.getId(), e);
        }

        // outputFormat: JSON对象
        try {
            String outputFormatStr = obj.getString(MethodField.OUTPUT_FORMAT_TAG);
            if (outputFormatStr == null || outputFormatStr.trim().isEmpty()) {
                outputFormatStr = obj.getString(MethodField.OUTPUT_FORMAT);
            }
            if (outputFormatStr != null && !outputFormatStr.trim().isEmpty()) {
                outputFormatStr = outputFormatStr.trim();
                // Only text that starts with "{" is parsed; anything else leaves outputFormat
                // unset.
                if (outputFormatStr.startsWith("{")) {
                    try {
                        method.setOutputFormat(JSON.parseObject(outputFormatStr, AnalysisMethod.OutputFormat.class));
                    } catch (Exception e) {
                        logger.debug("[MethodRegistry] outputFormat非标准JSON对象，文本降级: id={}", method.getId());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("[MethodRegistry] 解析outputFormat失败: id={}", method.getId(), e);
        }

        // Each field has its own try block, so one malformed column does not keep the other fields
        // from being filled.
        return method;
    }

    /**
     * 将文本格式的列表解析为String列表
     * 支持英文逗号、中文逗号分隔
     */
    private List<String> parseAsTextList(String text) {
        if (text == null || text.trim().isEmpty()) {
            // Empty input returns Collections.emptyList, which cannot be modified, unlike the list
            // built below.
            return Collections.emptyList();
        }
        // 支持逗号、中文逗号分隔
        String[] parts = text.split("[,，]");
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * 将文本格式的工具列表解析为ToolDefinition列表
     */
    private List<AnalysisMethod.ToolDefinition> parseAsToolList(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<AnalysisMethod.ToolDefinition> result = new ArrayList<>();
        // 整段文本作为单个text类型工具
        AnalysisMethod.ToolDefinition tool = new AnalysisMethod.ToolDefinition();
        tool.setName(text.trim());
        tool.setType("text");
        result.add(tool);
        return result;
    }
}
