/*
 * Holds one 8D report as flat text fields: the knowledge-base document and dataset ids it belongs
 * to, a title, one field for each stage D1 through D8, and report metadata. Each stage field holds
 * either a summary or JSON, as the field notes say, and the class never parses or checks that
 * content. Every field starts as null and is set only through the plain setters, so readers must
 * expect nulls for stages that were never filled.
 */
package kd.qmc.pqt.new8d.knowledge.model;

/**
 * 案例结构化数据
 * 存储八D报告的结构化信息。
 */
public class KbCaseStructuredData {

    /** 主键 */
    private Long id;

    /** 关联字段：对应 KB 报告所在的 kb document id. */
    private String kbDocumentId;

    /** 关联字段：知识库 dataset id. */
    private String kbDatasetId;

    /** 记录标题. */
    private String title;

    /** D1: Team 摘要或 JSON. */
    private String d1Team;

    /** D2: 问题描述摘要或 JSON. */
    private String d2ProblemDesc;

    /** D3: 临时措施摘要或 JSON. */
    private String d3Containment;

    /** D4: 根因与验证摘要或 JSON. */
    private String d4RootCause;

    /** D5: 长期纠正摘要或 JSON. */
    private String d5Corrective;

    /** D6: 验证确认摘要或 JSON. */
    private String d6Verification;

    /** D7: 预防措施摘要或 JSON. */
    private String d7Preventive;

    /** D8: 表彰总结摘要或 JSON. */
    private String d8Recognition;

    /** 报告元数据 JSON. */
    private String reportMeta;

    // getters / setters

    public Long getId() {
        // Null until setId is called; the class assigns no id by itself.
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the link to the knowledge-base document exactly as stored, with no trimming and no
     * default value.
     */
    public String getKbDocumentId() {
        return kbDocumentId;
    }

    public void setKbDocumentId(String kbDocumentId) {
        this.kbDocumentId = kbDocumentId;
    }

    public String getKbDatasetId() {
        return kbDatasetId;
    }

    public void setKbDatasetId(String kbDatasetId) {
        this.kbDatasetId = kbDatasetId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Each stage getter from D1 to D8 returns its own field unchanged, so a caller decides for
     * itself whether the text is a summary or JSON.
     */
    public String getD1Team() {
        return d1Team;
    }

    public void setD1Team(String d1Team) {
        this.d1Team = d1Team;
    }

    public String getD2ProblemDesc() {
        return d2ProblemDesc;
    }

    public void setD2ProblemDesc(String d2ProblemDesc) {
        this.d2ProblemDesc = d2ProblemDesc;
    }

    public String getD3Containment() {
        return d3Containment;
    }

    public void setD3Containment(String d3Containment) {
        this.d3Containment = d3Containment;
    }

    public String getD4RootCause() {
        return d4RootCause;
    }

    public void setD4RootCause(String d4RootCause) {
        this.d4RootCause = d4RootCause;
    }

    public String getD5Corrective() {
        return d5Corrective;
    }

    public void setD5Corrective(String d5Corrective) {
        this.d5Corrective = d5Corrective;
    }

    public String getD6Verification() {
        return d6Verification;
    }

    public void setD6Verification(String d6Verification) {
        this.d6Verification = d6Verification;
    }

    public String getD7Preventive() {
        return d7Preventive;
    }

    public void setD7Preventive(String d7Preventive) {
        this.d7Preventive = d7Preventive;
    }

    public String getD8Recognition() {
        return d8Recognition;
    }

    public void setD8Recognition(String d8Recognition) {
        this.d8Recognition = d8Recognition;
    }

    /**
     * Report metadata stays a raw JSON string; nothing here reads or checks it.
     */
    public String getReportMeta() {
        return reportMeta;
    }

    public void setReportMeta(String reportMeta) {
        this.reportMeta = reportMeta;
    }
}
