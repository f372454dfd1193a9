/*
 * Reads and writes structured case records in the pqt_kb_case_str form, one record per
 * knowledge-base document. save looks a record up by document id, then by id, and otherwise
 * creates one; it then fills the fields through setDataFields and persists the record. The read
 * methods query by document id and either map the row back through convertToData or return a
 * single stage column. Each stage text is stored twice, as a copy cut to 50 characters and as the
 * full text in the matching _tag column, and every read uses only the _tag columns. Read failures
 * are logged and returned as null, while save failures are rethrown.
 */
package kd.qmc.pqt.new8d.knowledge;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.pqt.new8d.knowledge.model.KbCaseStructuredData;

/**
 * 知识库案例结构化仓储类
 * 
 * 负责 pqt_kb_case_str 表的数据访问
 */
public class KbCaseStructuredRepository {
    
    private static final Log logger = LogFactory.getLog(KbCaseStructuredRepository.class);
    private static final String FORM_ID = "pqt_kb_case_str";
    
   

    /**
     * Created when the class loads. The repository keeps no fields beyond constants, so one
     * instance serves every caller.
     */
    private static final KbCaseStructuredRepository INSTANCE = new KbCaseStructuredRepository();
    
    private KbCaseStructuredRepository() {
    }
    
    public static KbCaseStructuredRepository getInstance() {
        return INSTANCE;
    }
    
    /**
     * 字段名常量
     */
    private static class Field {
        static final String ID = "id";
        static final String KB_DOCUMENT_ID = "pqt_kb_doc";
        static final String KB_DATASET_ID = "pqt_kb_ds";
        static final String TITLE = "pqt_rpt_title";
        /**
         * Each stage has a short column and a column named with the _tag suffix. setLargeTextField
         * writes the full text to the _tag column and at most 50 characters to the short one.
         */
        static final String D1_TEAM = "pqt_d1_team";
        static final String D1_TEAM_TAG = D1_TEAM+"_tag";
        static final String D2_PROBLEM_DESC = "pqt_d2_prob";
        static final String D2_PROBLEM_DESC_TAG = D2_PROBLEM_DESC+"_tag";
        static final String D3_CONTAINMENT = "pqt_d3_cont";
        static final String D3_CONTAINMENT_TAG = D3_CONTAINMENT+"_tag";
        static final String D4_ROOT_CAUSE = "pqt_d4_root";
        static final String D4_ROOT_CAUSE_TAG = D4_ROOT_CAUSE+"_tag";
        static final String D5_CORRECTIVE = "pqt_d5_corr";
        static final String D5_CORRECTIVE_TAG = D5_CORRECTIVE+"_tag";
        static final String D6_VERIFICATION = "pqt_d6_veri";
        static final String D6_VERIFICATION_TAG = D6_VERIFICATION+"_tag";
        static final String D7_PREVENTIVE = "pqt_d7_prev";
        static final String D7_PREVENTIVE_TAG = D7_PREVENTIVE+"_tag";
        static final String D8_RECOGNITION = "pqt_d8_recg";
        static final String D8_RECOGNITION_TAG = D8_RECOGNITION+"_tag";
        static final String REPORT_META = "pqt_rpt_meta";
        static final String REPORT_META_TAG = REPORT_META+"_tag";
        static final String BILLNO = "billno";
        static final String BILL_STATUS = "billstatus";
        static final String CREATOR = "creator";
    }
    
    

    /**
     * 查询字段列表
     */
    private static final String SELECT_FIELDS =String.join(",",
             Field.ID,
             Field.KB_DOCUMENT_ID,
             Field.KB_DATASET_ID,
             Field.TITLE,
             Field.D1_TEAM_TAG,
             Field.D2_PROBLEM_DESC_TAG,
             Field.D3_CONTAINMENT_TAG,
             Field.D4_ROOT_CAUSE_TAG,
             Field.D5_CORRECTIVE_TAG,
             Field.D6_VERIFICATION_TAG,
             Field.D7_PREVENTIVE_TAG,
             Field.D8_RECOGNITION_TAG,
             Field.REPORT_META_TAG);
    
    /**
     * 根据知识库文档ID查询结构化数据
     * 
     * @param documentId 知识库文档ID
     * @return 结构化数据，不存在返回null
     */
    public KbCaseStructuredData findByDocumentId(String documentId) {
        // Null, empty or whitespace-only ids return null without touching the database, the same
        // result as a missing record.
        if (documentId == null || documentId.trim().isEmpty()) {
            return null;
        }
        
        try {
            QFilter filter = new QFilter(Field.KB_DOCUMENT_ID, "=", documentId);
            DynamicObject obj = QueryServiceHelper.queryOne(
                FORM_ID,
                SELECT_FIELDS,
                new QFilter[]{filter}
            );
            
            if (obj == null) {
                logger.debug("[KbCaseStructuredRepository] 未找到文档结构化数据: documentId={}", documentId);
                return null;
            }
            
            return convertToData(obj);
        } catch (Exception e) {
            logger.error("[KbCaseStructuredRepository] 查询结构化数据失败: documentId={}", documentId, e);
            return null;
        }
    }
    
    
    /**
     * 按文档ID和阶段简写查询单个阶段标签字段（轻量查询，避免加载全部字段）
     *
     * @param documentId 知识库文档ID
     * @param stage      阶段简写（META, D1 ~ D8）
     * @return 该阶段的标签字段内容，不存在返回null
     */
    public String findStageByDocumentId(String documentId, String stage) {
        if (documentId == null || documentId.trim().isEmpty() || stage == null) {
            return null;
        }

        // Stage names are matched case-insensitively, so "d4" and "D4" both select
        // pqt_d4_root_tag. An unknown stage is logged and returns null before any query runs.
        String tagField = getTagFieldByStage(stage);
        if (tagField == null) {
            logger.warn("[KbCaseStructuredRepository] 不支持的阶段: {}", stage);
            return null;
        }

        try {
            QFilter filter = new QFilter(Field.KB_DOCUMENT_ID, "=", documentId);
            // Only the one tag column is selected, so the returned row carries nothing else.
            DynamicObject obj = QueryServiceHelper.queryOne(
                FORM_ID,
                tagField,
                new QFilter[]{filter}
            );

            if (obj == null) {
                return null;
            }

            return obj.getString(tagField);
        } catch (Exception e) {
            logger.error("[KbCaseStructuredRepository] 按阶段查询失败: documentId={}, stage={}", documentId, stage, e);
            return null;
        }
    }

    /**
     * 将阶段简写映射为标签字段名
     */
    private static String getTagFieldByStage(String stage) {
        // The only caller has already rejected a null stage. An unmapped value such as "D9" yields
        // null.
        switch (stage.toUpperCase()) {
            case "META": return Field.REPORT_META_TAG;
            case "D1": return Field.D1_TEAM_TAG;
            case "D2": return Field.D2_PROBLEM_DESC_TAG;
            case "D3": return Field.D3_CONTAINMENT_TAG;
            case "D4": return Field.D4_ROOT_CAUSE_TAG;
            case "D5": return Field.D5_CORRECTIVE_TAG;
            case "D6": return Field.D6_VERIFICATION_TAG;
            case "D7": return Field.D7_PREVENTIVE_TAG;
            case "D8": return Field.D8_RECOGNITION_TAG;
            default: return null;
        }
    }

    /**
     * 保存结构化数据（存在则更新，不存在则插入）
     * 
     * @param data 结构化数据
     */
    public void save(KbCaseStructuredData data) {
        // A null argument is only logged: nothing is saved and no exception is thrown.
        if (data == null) {
            logger.warn("[KbCaseStructuredRepository] save参数为null");
            return;
        }
        
        try {
            // The record is found by document id when one is given, otherwise by id, otherwise a
            // new one is created. isNewRecord decides whether the creation-only fields below are
            // written.
            boolean isNewRecord = false;
            String documentId = data.getKbDocumentId();
            DynamicObject obj;
            
            // 1. 查找或创建记录
            if (documentId != null && !documentId.trim().isEmpty()) {
                QFilter filter = new QFilter(Field.KB_DOCUMENT_ID, "=", documentId);
                obj = BusinessDataServiceHelper.loadSingle(FORM_ID, new QFilter[]{filter});
                
                if (obj == null) {
                    obj = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
                    // 手动设置ID
                    Long newId = ID.genLongId();
                    // The generated id is also written back into data, so the caller sees the new
                    // record's id after save returns.
                    obj.set(Field.ID, newId);
                    data.setId(newId);
                    isNewRecord = true;
                }
            } else if (data.getId() != null) {
                // 通过ID查找
                QFilter filter = new QFilter(Field.ID, "=", data.getId());
                obj = BusinessDataServiceHelper.loadSingle(FORM_ID, new QFilter[]{filter});
                if (obj == null) {
                    obj = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
                    // When an id is given but no row has it, the new record keeps that
                    // caller-supplied id instead of generating one.
                    obj.set(Field.ID, data.getId());
                    isNewRecord = true;
                }
            } else {
                // 新增
                obj = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
                Long newId = ID.genLongId();
                obj.set(Field.ID, newId);
                data.setId(newId);
                isNewRecord = true;
            }
            
            // 2. 设置新记录的默认字段
            if (isNewRecord) {
                // Bill number, status and creator are set only on creation, so updates leave them
                // as they were. The number is "KBC-" plus the document id, cut to 30 characters. A
                // 40-character id therefore keeps only its first 26 characters, and a null
                // document id gives "KBC-null".
                obj.set(Field.BILLNO,  truncate("KBC-" + data.getKbDocumentId(),30));
                obj.set(Field.BILL_STATUS, "A");
                obj.set(Field.CREATOR, RequestContext.get().getCurrUserId());

            }
            
            // 3. 设置程序要维护的字段
            setDataFields(obj, data);
            
            // 4. 保存
            SaveServiceHelper.save(new DynamicObject[]{obj});
            
            logger.info("[KbCaseStructuredRepository] 保存结构化数据成功: documentId={}, isNew={}", 
                documentId, isNewRecord);
                
        } catch (Exception e) {
            logger.error("[KbCaseStructuredRepository] 保存结构化数据失败: documentId={}", 
                data.getKbDocumentId(), e);
            // Unlike the read methods, a failed save is rethrown after logging, wrapped in a
            // RuntimeException, so callers see the failure.
            throw new RuntimeException("Failed to save KbCaseStructuredData.", e);
        }
    }
    
    /**
     * 设置DynamicObject的字段值
     */
    private void setDataFields(DynamicObject obj, KbCaseStructuredData data) {
        // Null values are skipped instead of written. A save with only some fields set therefore
        // updates just those fields and never clears an existing value.
        if (data.getKbDocumentId() != null) {
            obj.set(Field.KB_DOCUMENT_ID, data.getKbDocumentId());
        }
        if (data.getKbDatasetId() != null) {
            obj.set(Field.KB_DATASET_ID, data.getKbDatasetId());
        }
        if (data.getTitle() != null) {
            obj.set(Field.TITLE, data.getTitle());
        }
        setLargeTextField(obj,Field.D1_TEAM,Field.D1_TEAM_TAG,data.getD1Team());
        setLargeTextField(obj,Field.D2_PROBLEM_DESC,Field.D2_PROBLEM_DESC_TAG,data.getD2ProblemDesc());
        setLargeTextField(obj,Field.D3_CONTAINMENT,Field.D3_CONTAINMENT_TAG,data.getD3Containment());
        setLargeTextField(obj,Field.D4_ROOT_CAUSE,Field.D4_ROOT_CAUSE_TAG,data.getD4RootCause());
        setLargeTextField(obj,Field.D5_CORRECTIVE,Field.D5_CORRECTIVE_TAG,data.getD5Corrective());
        setLargeTextField(obj,Field.D6_VERIFICATION,Field.D6_VERIFICATION_TAG,data.getD6Verification());
        setLargeTextField(obj,Field.D7_PREVENTIVE,Field.D7_PREVENTIVE_TAG,data.getD7Preventive());
        setLargeTextField(obj,Field.D8_RECOGNITION,Field.D8_RECOGNITION_TAG,data.getD8Recognition());
        setLargeTextField(obj,Field.REPORT_META,Field.REPORT_META_TAG,data.getReportMeta());

    }
    
    /**
     * 截断字符串到指定长度
     * 
     */
    private static String truncate(String str, int maxLen) {
        if (str == null) {
            return null;
        }
        // Cuts by char count. With maxLen 30, a 34-character string keeps its first 30 chars;
        // shorter strings are returned unchanged.
        return str.length() > maxLen ? str.substring(0, maxLen) : str;
    }

    /**
     * 超过50长度的字符串截断为50字符，标签字段保存全文
     */
    private void setLargeTextField(DynamicObject obj, String field,String tagField,String fullText){
        if (fullText == null){
            return;
        }
        // The tag column always gets the whole text. For an 80-character text the short column
        // gets characters 0 to 49 and the tag column all 80; a 50-character text goes to both
        // unchanged.
        obj.set(tagField,fullText);
        if (fullText.length() > 50){
            obj.set(field, fullText.substring(0, 50));
        }else {
            obj.set(field, fullText);
        }
    }
    /**
     * 将DynamicObject转换为KbCaseStructuredData
     */
    private KbCaseStructuredData convertToData(DynamicObject obj) {
        KbCaseStructuredData data = new KbCaseStructuredData();
        
        data.setId(obj.getLong(Field.ID));
        data.setKbDocumentId(obj.getString(Field.KB_DOCUMENT_ID));
        data.setKbDatasetId(obj.getString(Field.KB_DATASET_ID));
        data.setTitle(obj.getString(Field.TITLE));
        // Stage values are read from the _tag columns only, because SELECT_FIELDS selects those
        // and not the 50-character short columns, so the full text comes back.
        data.setD1Team(obj.getString(Field.D1_TEAM_TAG));
        data.setD2ProblemDesc(obj.getString(Field.D2_PROBLEM_DESC_TAG));
        data.setD3Containment(obj.getString(Field.D3_CONTAINMENT_TAG));
        data.setD4RootCause(obj.getString(Field.D4_ROOT_CAUSE_TAG));
        data.setD5Corrective(obj.getString(Field.D5_CORRECTIVE_TAG));
        data.setD6Verification(obj.getString(Field.D6_VERIFICATION_TAG));
        data.setD7Preventive(obj.getString(Field.D7_PREVENTIVE_TAG));
        data.setD8Recognition(obj.getString(Field.D8_RECOGNITION_TAG));
        data.setReportMeta(obj.getString(Field.REPORT_META_TAG));
        
        return data;
    }
}
