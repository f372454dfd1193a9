/*
 * Holds the fixed look, slide geometry and localized text tables for a slide-based 8D report
 * generator that implements ReportGenerator. Colors are java.awt.Color RGB constants, and geometry
 * is in slide pixels on a 960 by 540 canvas. initLocaleMaps fills four instance fields through
 * ResManager.loadKDString: labelMap for field-name labels, valueMap for field-value translations,
 * fishboneCauseCols for three column headers and titles for the nine D0 to D8 stage headings.
 * Those fields have no initializer and are assigned only in initLocaleMaps, so they stay null on
 * an instance until that method has run.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.report.ReportAttachmentAssembler;
import kd.qmc.pqt.new8d.enums.ReportFormatEnum;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFConnectorShape;
import org.apache.poi.xslf.usermodel.XSLFHyperlink;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

/**
 * The constants, geometry and text tables are private, so they can be reached only from inside
 * this class.
 * <p>
 * PPT 报告生成器
 *
 * 支持两种模式：
 * 1. 有模板：基于模板填充
 * 2. 无模板：代码构建 PPT
 * <p>
 * PowerPoint report generator. Lays out fault-tree diagrams, flow-style step
 * sequences and text measurement helpers, and tidies JSON payloads before they
 * are drawn.
 */
public class PptReportGenerator implements ReportGenerator {

    /**
     * One static logger is shared by every instance and is named after this class.
     */
    private static final Log logger = LogFactory.getLog(PptReportGenerator.class);

    /**
     * Template location given as a resource name. If it is resolved through Class.getResource or
     * getResourceAsStream, the leading slash makes the lookup start at the classpath root instead
     * of this class's package.
     */
    private static final String TPL = "/template/ppt/8d_report_template.pptx";

    /**
     * The font family is kept as a single constant, so changing the report typeface means editing
     * only this value.
     */
    private static final String FN = "Microsoft YaHei";

    // ===== 颜色 =====
    private static final Color C_COVER    = new Color(31, 78, 121);
    /**
     * (41, 128, 185) is a lighter, brighter blue than the (31, 78, 121) held by C_COVER.
     */
    private static final Color C_ACCENT   = new Color(41, 128, 185);
    /**
     * C_COVER, C_TITLE and C_HDR_BG all hold the same (31, 78, 121) triple. They are still
     * separate constants, so recoloring one leaves the other two unchanged.
     */
    private static final Color C_TITLE    = new Color(31, 78, 121);
    /**
     * C_WHITE and C_HDR_TX both refer to the shared Color.WHITE instance, which is (255, 255,
     * 255). Color objects are immutable, so sharing the instance is harmless.
     */
    private static final Color C_WHITE    = Color.WHITE;
    private static final Color C_TEXT     = new Color(51, 51, 51);
    private static final Color C_HDR_BG   = new Color(31, 78, 121);
    private static final Color C_HDR_TX   = Color.WHITE;
    /**
     * (234, 241, 248) is a pale blue tint, close to white in every channel.
     */
    private static final Color C_LBL      = new Color(234, 241, 248);
    private static final Color C_ROW0     = Color.WHITE;
    /**
     * C_ROW0 and C_ROW1 differ from each other by only 10, 7 and 3 in red, green and blue (255
     * against 245, 248 and 252), so the difference between the two row fills is very subtle.
     */
    private static final Color C_ROW1     = new Color(245, 248, 252);
    /**
     * In the risk pair, the background (255, 235, 235) is a faint red wash. The border (220, 53,
     * 69) keeps a strong red channel but has much lower green and blue, so it reads as a saturated
     * red edge.
     */
    private static final Color C_RISK_BG  = new Color(255, 235, 235);
    private static final Color C_RISK_BORDER = new Color(220, 53, 69);

    // ===== 布局（单位：PPT像素，960×540 = 10×5.625in，96DPI） =====
    private static final double MG = 40;        // 页边距 (~0.42in)
    /**
     * TW equals SLIDE_W minus twice MG: 960 − 2 × 40 = 880, so content spans from x = 40 to x =
     * 920. It is a literal rather than a computed value, so changing MG or SLIDE_W requires
     * updating TW by hand to keep the two in step.
     */
    private static final double TW = 880.0;     // 880px可用宽度
    /**
     * The canvas size is stored as ints while MG and TW are doubles. 960 / 540 is about 1.78,
     * which is the 16:9 ratio.
     */
    private static final int SLIDE_W = 960;
    private static final int SLIDE_H = 540;
    /**
     * Inside the top and bottom margins, 540 − 2 × 40 = 460 px of height remain. At 20 px per row,
     * that fits 23 rows if nothing else is placed on the slide.
     */
    private static final int ROW_H = 20;        // 表格行高 (~0.21in)
    /**
     * With one 26 px bar inside the 460 px between the margins, 434 px remain. That holds 21 full
     * 20 px rows (420 px) with 14 px to spare.
     */
    private static final int SUBTITLE_H = 26;   // 子标题条高 (~0.27in)
    /**
     * If the padding is applied on both sides of an 880 px wide box, 868 px are left for text.
     */
    private static final int PADDING = 6;       // 内边距

    // ===== 国际化映射表 =====
    /**
     * Read by zh with the raw key first and then its snake_case form; a key found in neither falls
     * back to a title-cased rendering.
     */
    private Map<String, String> labelMap;
    /**
     * Translates stored values such as status words, yes/no flags and cause categories, and is
     * kept apart from labelMap because the same key string means different things in each. For
     * example, "no" yields 序号 (sequence number) in labelMap but 否 (no) here.
     */
    private Map<String, String> valueMap;
    /**
     * Three header strings in a fixed order: index 0 is category, 1 is sub-question and 2 is
     * sub-cause. Any code that indexes this array depends on that order and on the length of 3.
     */
    private String[] fishboneCauseCols;
    /**
     * Index i holds the heading for stage Di, so titles[0] is D0 and titles[8] is D8, for a length
     * of 9.
     */
    private String[] titles;

    /**
     * Holds the slide currently being filled for one stage and the next free vertical position
     * curY in points; it starts with no slide, so the first ensure call always creates one
     * carrying the stage title.
     */
    private static class SlideCtx {
        XMLSlideShow ppt;
        XSLFSlide slide;
        int curY;
        String title;
        SlideCtx(XMLSlideShow p, String t) { ppt = p; title = t; slide = null; curY = 0; }
        /**
         * Returns the current slide if needH more points fit above y=520 on the 540-high page,
         * otherwise opens a new slide with title and accent bar and resets curY. Example: with
         * curY=480 and needH=30, needH is raised to 52, and 480+52 exceeds 520, so a new slide
         * starts.
         */
        XSLFSlide ensure(int needH) {
            // 至少预留 52pt 空间，避免小节标题单独落在页面末尾
            int minSpace = 52;
            if (needH < minSpace) needH = minSpace;
            if (slide == null || curY + needH > 520) {
                slide = ppt.createSlide();
                slide.getBackground().setFillColor(C_WHITE);
                XSLFTextBox b = slide.createTextBox();
                b.setAnchor(new Rectangle(30, 18, 880, 38));
                XSLFTextRun r = b.addNewTextParagraph().addNewTextRun();
                r.setText(title);
                r.setFontFamily(FN);
                r.setFontSize(20d);
                r.setBold(true);
                r.setFontColor(C_TITLE);
                XSLFTextBox ln = slide.createTextBox();
                ln.setAnchor(new Rectangle(30, 58, 220, 3));
                ln.setFillColor(C_ACCENT);
                // 70 places the body just below the 38-high title box at y=18 and the 3-high bar
                // at y=58.
                curY = 70;
            }
            return slide;
        }
        /**
         * The extra 6 points is a fixed gap between blocks; callers pass the height they drew so
         * the next ensure check sees the space already used.
         */
        void advance(int h) { curY += h + 6; }
    }

    /** ID 类 key */
    private static final Set<String> ID_KEYS = new HashSet<>(java.util.Arrays.asList(
        "no", "index", "id", "number", "_row_no", "why_level"));

    /** 文本类 key */
    private static final String[] TEXT_KEYS = {"note", "content", "description", "text",
        "value", "message", "detail"};

    /** D4-02 五个Why分块字段顺序 */
    private static final String[] FIVE_WHY_ORDER = {"occurrence_causes", "occurrence_cause",
        "escape_causes", "escape_cause", "system_failure_causes", "system_failure_cause"};

    /** D4-05 根本原因因素字段顺序 */
    private static final String[] ROOT_CAUSE_ORDER = {"occurrence", "leakage", "system_failure"};

    /** D3 字段顺序（标准字段名，避免重复渲染） */
    private static final String[][] D3_FIELD_ORDER_PPT = {
        {"production_summary"},
        {"production_records", "records", "productionRecords"},
        {"maintenance_summary", "maintenance", "maintenanceSummary"},
        {"maintenance_records", "maintenanceRecords"},
        {"risk_distribution_summary"},
        {"risk_distribution_records"},
        {"risk_assessment", "riskAssessment"},
        {"containment_measures", "measures", "containmentMeasures"},
        {"validation_data", "verification_data", "verificationData"}
    };

    /** 数组字段 → 列顺序 */
    private static final Map<String, String[]> ARRAY_COLUMN_ORDER_PPT = new LinkedHashMap<>();
    static {
        // risk_distribution: category,point,location,qty,responsible,department,action,handling,status,...
        String[] riskDistCols = {"category", "distribution_point", "location",
            "quantity", "responsible", "responsible_person", "department",
            "responsible_department", "action", "handling_method",
            "completion_status", "status"};
        // One column array is shared by the three risk-distribution spellings, so a change to it
        // affects all of them.
        ARRAY_COLUMN_ORDER_PPT.put("risk_distribution", riskDistCols);
        ARRAY_COLUMN_ORDER_PPT.put("riskDistribution", riskDistCols);
        ARRAY_COLUMN_ORDER_PPT.put("risk_distribution_records", riskDistCols);
        // optimization_suggestions: title,desc/section,type/status,priority,...
        String[] suggestionCols = {"title", "name", "description", "content",
            "section", "type", "status", "priority", "responsible", "deadline"};
        // All five spellings of the suggestion list share the same column order.
        ARRAY_COLUMN_ORDER_PPT.put("optimization_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("improvementSuggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("improvement_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("optimizationSuggestions", suggestionCols);
    }

    /** D4 字段顺序（标准字段名，避免重复渲染别名：high_risk↔highRiskSteps, fta↔fault_tree, validation↔verification） */
    private static final String[][] D4_FIELD_ORDER_PPT = {{"steps"}, {"high_risk_steps", "highRiskSteps"}, {"fishbone"}, {"fta", "fault_tree"}, {"validation_data", "verification_data", "verificationData"}, {"five_why", "fiveWhy"}, {"root_cause_summary", "rootCauseSummary"}};

    /** 团队数组移除的字段 */
    private static final Set<String> TEAM_REMOVE_KEYS = new HashSet<>(java.util.Arrays.asList("id", "no", "index", "number", "recommended"));

    /**
     * 子节点字段映射：subNodeId → 该子节点负责的字段名集合
     * 用于将JSON中的字段按子节点位置分发渲染
     */
    private static final Map<String, Set<String>> SUB_LOCATION_FIELD_MAP = new LinkedHashMap<>();
    static {
        // D3-01: 生产记录
        SUB_LOCATION_FIELD_MAP.put("D3-01", new HashSet<>(java.util.Arrays.asList(
            "production_records", "records", "productionRecords", "production_summary")));
        // D3-02: 维修记录
        SUB_LOCATION_FIELD_MAP.put("D3-02", new HashSet<>(java.util.Arrays.asList(
            "maintenance_summary", "maintenance", "maintenanceSummary")));
        // D3-03: 风险区分布
        SUB_LOCATION_FIELD_MAP.put("D3-03", new HashSet<>(java.util.Arrays.asList(
            "risk_distribution", "riskDistribution", "risk_distribution_records")));
        // D3-04: 风险评估
        SUB_LOCATION_FIELD_MAP.put("D3-04", new HashSet<>(java.util.Arrays.asList(
            "risk_assessment", "riskAssessment")));
        // D3-05: 处理方案
        SUB_LOCATION_FIELD_MAP.put("D3-05", new HashSet<>(java.util.Arrays.asList(
            "containment_measures", "measures", "containmentMeasures", "containment_action")));
        // D3-06: 验证结果
        SUB_LOCATION_FIELD_MAP.put("D3-06", new HashSet<>(java.util.Arrays.asList(
            "validation_data", "verification_data", "verificationData",
            "validation_result", "validationResult")));
        // D4-01: 流程图
        SUB_LOCATION_FIELD_MAP.put("D4-01", new HashSet<>(java.util.Arrays.asList(
            "process_route", "steps", "high_risk_steps", "highRiskSteps", "processRoute")));
        // D4-02: 5Why
        SUB_LOCATION_FIELD_MAP.put("D4-02", new HashSet<>(java.util.Arrays.asList(
            "five_why", "fiveWhy", "occurrence_causes", "escape_causes",
            "system_failure_causes")));
        // D4-03: 鱼骨图
        SUB_LOCATION_FIELD_MAP.put("D4-03", new HashSet<>(java.util.Collections.singletonList("fishbone")));
        // D4-04: FTA
        SUB_LOCATION_FIELD_MAP.put("D4-04", new HashSet<>(java.util.Arrays.asList(
            "fta", "fault_tree")));
        // D4-05: 根本原因
        SUB_LOCATION_FIELD_MAP.put("D4-05", new HashSet<>(java.util.Arrays.asList(
            "root_cause_summary", "rootCauseSummary")));
        // D4-06: 验证结果
        SUB_LOCATION_FIELD_MAP.put("D4-06", new HashSet<>(java.util.Arrays.asList(
            "validation_data", "verification_data", "verificationData",
            "validation_result", "validationResult")));
    }

    /**
     * Each call builds all four fields anew and replaces the old objects rather than merging into
     * them, so anything added to the previous maps is dropped. Every string is resolved through
     * ResManager at the time of the call, so the text captured is whatever that call returns then.
     * Lookups into these maps are plain String keys, so a key must match exactly, including case,
     * spaces and separators.
     */
    private void initLocaleMaps() {
        // HashMap rounds the requested capacity of 258 up to 512 buckets, which with the default
        // 0.75 load factor gives a resize threshold of 384. Only 192 entries follow, so the map
        // never rehashes while being filled. Because it is a LinkedHashMap, iteration returns keys
        // in the order they are put here.
        labelMap = new java.util.LinkedHashMap<>(258);
        // This entry shares the resource id PptReportGenerator_ZH_id with the id, number and
        // why_level entries below, so all four render the same text. Changing that one translation
        // changes all four labels. Throughout both maps, a given resource id is always paired with
        // the same default text, and new entries should keep that pairing.
        labelMap.put("_row_no", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("name", ResManager.loadKDString("姓名", "PptReportGenerator_ZH_name", "qmc-pqt-8dcore"));
        labelMap.put("department", ResManager.loadKDString("部门", "PptReportGenerator_ZH_department", "qmc-pqt-8dcore"));
        labelMap.put("position", ResManager.loadKDString("职位", "PptReportGenerator_ZH_position", "qmc-pqt-8dcore"));
        labelMap.put("description", ResManager.loadKDString("职责", "PptReportGenerator_ZH_description", "qmc-pqt-8dcore"));
        labelMap.put("phone", ResManager.loadKDString("电话", "PptReportGenerator_ZH_phone", "qmc-pqt-8dcore"));
        labelMap.put("email", ResManager.loadKDString("邮箱", "PptReportGenerator_ZH_email", "qmc-pqt-8dcore"));
        // Resource ids follow two styles, descriptive _ZH_ names and plain numbers such as 404.
        // The id is only a lookup key, so either style works as long as it is unique per text.
        labelMap.put("discovery_date", ResManager.loadKDString("发现时间", "PptReportGenerator_404", "qmc-pqt-8dcore"));
        labelMap.put("discoverer", ResManager.loadKDString("发现人", "PptReportGenerator_ZH_discoverer", "qmc-pqt-8dcore"));
        labelMap.put("product_name", ResManager.loadKDString("产品名称", "PptReportGenerator_ZH_product_name", "qmc-pqt-8dcore"));
        labelMap.put("product_info", ResManager.loadKDString("产品信息", "PptReportGenerator_ZH_product_info", "qmc-pqt-8dcore"));
        labelMap.put("defect_info", ResManager.loadKDString("缺陷信息", "PptReportGenerator_ZH_defect_info", "qmc-pqt-8dcore"));
        labelMap.put("defect_description", ResManager.loadKDString("缺陷描述", "PptReportGenerator_ZH_defect_description", "qmc-pqt-8dcore"));
        labelMap.put("defect_quantity", ResManager.loadKDString("缺陷数量", "PptReportGenerator_ZH_defect_quantity", "qmc-pqt-8dcore"));
        labelMap.put("location", ResManager.loadKDString("地点", "PptReportGenerator_ZH_location", "qmc-pqt-8dcore"));
        labelMap.put("business_impact", ResManager.loadKDString("业务影响", "PptReportGenerator_ZH_business_impact", "qmc-pqt-8dcore"));
        labelMap.put("measure", ResManager.loadKDString("措施", "PptReportGenerator_ZH_measure", "qmc-pqt-8dcore"));
        labelMap.put("action", ResManager.loadKDString("行动措施", "PptReportGenerator_ZH_action", "qmc-pqt-8dcore"));
        labelMap.put("responsible", ResManager.loadKDString("负责人", "PptReportGenerator_ZH_responsible", "qmc-pqt-8dcore"));
        labelMap.put("deadline", ResManager.loadKDString("完成时间", "PptReportGenerator_ZH_deadline", "qmc-pqt-8dcore"));
        labelMap.put("status", ResManager.loadKDString("状态", "PptReportGenerator_ZH_status", "qmc-pqt-8dcore"));
        labelMap.put("effective", ResManager.loadKDString("有效性", "PptReportGenerator_ZH_effective", "qmc-pqt-8dcore"));
        labelMap.put("scope", ResManager.loadKDString("适用范围", "PptReportGenerator_ZH_scope", "qmc-pqt-8dcore"));
        labelMap.put("priority", ResManager.loadKDString("优先级", "PptReportGenerator_ZH_priority", "qmc-pqt-8dcore"));
        labelMap.put("severity", ResManager.loadKDString("严重度", "PptReportGenerator_ZH_severity", "qmc-pqt-8dcore"));
        // This uses the same default text as occurrence_causes but a separate id,
        // PptReportGenerator_0, so the two labels can be translated independently of each other.
        labelMap.put("occurrence", ResManager.loadKDString("发生原因", "PptReportGenerator_0", "qmc-pqt-8dcore"));
        labelMap.put("detection", ResManager.loadKDString("探测度", "PptReportGenerator_ZH_detection", "qmc-pqt-8dcore"));
        labelMap.put("rpn", ResManager.loadKDString("RPN值", "PptReportGenerator_ZH_rpn", "qmc-pqt-8dcore"));
        labelMap.put("risk_level", ResManager.loadKDString("风险等级", "PptReportGenerator_ZH_risk_level", "qmc-pqt-8dcore"));
        labelMap.put("risk_assessment", ResManager.loadKDString("风险评估", "PptReportGenerator_ZH_risk_assessment", "qmc-pqt-8dcore"));
        labelMap.put("containment_measures", ResManager.loadKDString("遏制措施", "PptReportGenerator_1", "qmc-pqt-8dcore"));
        labelMap.put("corrective_actions", ResManager.loadKDString("纠正措施", "PptReportGenerator_ZH_corrective_actions", "qmc-pqt-8dcore"));
        labelMap.put("prevention_actions", ResManager.loadKDString("预防措施", "PptReportGenerator_ZH_prevention_actions", "qmc-pqt-8dcore"));
        labelMap.put("validations", ResManager.loadKDString("验证记录", "PptReportGenerator_ZH_validations", "qmc-pqt-8dcore"));
        labelMap.put("validation_result", ResManager.loadKDString("验证结果", "PptReportGenerator_ZH_validation_result", "qmc-pqt-8dcore"));
        labelMap.put("validation_method", ResManager.loadKDString("验证方法", "PptReportGenerator_ZH_validation_method", "qmc-pqt-8dcore"));
        labelMap.put("validation_date", ResManager.loadKDString("验证日期", "PptReportGenerator_ZH_validation_date", "qmc-pqt-8dcore"));
        labelMap.put("validation_status", ResManager.loadKDString("验证状态", "PptReportGenerator_ZH_validation_status", "qmc-pqt-8dcore"));
        labelMap.put("assessment_note", ResManager.loadKDString("评估备注", "PptReportGenerator_ZH_assessment_note", "qmc-pqt-8dcore"));
        labelMap.put("root_cause_summary", ResManager.loadKDString("根本原因总结", "PptReportGenerator_406", "qmc-pqt-8dcore"));
        labelMap.put("five_why", ResManager.loadKDString("5Why分析", "PptReportGenerator_ZH_five_why", "qmc-pqt-8dcore"));
        labelMap.put("occurrence_causes", ResManager.loadKDString("发生原因", "PptReportGenerator_ZH_occurrence_causes", "qmc-pqt-8dcore"));
        labelMap.put("escape_causes", ResManager.loadKDString("流出原因", "PptReportGenerator_ZH_escape_causes", "qmc-pqt-8dcore"));
        // leakage is an alias key: it reuses the escape_causes id and text, so either key yields
        // the identical label.
        labelMap.put("leakage", ResManager.loadKDString("流出原因", "PptReportGenerator_ZH_escape_causes", "qmc-pqt-8dcore"));
        // Three spellings (system_failure, system_failure_causes and system_failure_cause) share
        // the id PptReportGenerator_2. Matching is exact, so each spelling needs its own entry to
        // be found.
        labelMap.put("system_failure", ResManager.loadKDString("失效原因", "PptReportGenerator_2", "qmc-pqt-8dcore"));
        labelMap.put("system_failure_causes", ResManager.loadKDString("失效原因", "PptReportGenerator_2", "qmc-pqt-8dcore"));
        labelMap.put("system_failure_cause", ResManager.loadKDString("失效原因", "PptReportGenerator_2", "qmc-pqt-8dcore"));
        labelMap.put("question", ResManager.loadKDString("问题", "PptReportGenerator_ZH_question", "qmc-pqt-8dcore"));
        // answer uses the cause resource id rather than one of its own, so it renders the same
        // text as cause and reason.
        labelMap.put("answer", ResManager.loadKDString("原因", "PptReportGenerator_ZH_cause", "qmc-pqt-8dcore"));
        labelMap.put("team", ResManager.loadKDString("团队成员", "PptReportGenerator_ZH_team", "qmc-pqt-8dcore"));
        labelMap.put("team_experience", ResManager.loadKDString("团队经验", "PptReportGenerator_ZH_team_experience", "qmc-pqt-8dcore"));
        labelMap.put("keyFindings", ResManager.loadKDString("关键发现", "PptReportGenerator_ZH_keyFindings", "qmc-pqt-8dcore"));
        labelMap.put("lessonsLearned", ResManager.loadKDString("经验教训", "PptReportGenerator_ZH_lessonsLearned", "qmc-pqt-8dcore"));
        labelMap.put("bestPractices", ResManager.loadKDString("最佳实践", "PptReportGenerator_ZH_bestPractices", "qmc-pqt-8dcore"));
        labelMap.put("improvementSuggestions", ResManager.loadKDString("改进建议", "PptReportGenerator_ZH_improvementSuggestions", "qmc-pqt-8dcore"));
        labelMap.put("optimization_suggestions", ResManager.loadKDString("优化建议", "PptReportGenerator_ZH_optimization_suggestions", "qmc-pqt-8dcore"));
        labelMap.put("title", ResManager.loadKDString("标题", "PptReportGenerator_ZH_title", "qmc-pqt-8dcore"));
        labelMap.put("content", ResManager.loadKDString("内容", "PptReportGenerator_ZH_content", "qmc-pqt-8dcore"));
        labelMap.put("section", ResManager.loadKDString("章节", "PptReportGenerator_ZH_section", "qmc-pqt-8dcore"));
        labelMap.put("summary", ResManager.loadKDString("摘要", "PptReportGenerator_ZH_summary", "qmc-pqt-8dcore"));
        labelMap.put("conclusion", ResManager.loadKDString("结论", "PptReportGenerator_ZH_conclusion", "qmc-pqt-8dcore"));
        labelMap.put("result", ResManager.loadKDString("结果", "PptReportGenerator_ZH_result", "qmc-pqt-8dcore"));
        labelMap.put("remark", ResManager.loadKDString("备注", "PptReportGenerator_ZH_remark", "qmc-pqt-8dcore"));
        labelMap.put("category", ResManager.loadKDString("类别", "PptReportGenerator_ZH_category", "qmc-pqt-8dcore"));
        labelMap.put("type", ResManager.loadKDString("类型", "PptReportGenerator_ZH_type", "qmc-pqt-8dcore"));
        labelMap.put("level", ResManager.loadKDString("层级", "PptReportGenerator_ZH_level", "qmc-pqt-8dcore"));
        // no and index share the _ZH_no id (序号), which is separate from the _ZH_id group (编号).
        // Sequence-number labels and id labels can therefore be translated differently.
        labelMap.put("no", ResManager.loadKDString("序号", "PptReportGenerator_ZH_no", "qmc-pqt-8dcore"));
        labelMap.put("index", ResManager.loadKDString("序号", "PptReportGenerator_ZH_no", "qmc-pqt-8dcore"));
        labelMap.put("id", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("number", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("why_level", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("cause", ResManager.loadKDString("原因", "PptReportGenerator_ZH_cause", "qmc-pqt-8dcore"));
        labelMap.put("root_cause", ResManager.loadKDString("根本原因", "PptReportGenerator_ZH_root_cause", "qmc-pqt-8dcore"));
        // The verification_* keys reuse the validation_* resource ids, so both naming styles
        // produce identical method, result and date labels.
        labelMap.put("verification_method", ResManager.loadKDString("验证方法", "PptReportGenerator_ZH_validation_method", "qmc-pqt-8dcore"));
        labelMap.put("verification_result", ResManager.loadKDString("验证结果", "PptReportGenerator_ZH_validation_result", "qmc-pqt-8dcore"));
        labelMap.put("verification_date", ResManager.loadKDString("验证日期", "PptReportGenerator_ZH_validation_date", "qmc-pqt-8dcore"));
        labelMap.put("effectiveness", ResManager.loadKDString("有效性", "PptReportGenerator_ZH_effective", "qmc-pqt-8dcore"));
        labelMap.put("is_effective", ResManager.loadKDString("是否有效", "PptReportGenerator_ZH_is_effective", "qmc-pqt-8dcore"));
        labelMap.put("owner", ResManager.loadKDString("负责人", "PptReportGenerator_ZH_responsible", "qmc-pqt-8dcore"));
        labelMap.put("assignee", ResManager.loadKDString("执行人", "PptReportGenerator_ZH_assignee", "qmc-pqt-8dcore"));
        labelMap.put("improvement_before", ResManager.loadKDString("改善前", "PptReportGenerator_ZH_improvement_before", "qmc-pqt-8dcore"));
        labelMap.put("improvement_after", ResManager.loadKDString("改善后", "PptReportGenerator_ZH_improvement_after", "qmc-pqt-8dcore"));
        // before and after are short aliases that share ids with improvement_before and
        // improvement_after.
        labelMap.put("before", ResManager.loadKDString("改善前", "PptReportGenerator_ZH_improvement_before", "qmc-pqt-8dcore"));
        labelMap.put("after", ResManager.loadKDString("改善后", "PptReportGenerator_ZH_improvement_after", "qmc-pqt-8dcore"));
        labelMap.put("evidence", ResManager.loadKDString("证据", "PptReportGenerator_ZH_evidence", "qmc-pqt-8dcore"));
        labelMap.put("method", ResManager.loadKDString("方法", "PptReportGenerator_ZH_method", "qmc-pqt-8dcore"));
        labelMap.put("replacements", ResManager.loadKDString("可替换人员", "PptReportGenerator_ZH_replacements", "qmc-pqt-8dcore"));
        // risk_distribution and risk_distribution_records share id 3. The summary variant has its
        // own id, 91, and a longer text.
        labelMap.put("risk_distribution", ResManager.loadKDString("风险产品分布", "PptReportGenerator_3", "qmc-pqt-8dcore"));
        labelMap.put("risk_distribution_records", ResManager.loadKDString("风险产品分布", "PptReportGenerator_3", "qmc-pqt-8dcore"));
        labelMap.put("risk_distribution_summary", ResManager.loadKDString("风险产品分布摘要", "PptReportGenerator_91", "qmc-pqt-8dcore"));
        // process_route and the later steps entry both default to 工艺路线 (process route) but use
        // different ids, _ZH_process_route and 7. A translation can therefore give them different
        // wording.
        labelMap.put("process_route", ResManager.loadKDString("工艺路线", "PptReportGenerator_ZH_process_route", "qmc-pqt-8dcore"));
        labelMap.put("measures", ResManager.loadKDString("措施", "PptReportGenerator_ZH_measure", "qmc-pqt-8dcore"));
        labelMap.put("risk_items", ResManager.loadKDString("风险项", "PptReportGenerator_ZH_risk_items", "qmc-pqt-8dcore"));
        labelMap.put("risk_type", ResManager.loadKDString("风险类型", "PptReportGenerator_ZH_risk_type", "qmc-pqt-8dcore"));
        labelMap.put("countermeasure", ResManager.loadKDString("对策", "PptReportGenerator_ZH_countermeasure", "qmc-pqt-8dcore"));
        labelMap.put("root_causes", ResManager.loadKDString("根本原因", "PptReportGenerator_ZH_root_cause", "qmc-pqt-8dcore"));
        labelMap.put("direct_cause", ResManager.loadKDString("直接原因", "PptReportGenerator_ZH_direct_cause", "qmc-pqt-8dcore"));
        labelMap.put("indirect_cause", ResManager.loadKDString("间接原因", "PptReportGenerator_ZH_indirect_cause", "qmc-pqt-8dcore"));
        labelMap.put("responsible_person", ResManager.loadKDString("责任人", "PptReportGenerator_ZH_responsible_person", "qmc-pqt-8dcore"));
        labelMap.put("responsible_department", ResManager.loadKDString("责任部门", "PptReportGenerator_ZH_responsible_department", "qmc-pqt-8dcore"));
        labelMap.put("standardization", ResManager.loadKDString("标准化", "PptReportGenerator_ZH_standardization", "qmc-pqt-8dcore"));
        labelMap.put("horizontal_deployment", ResManager.loadKDString("横向展开", "PptReportGenerator_ZH_horizontal_deployment", "qmc-pqt-8dcore"));
        labelMap.put("customer", ResManager.loadKDString("客户", "PptReportGenerator_ZH_customer", "qmc-pqt-8dcore"));
        labelMap.put("customer_name", ResManager.loadKDString("客户名称", "PptReportGenerator_ZH_customer_name", "qmc-pqt-8dcore"));
        labelMap.put("part_number", ResManager.loadKDString("零件号", "PptReportGenerator_ZH_part_number", "qmc-pqt-8dcore"));
        labelMap.put("part_name", ResManager.loadKDString("零件名称", "PptReportGenerator_ZH_part_name", "qmc-pqt-8dcore"));
        labelMap.put("batch_number", ResManager.loadKDString("批次号", "PptReportGenerator_ZH_batch_number", "qmc-pqt-8dcore"));
        labelMap.put("serial_number", ResManager.loadKDString("序列号", "PptReportGenerator_ZH_serial_number", "qmc-pqt-8dcore"));
        labelMap.put("quantity", ResManager.loadKDString("数量", "PptReportGenerator_ZH_quantity", "qmc-pqt-8dcore"));
        labelMap.put("defect_rate", ResManager.loadKDString("缺陷率", "PptReportGenerator_ZH_defect_rate", "qmc-pqt-8dcore"));
        labelMap.put("date", ResManager.loadKDString("日期", "PptReportGenerator_ZH_date", "qmc-pqt-8dcore"));
        labelMap.put("time", ResManager.loadKDString("时间", "PptReportGenerator_ZH_time", "qmc-pqt-8dcore"));
        labelMap.put("shift", ResManager.loadKDString("班次", "PptReportGenerator_ZH_shift", "qmc-pqt-8dcore"));
        labelMap.put("line", ResManager.loadKDString("产线", "PptReportGenerator_ZH_line", "qmc-pqt-8dcore"));
        labelMap.put("machine", ResManager.loadKDString("设备", "PptReportGenerator_ZH_machine", "qmc-pqt-8dcore"));
        labelMap.put("material", ResManager.loadKDString("材料", "PptReportGenerator_ZH_material", "qmc-pqt-8dcore"));
        labelMap.put("process", ResManager.loadKDString("工序", "PptReportGenerator_ZH_process", "qmc-pqt-8dcore"));
        labelMap.put("operation", ResManager.loadKDString("操作", "PptReportGenerator_ZH_operation", "qmc-pqt-8dcore"));
        labelMap.put("operator", ResManager.loadKDString("操作员", "PptReportGenerator_ZH_operator", "qmc-pqt-8dcore"));
        labelMap.put("role", ResManager.loadKDString("角色", "PptReportGenerator_ZH_role", "qmc-pqt-8dcore"));
        labelMap.put("contact", ResManager.loadKDString("联系方式", "PptReportGenerator_ZH_contact", "qmc-pqt-8dcore"));
        // These singular keys reuse the ids of their plural forms, so corrective_action and
        // corrective_actions, and the prevention and containment pairs, always show matching
        // labels.
        labelMap.put("corrective_action", ResManager.loadKDString("纠正措施", "PptReportGenerator_ZH_corrective_actions", "qmc-pqt-8dcore"));
        labelMap.put("prevention_action", ResManager.loadKDString("预防措施", "PptReportGenerator_ZH_prevention_actions", "qmc-pqt-8dcore"));
        labelMap.put("containment_action", ResManager.loadKDString("遏制措施", "PptReportGenerator_1", "qmc-pqt-8dcore"));
        labelMap.put("plan", ResManager.loadKDString("计划", "PptReportGenerator_ZH_plan", "qmc-pqt-8dcore"));
        labelMap.put("actual", ResManager.loadKDString("实际", "PptReportGenerator_ZH_actual", "qmc-pqt-8dcore"));
        labelMap.put("target", ResManager.loadKDString("目标", "PptReportGenerator_ZH_target", "qmc-pqt-8dcore"));
        labelMap.put("progress", ResManager.loadKDString("进度", "PptReportGenerator_ZH_progress", "qmc-pqt-8dcore"));
        labelMap.put("start_date", ResManager.loadKDString("开始日期", "PptReportGenerator_ZH_start_date", "qmc-pqt-8dcore"));
        labelMap.put("end_date", ResManager.loadKDString("结束日期", "PptReportGenerator_ZH_end_date", "qmc-pqt-8dcore"));
        labelMap.put("due_date", ResManager.loadKDString("截止日期", "PptReportGenerator_ZH_due_date", "qmc-pqt-8dcore"));
        labelMap.put("reason", ResManager.loadKDString("原因", "PptReportGenerator_ZH_cause", "qmc-pqt-8dcore"));
        labelMap.put("impact", ResManager.loadKDString("影响", "PptReportGenerator_ZH_impact", "qmc-pqt-8dcore"));
        labelMap.put("solution", ResManager.loadKDString("解决方案", "PptReportGenerator_ZH_solution", "qmc-pqt-8dcore"));
        // note and notes are aliases of remark and share its id.
        labelMap.put("note", ResManager.loadKDString("备注", "PptReportGenerator_ZH_remark", "qmc-pqt-8dcore"));
        labelMap.put("notes", ResManager.loadKDString("备注", "PptReportGenerator_ZH_remark", "qmc-pqt-8dcore"));
        labelMap.put("feedback", ResManager.loadKDString("反馈", "PptReportGenerator_ZH_feedback", "qmc-pqt-8dcore"));
        labelMap.put("approval", ResManager.loadKDString("审批", "PptReportGenerator_ZH_approval", "qmc-pqt-8dcore"));
        labelMap.put("frequency", ResManager.loadKDString("频率", "PptReportGenerator_ZH_frequency", "qmc-pqt-8dcore"));
        labelMap.put("sample_size", ResManager.loadKDString("样本量", "PptReportGenerator_ZH_sample_size", "qmc-pqt-8dcore"));
        labelMap.put("acceptance_criteria", ResManager.loadKDString("验收标准", "PptReportGenerator_ZH_acceptance_criteria", "qmc-pqt-8dcore"));
        labelMap.put("judgment", ResManager.loadKDString("判定", "PptReportGenerator_ZH_judgment", "qmc-pqt-8dcore"));
        // team_members is an alias of team and shares the _ZH_team id.
        labelMap.put("team_members", ResManager.loadKDString("团队成员", "PptReportGenerator_ZH_team", "qmc-pqt-8dcore"));
        labelMap.put("team_leader", ResManager.loadKDString("团队负责人", "PptReportGenerator_ZH_team_leader", "qmc-pqt-8dcore"));
        labelMap.put("champion", ResManager.loadKDString("推进人", "PptReportGenerator_ZH_champion", "qmc-pqt-8dcore"));
        labelMap.put("sponsor", ResManager.loadKDString("发起人", "PptReportGenerator_ZH_sponsor", "qmc-pqt-8dcore"));
        labelMap.put("problem_statement", ResManager.loadKDString("问题陈述", "PptReportGenerator_ZH_problem_statement", "qmc-pqt-8dcore"));
        labelMap.put("problem_description", ResManager.loadKDString("问题描述", "PptReportGenerator_ZH_problem_description", "qmc-pqt-8dcore"));
        labelMap.put("analysis_method", ResManager.loadKDString("分析方法", "PptReportGenerator_ZH_analysis_method", "qmc-pqt-8dcore"));
        labelMap.put("analysis_result", ResManager.loadKDString("分析结果", "PptReportGenerator_ZH_analysis_result", "qmc-pqt-8dcore"));
        labelMap.put("implementation_plan", ResManager.loadKDString("实施计划", "PptReportGenerator_ZH_implementation_plan", "qmc-pqt-8dcore"));
        labelMap.put("implementation_status", ResManager.loadKDString("实施状态", "PptReportGenerator_ZH_implementation_status", "qmc-pqt-8dcore"));
        labelMap.put("effect", ResManager.loadKDString("效果", "PptReportGenerator_4", "qmc-pqt-8dcore"));
        labelMap.put("effect_verification", ResManager.loadKDString("效果验证", "PptReportGenerator_5", "qmc-pqt-8dcore"));
        labelMap.put("report_title", ResManager.loadKDString("报告标题", "PptReportGenerator_6", "qmc-pqt-8dcore"));
        labelMap.put("physical_confirmation", ResManager.loadKDString("实物确认", "PptReportGenerator_92", "qmc-pqt-8dcore"));
        // The fta label uses id 46, the same id as the fta entry in valueMap, so the label and the
        // value render as the same text.
        labelMap.put("fishbone", ResManager.loadKDString("鱼骨图分析", "PptReportGenerator_45", "qmc-pqt-8dcore"));
        labelMap.put("fta", ResManager.loadKDString("故障树分析", "PptReportGenerator_46", "qmc-pqt-8dcore"));
        labelMap.put("steps", ResManager.loadKDString("工艺路线", "PptReportGenerator_7", "qmc-pqt-8dcore"));
        // Both the snake_case and camelCase spellings are present because an exact-match lookup
        // would miss either one if it were absent.
        labelMap.put("high_risk_steps", ResManager.loadKDString("高风险工序", "PptReportGenerator_8", "qmc-pqt-8dcore"));
        labelMap.put("highRiskSteps", ResManager.loadKDString("高风险工序", "PptReportGenerator_8", "qmc-pqt-8dcore"));
        labelMap.put("risk_step_name", ResManager.loadKDString("风险工序名称", "PptReportGenerator_9", "qmc-pqt-8dcore"));
        labelMap.put("risk_description", ResManager.loadKDString("风险描述", "PptReportGenerator_10", "qmc-pqt-8dcore"));
        labelMap.put("risk_step_id", ResManager.loadKDString("风险工序编号", "PptReportGenerator_11", "qmc-pqt-8dcore"));
        labelMap.put("records", ResManager.loadKDString("记录", "PptReportGenerator_12", "qmc-pqt-8dcore"));
        labelMap.put("maintenance_summary", ResManager.loadKDString("维修记录小结", "PptReportGenerator_93", "qmc-pqt-8dcore"));
        labelMap.put("production_records", ResManager.loadKDString("生产记录确认", "PptReportGenerator_94", "qmc-pqt-8dcore"));
        labelMap.put("production_summary", ResManager.loadKDString("生产记录摘要", "PptReportGenerator_95", "qmc-pqt-8dcore"));
        // recommended and recommendation share id 14 and render the same text.
        labelMap.put("recommended", ResManager.loadKDString("推荐", "PptReportGenerator_14", "qmc-pqt-8dcore"));
        labelMap.put("difficulty", ResManager.loadKDString("难度", "PptReportGenerator_15", "qmc-pqt-8dcore"));
        labelMap.put("score", ResManager.loadKDString("评分", "PptReportGenerator_16", "qmc-pqt-8dcore"));
        labelMap.put("recommendation", ResManager.loadKDString("推荐", "PptReportGenerator_14", "qmc-pqt-8dcore"));
        labelMap.put("cycle", ResManager.loadKDString("周期", "PptReportGenerator_17", "qmc-pqt-8dcore"));
        labelMap.put("feasibility", ResManager.loadKDString("可行性", "PptReportGenerator_19", "qmc-pqt-8dcore"));
        labelMap.put("order_no", ResManager.loadKDString("工单号", "PptReportGenerator_20", "qmc-pqt-8dcore"));
        labelMap.put("serial_batch", ResManager.loadKDString("序列批次", "PptReportGenerator_21", "qmc-pqt-8dcore"));
        labelMap.put("has_anomaly", ResManager.loadKDString("是否异常", "PptReportGenerator_22", "qmc-pqt-8dcore"));
        labelMap.put("operation_time", ResManager.loadKDString("操作时间", "PptReportGenerator_23", "qmc-pqt-8dcore"));
        labelMap.put("product_code", ResManager.loadKDString("内部产品编码", "PptReportGenerator_24", "qmc-pqt-8dcore"));
        labelMap.put("prev_process", ResManager.loadKDString("上道工序", "PptReportGenerator_25", "qmc-pqt-8dcore"));
        labelMap.put("workstation", ResManager.loadKDString("工位", "PptReportGenerator_26", "qmc-pqt-8dcore"));
        labelMap.put("maintenance", ResManager.loadKDString("维修", "PptReportGenerator_27", "qmc-pqt-8dcore"));
        labelMap.put("order", ResManager.loadKDString("工单", "PptReportGenerator_28", "qmc-pqt-8dcore"));
        // Three case variants are listed because keys are case-sensitive. A fourth spelling such
        // as all-lowercase "modifytrace" would find no entry.
        labelMap.put("modify_trace", ResManager.loadKDString("修改记录", "PptReportGenerator_29", "qmc-pqt-8dcore"));
        labelMap.put("modifyTrace", ResManager.loadKDString("修改记录", "PptReportGenerator_29", "qmc-pqt-8dcore"));
        labelMap.put("ModifyTrace", ResManager.loadKDString("修改记录", "PptReportGenerator_29", "qmc-pqt-8dcore"));
        // These entries use ids in the 400 range, alongside 404 on discovery_date and 406 on
        // root_cause_summary. Each number must stay unique to its text.
        labelMap.put("customer_part_number", ResManager.loadKDString("客户产品料号", "PptReportGenerator_400", "qmc-pqt-8dcore"));
        labelMap.put("product_model", ResManager.loadKDString("规格型号", "PptReportGenerator_401", "qmc-pqt-8dcore"));
        labelMap.put("defect_name", ResManager.loadKDString("缺陷名称", "PptReportGenerator_402", "qmc-pqt-8dcore"));
        labelMap.put("defect_detail", ResManager.loadKDString("具体问题", "PptReportGenerator_403", "qmc-pqt-8dcore"));
        labelMap.put("maintenance_records", ResManager.loadKDString("维修记录", "PptReportGenerator_405", "qmc-pqt-8dcore"));
        // This is the last of the 192 labelMap entries.
        labelMap.put("validation_data", ResManager.loadKDString("验证数据", "PptReportGenerator_validation_data", "qmc-pqt-8dcore"));

        // The requested capacity of 66 rounds up to 128 buckets with a threshold of 96. Only 49
        // entries follow, so this map never rehashes while being filled either.
        valueMap = new java.util.LinkedHashMap<>(66);
        // "process" here yields 流程 (flow), while the same key in labelMap yields 工序 (operation
        // step). The two maps are separate namespaces, so a caller must pick the right map for a
        // label or a value.
        valueMap.put("process", ResManager.loadKDString("流程", "PptReportGenerator_96", "qmc-pqt-8dcore"));
        valueMap.put("standard", ResManager.loadKDString("标准", "PptReportGenerator_97", "qmc-pqt-8dcore"));
        valueMap.put("system", ResManager.loadKDString("体系", "PptReportGenerator_98", "qmc-pqt-8dcore"));
        valueMap.put("training", ResManager.loadKDString("培训", "PptReportGenerator_99", "qmc-pqt-8dcore"));
        valueMap.put("design", ResManager.loadKDString("设计", "PptReportGenerator_100", "qmc-pqt-8dcore"));
        valueMap.put("equipment", ResManager.loadKDString("设备", "PptReportGenerator_101", "qmc-pqt-8dcore"));
        valueMap.put("inspection", ResManager.loadKDString("检验", "PptReportGenerator_102", "qmc-pqt-8dcore"));
        valueMap.put("documentation", ResManager.loadKDString("文件", "PptReportGenerator_103", "qmc-pqt-8dcore"));
        valueMap.put("management", ResManager.loadKDString("管理", "PptReportGenerator_104", "qmc-pqt-8dcore"));
        valueMap.put("quality", ResManager.loadKDString("质量", "PptReportGenerator_105", "qmc-pqt-8dcore"));
        valueMap.put("prevention", ResManager.loadKDString("预防", "PptReportGenerator_106", "qmc-pqt-8dcore"));
        valueMap.put("improvement", ResManager.loadKDString("改善", "PptReportGenerator_107", "qmc-pqt-8dcore"));
        valueMap.put("corrective", ResManager.loadKDString("纠正", "PptReportGenerator_108", "qmc-pqt-8dcore"));
        // preventive and prevention share id 106 and translate identically.
        valueMap.put("preventive", ResManager.loadKDString("预防", "PptReportGenerator_106", "qmc-pqt-8dcore"));
        valueMap.put("info", ResManager.loadKDString("信息", "PptReportGenerator_109", "qmc-pqt-8dcore"));
        valueMap.put("warning", ResManager.loadKDString("警告", "PptReportGenerator_110", "qmc-pqt-8dcore"));
        valueMap.put("success", ResManager.loadKDString("成功", "PptReportGenerator_111", "qmc-pqt-8dcore"));
        // Analysis-method codes are stored with their punctuation as part of the key.
        // "5why_fishbone" and "5why+fishbone" both map to id 113, so either separator is
        // recognized, but a space or any other joiner would not be.
        valueMap.put("5why", ResManager.loadKDString("5Why分析", "PptReportGenerator_112", "qmc-pqt-8dcore"));
        valueMap.put("5why_fishbone", ResManager.loadKDString("5Why+鱼骨图", "PptReportGenerator_113", "qmc-pqt-8dcore"));
        valueMap.put("5why+fishbone", ResManager.loadKDString("5Why+鱼骨图", "PptReportGenerator_113", "qmc-pqt-8dcore"));
        valueMap.put("fta", ResManager.loadKDString("故障树分析", "PptReportGenerator_46", "qmc-pqt-8dcore"));
        valueMap.put("planned", ResManager.loadKDString("已计划", "PptReportGenerator_114", "qmc-pqt-8dcore"));
        // Both the underscore and the space form of in-progress are listed because the lookup does
        // no normalization of separators.
        valueMap.put("in_progress", ResManager.loadKDString("进行中", "PptReportGenerator_115", "qmc-pqt-8dcore"));
        valueMap.put("in progress", ResManager.loadKDString("进行中", "PptReportGenerator_115", "qmc-pqt-8dcore"));
        valueMap.put("completed", ResManager.loadKDString("已完成", "PptReportGenerator_116", "qmc-pqt-8dcore"));
        valueMap.put("verified", ResManager.loadKDString("已验证", "PptReportGenerator_117", "qmc-pqt-8dcore"));
        valueMap.put("closed", ResManager.loadKDString("已关闭", "PptReportGenerator_118", "qmc-pqt-8dcore"));
        valueMap.put("open", ResManager.loadKDString("开放", "PptReportGenerator_119", "qmc-pqt-8dcore"));
        valueMap.put("pending", ResManager.loadKDString("待处理", "PptReportGenerator_120", "qmc-pqt-8dcore"));
        valueMap.put("overdue", ResManager.loadKDString("已逾期", "PptReportGenerator_121", "qmc-pqt-8dcore"));
        valueMap.put("cancelled", ResManager.loadKDString("已取消", "PptReportGenerator_122", "qmc-pqt-8dcore"));
        // As a value, "effective" maps to 有效 (effective, id 123). The labelMap key of the same
        // name maps to 有效性 (effectiveness, _ZH_effective).
        valueMap.put("effective", ResManager.loadKDString("有效", "PptReportGenerator_123", "qmc-pqt-8dcore"));
        valueMap.put("ineffective", ResManager.loadKDString("无效", "PptReportGenerator_124", "qmc-pqt-8dcore"));
        valueMap.put("high", ResManager.loadKDString("高", "PptReportGenerator_125", "qmc-pqt-8dcore"));
        valueMap.put("medium", ResManager.loadKDString("中", "PptReportGenerator_126", "qmc-pqt-8dcore"));
        valueMap.put("low", ResManager.loadKDString("低", "PptReportGenerator_127", "qmc-pqt-8dcore"));
        // yes and true share id 128, and no and false share id 129. The keys are lowercase only,
        // so "Yes" or "TRUE" find nothing unless the caller lowercases the value first.
        valueMap.put("yes", ResManager.loadKDString("是", "PptReportGenerator_128", "qmc-pqt-8dcore"));
        valueMap.put("no", ResManager.loadKDString("否", "PptReportGenerator_129", "qmc-pqt-8dcore"));
        valueMap.put("true", ResManager.loadKDString("是", "PptReportGenerator_128", "qmc-pqt-8dcore"));
        valueMap.put("false", ResManager.loadKDString("否", "PptReportGenerator_129", "qmc-pqt-8dcore"));
        // Longer cause phrases collapse to short category names. "material impurity", "material
        // input" and "material" all map to id 131, and "equipment failure" shares id 101 with
        // "equipment".
        valueMap.put("process failure", ResManager.loadKDString("工艺", "PptReportGenerator_130", "qmc-pqt-8dcore"));
        valueMap.put("material impurity", ResManager.loadKDString("材料", "PptReportGenerator_131", "qmc-pqt-8dcore"));
        valueMap.put("material input", ResManager.loadKDString("材料", "PptReportGenerator_131", "qmc-pqt-8dcore"));
        valueMap.put("detection failure", ResManager.loadKDString("检测", "PptReportGenerator_132", "qmc-pqt-8dcore"));
        valueMap.put("human error", ResManager.loadKDString("人员", "PptReportGenerator_133", "qmc-pqt-8dcore"));
        valueMap.put("equipment failure", ResManager.loadKDString("设备", "PptReportGenerator_101", "qmc-pqt-8dcore"));
        valueMap.put("environment", ResManager.loadKDString("环境", "PptReportGenerator_134", "qmc-pqt-8dcore"));
        valueMap.put("material", ResManager.loadKDString("材料", "PptReportGenerator_131", "qmc-pqt-8dcore"));
        valueMap.put("operation", ResManager.loadKDString("操作", "PptReportGenerator_135", "qmc-pqt-8dcore"));
        // A new three-element array is built on every call, with its order fixed as category,
        // sub-question, sub-cause.
        fishboneCauseCols = new String[]{
            ResManager.loadKDString("类别", "PptReportGenerator_FISHBONE_COL_0", "qmc-pqt-8dcore"),
            ResManager.loadKDString("子问题", "PptReportGenerator_FISHBONE_COL_1", "qmc-pqt-8dcore"),
            ResManager.loadKDString("子原因", "PptReportGenerator_FISHBONE_COL_2", "qmc-pqt-8dcore")
        };
        // A new array is built on every call. Positions 0 to 8 must keep the D0 to D8 order,
        // because each index stands for its stage number.
        titles = new String[]{
            ResManager.loadKDString("D0 准备阶段", "PptReportGenerator_TT_0", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D1 成立团队", "PptReportGenerator_TT_1", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D2 问题描述", "PptReportGenerator_TT_2", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D3 临时措施", "PptReportGenerator_TT_3", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D4 根本原因分析", "PptReportGenerator_TT_4", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D5 永久纠正措施", "PptReportGenerator_TT_5", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D6 措施验证", "PptReportGenerator_TT_6", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D7 预防措施", "PptReportGenerator_TT_7", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D8 结案与总结", "PptReportGenerator_TT_8", "qmc-pqt-8dcore")
        };
    }

    /*
     * Turns a list of per-stage JSON strings into a PowerPoint deck and returns it as bytes. With a
     * template stream the deck is opened from it and passed to fillTpl; otherwise a 960x540 deck is
     * built in order: a cover whose headline comes from the first (D0) entry's report_title, a fixed
     * D1–D8 contents slide, content slides for each later entry, and a closing slide. Each stage entry
     * is normalized, parsed with field order kept, stripped of internal keys and stage-specific
     * nesting, then rendered along with the session's attachments for that stage. The titles array and
     * labelMap are instance state read during the build, and a failure in one stage is logged and
     * skipped without stopping the rest.
     */

    /**
     * Resolves a display label in three tries: the key as given, then camelCase turned into
     * snake_case, then a fallback that splits on underscores and hyphens and capitalizes each
     * non-empty part, so production_summary becomes "Production Summary" when neither lookup hits.
     * Null yields an empty string.
     */
    private String zh(String k) {
        if (k == null) return "";
        String v = labelMap.get(k);
        if (v != null) return v;
        // Only a lowercase letter followed by an uppercase one gets an underscore, so riskLevel
        // becomes risk_level while URLName becomes just urlname.
        String snake = k.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
        v = labelMap.get(snake);
        if (v != null) return v;
        StringBuilder s = new StringBuilder();
        for (String p : k.split("[_\\-]")) {
            if (!p.isEmpty()) {
                if (s.length() > 0) s.append(" ");
                s.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) s.append(p.substring(1));
            }
        }
        return s.toString();
    }

    @Override
    public byte[] generateReport(List<String> stepJsonList, InputStream templateStream) throws Exception {
        // Delegates with no session id, so no attachments are fetched on this path.
        return generateReport(stepJsonList, templateStream, null);
    }

    @Override
    public byte[] generateReport(List<String> stepJsonList, InputStream templateStream, Long sessionId) throws Exception {
        // Called first on every generation, before build reads titles.
        initLocaleMaps();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLSlideShow ppt = null;
        try {
            // The template path keeps the template's own page size and ignores sessionId;
            // attachments are only used by build.
            if (templateStream != null) {
                ppt = new XMLSlideShow(templateStream);
                fillTpl(ppt, stepJsonList);
            } else {
                ppt = new XMLSlideShow();
                // 960x540 points is a 16:9 page; the 520 limit in SlideCtx.ensure and the fixed
                // coordinates on the cover and contents slides assume this size.
                ppt.setPageSize(new Dimension(SLIDE_W, SLIDE_H));
                build(ppt, stepJsonList, sessionId);
            }
            ppt.write(baos);
        } finally {
            // Close runs after write, so a close failure is ignored and the bytes already written
            // to baos are still returned.
            if (ppt != null) try { ppt.close(); } catch (IOException e) {}
        }
        return baos.toByteArray();
    }

    // ========== 无模板构建 ==========

    private void build(XMLSlideShow ppt, List<String> steps, Long sessionId) {
        // A null or empty list produces a deck with no slides at all, not even a cover.
        if (steps == null || steps.isEmpty()) {
            logger.warn("【PPT生成】steps为空，跳过构建");
            return;
        }
        logger.info("【PPT生成】开始构建, sessionId={}, 阶段数={}", sessionId, steps.size());

        // 获取附件数据并按D阶段分组
        Map<DStep, List<AttachmentInfo>> attachmentMap = null;
        // Attachment lookup is best effort: any failure leaves attachmentMap null and the deck is
        // built without attachments.
        if (sessionId != null) {
            try {
                List<AttachmentInfo> allAttachments = ReportAttachmentAssembler.assembleReportAttachments(sessionId);
                if (allAttachments != null && !allAttachments.isEmpty()) {
                    attachmentMap = ReportAttachmentAssembler.groupByDStep(allAttachments);
                }
            } catch (Exception e) {
                logger.warn("获取报告附件失败: {}", e.getMessage());
            }
        }

        // 提取报告标题（从D0 report_title）
        String reportTitle = extractReportTitle(steps);

        // 封面
        cover(ppt, reportTitle);

        // 目录页（D1-D8，无D0）
        tocSlide(ppt);

        // 8D 内容页（D1-D8，i=0是D0跳过）
        int count = Math.min(steps.size(), titles.length);
        // count caps the loop at titles.length so titles[i] stays in range; extra entries are
        // ignored, and entry 0 (D0) only feeds the cover title.
        for (int i = 0; i < count; i++) {
            // 跳过D0页，从D1开始
            if (i == 0) continue;
            logger.info("【PPT生成】开始渲染D{}", i);
            long stageStart = System.currentTimeMillis();
            String d = steps.get(i);
            // 校验JSON数据：过滤空值、空JSON、特殊值
            if (d == null || "{}".equals(d) || "null".equals(d)) continue;
            // 预处理：去除首尾空白，处理JSON字符串嵌套
            d = d.trim();
            // A step serialized as a JSON string literal is decoded once to reach the object text
            // inside; if decoding fails the text is kept and the brace extraction below still gets
            // a chance.
            if (d.startsWith("\"") && d.endsWith("\"")) {
                // JSON字符串嵌套，去除外层引号
                try {
                    d = JSON.parseObject(d, String.class);
                } catch (Exception ignored) {}
            }
            // 非JSON开头时，提取第一个 { 到最后一个 } 之间的JSON部分
            if (d != null && !d.startsWith("{")) {
                // Text around the object, such as "result: {...} end", is cut to the span from the
                // first { to the last }; without such a pair the text passes through and a parse
                // failure below skips the stage via the catch.
                int firstBrace = d.indexOf('{');
                int lastBrace = d.lastIndexOf('}');
                if (firstBrace >= 0 && lastBrace > firstBrace) {
                    d = d.substring(firstBrace, lastBrace + 1);
                }
            }
            // Checked again because unwrapping can yield null or an empty object.
            if (d == null || "{}".equals(d) || "null".equals(d)) continue;
            try {
                // 使用 OrderedField 保持原始字段顺序
                JSONObject j = JSONObject.parseObject(d, Feature.OrderedField);
                // 无用数据直接跳过，不渲染
                if (j == null || j.isEmpty() || !hasAnyData(j)) continue;
                logger.info("【PPT生成】D{} 数据解析完成，字段数={}, keys={}", i, j.size(), j.keySet());
                // D1阶段：将组长信息合并到团队成员中
                if (i == 1) {
                    mergeLeaderIntoTeam(j);
                }
                // D2阶段：移除顶级和嵌套的 analysis_direction
                if (i == 2) {
                    // Only the child objects are modified inside the loop, so j's own key set does
                    // not change while it is iterated.
                    j.remove("analysis_direction");
                    j.remove("analysisDirection");
                    for (String key : j.keySet()) {
                        Object val = j.get(key);
                        if (val instanceof JSONObject) {
                            ((JSONObject) val).remove("analysis_direction");
                            ((JSONObject) val).remove("analysisDirection");
                        }
                    }
                    // 展开 other_info 嵌套字段
                    flattenOtherInfo(j);
                }
                // D3阶段：展开生产记录和风险分布的records明细表和summary字段，移除status字段
                if (i == 3) {
                    // 展开 production_records 嵌套字段
                    JSONObject prodObj = j.getJSONObject("production_records");
                    // The wrapper is replaced by its records array under the same key and its
                    // summary under production_summary; an empty summary is dropped, and a wrapper
                    // with neither leaves nothing behind.
                    if (prodObj != null) {
                        JSONArray pr = prodObj.getJSONArray("records");
                        String ps = prodObj.getString("summary");
                        j.remove("production_records");
                        if (pr != null) {
                            // 移除 has_anomaly 字段，报告中不导入
                            pr = removeFieldFromArray(pr, "has_anomaly");
                            j.put("production_records", pr);
                        }
                        if (ps != null && !ps.isEmpty()) {
                            j.put("production_summary", ps);
                        }
                    }
                    // 展开 risk_distribution 嵌套字段
                    JSONObject rdObj = j.getJSONObject("risk_distribution");
                    // Same flattening as above, but the records move to the new key
                    // risk_distribution_records because the original key is removed.
                    if (rdObj != null) {
                        JSONArray rr = rdObj.getJSONArray("records");
                        String rs = rdObj.getString("summary");
                        j.remove("risk_distribution");
                        if (rr != null) {
                            j.put("risk_distribution_records", rr);
                        }
                        if (rs != null && !rs.isEmpty()) {
                            j.put("risk_distribution_summary", rs);
                        }
                    }
                    // 移除 status 字段
                    j.remove("status");
                    // 展开 validation_data 嵌套结构
                    flattenValidationData(j);
                    // 按子位置顺序重排字段（D3）
                    reorderBySubLocationPpt(j, D3_FIELD_ORDER_PPT);
                }
                // 移除不需要渲染的字段
                j.remove("modify_trace");
                // Each spelling is removed separately, since any one left in place would be
                // rendered as an ordinary field.
                j.remove("modifyTrace");
                j.remove("ModifyTrace");
                j.remove("invalidInstructions");
                j.remove("invalid_instructions");
                j.remove("attachments");
                j.remove("analysis_direction");
                // 进度类数据不渲染
                if ("8d_progress".equals(j.getString("type"))) continue;
                // 移除type字段：type为内部标识不应展示给用户
                j.remove("type");
                // type must be read for the 8d_progress check before it is removed, so those steps
                // keep this order; data is dropped alongside it.
                j.remove("data");
                // A new SlideCtx per stage means every stage starts on a fresh slide headed by
                // titles[i].
                SlideCtx ctx = new SlideCtx(ppt, titles[i]);
                // 获取当前D阶段的子位置附件（D1不渲染附件）
                Map<String, List<AttachmentInfo>> subLocMap = null;
                List<AttachmentInfo> noLocAttachments = null;
                if (attachmentMap != null) {
                    // Index i maps to the code D1..D8; a code that DStep.fromCode does not
                    // recognise gives null and the stage renders without attachments.
                    DStep currentDStep = DStep.fromCode("D" + i);
                    if (currentDStep != null && attachmentMap.containsKey(currentDStep)) {
                        // Attachments with no sub-location are taken out under the null key; the
                        // rest go to renderJsonWithAttachments only when some remain.
                        Map<String, List<AttachmentInfo>> grouped = ReportAttachmentAssembler
                                .groupBySubLocation(attachmentMap.get(currentDStep));
                        // 提取 subLocation=null 的附件
                        noLocAttachments = grouped.remove(null);
                        // 剩余的带子位置附件传入 renderJsonWithAttachments
                        if (!grouped.isEmpty()) {
                            subLocMap = grouped;
                        }
                    }
                }
                // Whatever stays in subLocMap after this call is rendered below for every stage
                // except D1, followed by the attachments with no sub-location.
                renderJsonWithAttachments(ctx, j, i, subLocMap);
                // D1不渲染附件，其他D阶段渲染剩余带子位置附件和无子位置附件
                if (i != 1) {
                    if (subLocMap != null && !subLocMap.isEmpty()) {
                        for (List<AttachmentInfo> remaining : subLocMap.values()) {
                            if (remaining != null && !remaining.isEmpty()) {
                                renderAttachments(ctx, remaining);
                            }
                        }
                    }
                    if (noLocAttachments != null && !noLocAttachments.isEmpty()) {
                        renderAttachments(ctx, noLocAttachments);
                    }
                }
                logger.info("【PPT生成】D{} 渲染完成，耗时={}ms", i, System.currentTimeMillis() - stageStart);
            } catch (Exception e) {
                // 单个D阶段渲染异常不中断整个PPT生成，跳过该阶段继续
                logger.error("【PPT生成】D{} 渲染异常，耗时={}ms，跳过该阶段继续: {}", i, System.currentTimeMillis() - stageStart, e.getMessage(), e);
            } catch (Error e) {
                // 捕获Error级别异常，跳过该阶段
                logger.error("【PPT生成】D{} 渲染严重错误，耗时={}ms，跳过该阶段: {}", i, System.currentTimeMillis() - stageStart, e.getMessage(), e);
            }
        }

        // 结束页
        thankSlide(ppt);
    }

    /**
     * 从 D0 阶段数据中提取报告标题
     */
    private String extractReportTitle(List<String> steps) {
        // Only the first entry is read; a parse failure, a missing key or an empty title all
        // return null, which gives the cover its plain heading.
        if (steps == null || steps.isEmpty()) return null;
        try {
            JSONObject d0 = JSONObject.parseObject(steps.get(0));
            if (d0 == null) return null;
            String title = d0.getString("report_title");
            if (title == null || title.isEmpty()) return null;
            return title;
        } catch (Exception e) {
            return null;
        }
    }

    // ========== 封面（纯文本，无图形装饰） ==========

    private void cover(XMLSlideShow ppt, String reportTitle) {
        XSLFSlide s = ppt.createSlide();
        s.getBackground().setFillColor(C_WHITE);

        // 从 reportTitle 提取摘要（逗号前的部分）
        String summary = "";
        if (reportTitle != null && !reportTitle.isEmpty()) {
            int commaIdx = reportTitle.indexOf(',');
            if (commaIdx < 0) {
                commaIdx = reportTitle.indexOf('\uFF0C'); // 中文逗号
            }
            summary = commaIdx > 0 ? reportTitle.substring(0, commaIdx) : reportTitle;
        }

        // 顶部蓝色装饰线
        XSLFTextBox topLine = s.createTextBox();
        topLine.setAnchor(new Rectangle(40, 160, 300, 4));
        topLine.setFillColor(C_ACCENT);

        // 大标题：摘要 + 质量8D报告
        String mainTitle = summary.isEmpty()
                ? ResManager.loadKDString("质量8D报告", "PptReportGenerator_30", "qmc-pqt-8dcore", new Object[0])
                : MessageFormat.format(ResManager.loadKDString("{0}质量8D报告", "PptReportGenerator_38", "qmc-pqt-8dcore", new Object[0]), summary);
        XSLFTextBox title = s.createTextBox();
        title.setAnchor(new Rectangle(40, 175, 800, 65));
        addRun(title.addNewTextParagraph(), mainTitle, 32, true, C_TEXT);

        // 副标题（单行）
        XSLFTextBox slogan = s.createTextBox();
        slogan.setAnchor(new Rectangle(40, 245, 600, 25));
        addRun(slogan.addNewTextParagraph(), ResManager.loadKDString("您身边的质量问题分析、报告生成助手", "PptReportGenerator_31", "qmc-pqt-8dcore", new Object[0]), 12, false, C_ACCENT);

        // 底部：信息行
        String userName = "";
        try {
            // Any failure reading the request context leaves the name empty; a null name is turned
            // into an empty string when printed.
            userName = RequestContext.get().getUserName();
        } catch (Exception e) {
            logger.warn("获取当前用户名失败", e);
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The report number is the prefix 8D_ followed by the current date as eight digits.
        String reportNo = "8D_" + new SimpleDateFormat("yyyyMMdd").format(new Date());

        XSLFTextBox infoBox = s.createTextBox();
        infoBox.setAnchor(new Rectangle(40, 300, 400, 100)); // 容纳4行信息
        // 第一行：编制人
        XSLFTextParagraph p1 = infoBox.addNewTextParagraph();
        p1.setSpaceBefore(6d);
        addRun(p1, MessageFormat.format(ResManager.loadKDString("编制人：{0}", "PptReportGenerator_39", "qmc-pqt-8dcore", new Object[0]), userName != null ? userName : ""), 10, false, C_TEXT);
        // 第二行：审核人
        XSLFTextParagraph p2 = infoBox.addNewTextParagraph();
        p2.setSpaceBefore(6d);
        // The reviewer line is printed as a label with no value.
        addRun(p2, ResManager.loadKDString("审核人：", "PptReportGenerator_33", "qmc-pqt-8dcore", new Object[0]), 10, false, C_TEXT);
        // 第三行：报告日期
        XSLFTextParagraph p3 = infoBox.addNewTextParagraph();
        p3.setSpaceBefore(6d);
        addRun(p3, MessageFormat.format(ResManager.loadKDString("报告日期：{0}", "PptReportGenerator_40", "qmc-pqt-8dcore", new Object[0]), today), 10, false, C_TEXT);
        // 第四行：报告编号
        XSLFTextParagraph p4 = infoBox.addNewTextParagraph();
        p4.setSpaceBefore(6d);
        addRun(p4, MessageFormat.format(ResManager.loadKDString("报告编号：{0}", "PptReportGenerator_41", "qmc-pqt-8dcore", new Object[0]), reportNo), 10, false, C_TEXT);
    }

    // ========== 目录页 ==========

    private void tocSlide(XMLSlideShow ppt) {
        XSLFSlide s = ppt.createSlide();
        s.getBackground().setFillColor(C_WHITE);

        // 左侧标题
        XSLFTextBox tocTitle = s.createTextBox();
        tocTitle.setAnchor(new Rectangle(40, 180, 200, 60));
        addRun(tocTitle.addNewTextParagraph(), ResManager.loadKDString("目录", "PptReportGenerator_408", "qmc-pqt-8dcore", new Object[0]), 36, true, C_TEXT);

        XSLFTextBox tocEn = s.createTextBox();
        tocEn.setAnchor(new Rectangle(40, 245, 200, 20));
        addRun(tocEn.addNewTextParagraph(), "CONTENTS", 10, false, new Color(150, 150, 150));

        // 右侧目录内容（8个D阶段 D1-D8）
        String[][] items = {
            {"D1", ResManager.loadKDString("团队组建", "PptReportGenerator_409", "qmc-pqt-8dcore", new Object[0])},
            {"D2", ResManager.loadKDString("问题描述", "PptReportGenerator_410", "qmc-pqt-8dcore", new Object[0])},
            {"D3", ResManager.loadKDString("临时围堵措施", "PptReportGenerator_411", "qmc-pqt-8dcore", new Object[0])},
            {"D4", ResManager.loadKDString("根本原因分析", "PptReportGenerator_412", "qmc-pqt-8dcore", new Object[0])},
            {"D5", ResManager.loadKDString("制定永久纠正措施", "PptReportGenerator_413", "qmc-pqt-8dcore", new Object[0])},
            {"D6", ResManager.loadKDString("永久措施的实施与验证", "PptReportGenerator_414", "qmc-pqt-8dcore", new Object[0])},
            {"D7", ResManager.loadKDString("预防再发生措施", "PptReportGenerator_415", "qmc-pqt-8dcore", new Object[0])},
            {"D8", ResManager.loadKDString("团队庆祝", "PptReportGenerator_416", "qmc-pqt-8dcore", new Object[0])}
        };

        // Rows start at y=100 and step 48, so the eighth row sits at y=436 and its 30-high box
        // ends at 466, inside the 540-high page.
        int startX = 420;
        int startY = 100;
        int lineH = 48;

        for (int i = 0; i < items.length; i++) {
            int y = startY + i * lineH;
            // 编号（蓝色粗体）
            XSLFTextBox numBox = s.createTextBox();
            numBox.setAnchor(new Rectangle(startX, y, 50, 30));
            addRun(numBox.addNewTextParagraph(), items[i][0], 16, true, C_ACCENT);
            // 标题
            XSLFTextBox nameBox = s.createTextBox();
            nameBox.setAnchor(new Rectangle(startX + 60, y, 300, 30));
            addRun(nameBox.addNewTextParagraph(), items[i][1], 16, true, C_TEXT);
        }
    }

    /*
     * Builds a PowerPoint report with Apache POI: it lays out attachments on slides, adds a closing
     * thank-you slide, and prepares report JSON before it is rendered. Images are fetched from the
     * attachment file service, measured with ImageIO, scaled to fit, and placed two to a row, or alone
     * and centred. Non-image attachments become a numbered, underlined list with hyperlinks. All
     * placement goes through a shared slide context: ensure is called with the height a block needs,
     * the slide it returns is drawn on at the curY cursor, and curY is then moved down. Static tables
     * set field order, column order and which JSON fields each sub-node from D3-01 to D4-06 renders.
     */

    /**
     * Splits attachments into images and other files, keeping their original order, then renders
     * all images before the file list. A null or empty list returns without touching ctx, so no
     * slide space is claimed.
     */
    private void renderAttachments(SlideCtx ctx, List<AttachmentInfo> attachments) {
        if (attachments == null || attachments.isEmpty()) return;
        List<AttachmentInfo> images = new ArrayList<>(attachments.size());
        List<AttachmentInfo> docs = new ArrayList<>(attachments.size());
        for (AttachmentInfo att : attachments) {
            if (att.isImage()) {
                images.add(att);
            } else {
                docs.add(att);
            }
        }
        if (!images.isEmpty()) {
            // 图片排版：每行最多2张，有序遍历保持原始顺序
            int maxPairW = 380;
            // A lone image may be wider than one slot of a pair (420 against 380) because it takes
            // the whole row. All sizes are slide coordinates, and capH is the height of the
            // caption band under an image.
            int maxSingleW = 420;
            int maxImgH = 180;
            int gapX = 20;
            int gapY = 8;
            int capH = 16;
            int idx = 0;
            while (idx < images.size()) {
                // A pair is only tried while at least two images remain. With five images, the
                // pairs are (0,1) and (2,3), and image 4 is rendered alone.
                if (idx + 1 < images.size()) {
                    AttachmentInfo a1 = images.get(idx);
                    AttachmentInfo a2 = images.get(idx + 1);
                    byte[] img1 = safeDownloadImagePpt(a1);
                    byte[] img2 = safeDownloadImagePpt(a2);
                    // A row of two needs both downloads to succeed. Otherwise each image that did
                    // download is rendered alone and a failed one is skipped; either way idx moves
                    // past both.
                    if (img1 != null && img2 != null) {
                        int[] s1 = calcScaledSizePpt(img1, maxPairW, maxImgH);
                        int[] s2 = calcScaledSizePpt(img2, maxPairW, maxImgH);
                        // The row takes the taller image's height so the next row starts below
                        // both images. For example, heights 180 and 120 give rowH 180.
                        int rowH = Math.max(s1[1], s2[1]);
                        String cap1 = getPptCaption(a1), cap2 = getPptCaption(a2);
                        // The caption band is reserved for the whole row if either image has a
                        // caption, so both captions sit on the same line.
                        boolean hasCap = !cap1.isEmpty() || !cap2.isEmpty();
                        // Example: rowH 180 with a caption needs 180 + 16 + 8 = 204.
                        int needH = rowH + (hasCap ? capH : 0) + gapY;
                        // ensure runs before any shape is created, and both images then read the
                        // same ctx.curY, so they share a top edge.
                        XSLFSlide sl = ctx.ensure(needH);

                        // 左图
                        int leftX = 40;
                        XSLFPictureData pd1 = ctx.ppt.addPicture(img1, detectPicType(a1.getType()));
                        XSLFPictureShape pic1 = sl.createPicture(pd1);
                        pic1.setAnchor(new Rectangle(leftX, ctx.curY, s1[0], s1[1]));
                        // 右图
                        int rightX = leftX + maxPairW + gapX;
                        XSLFPictureData pd2 = ctx.ppt.addPicture(img2, detectPicType(a2.getType()));
                        XSLFPictureShape pic2 = sl.createPicture(pd2);
                        pic2.setAnchor(new Rectangle(rightX, ctx.curY, s2[0], s2[1]));

                        // curY is moved only after both pictures are anchored; moving it between
                        // them would stagger the pair.
                        ctx.curY += rowH;
                        if (hasCap) {
                            if (!cap1.isEmpty()) {
                                XSLFTextBox cb1 = sl.createTextBox();
                                // The caption box spans the full 380-wide slot with centred text,
                                // so the caption is centred under the slot rather than under a
                                // narrower scaled image.
                                cb1.setAnchor(new Rectangle(leftX, ctx.curY, maxPairW, capH));
                                XSLFTextParagraph p1 = cb1.addNewTextParagraph();
                                p1.setTextAlign(TextParagraph.TextAlign.CENTER);
                                addRun(p1, cap1, 7, false, C_TEXT);
                            }
                            if (!cap2.isEmpty()) {
                                XSLFTextBox cb2 = sl.createTextBox();
                                cb2.setAnchor(new Rectangle(rightX, ctx.curY, maxPairW, capH));
                                XSLFTextParagraph p2 = cb2.addNewTextParagraph();
                                p2.setTextAlign(TextParagraph.TextAlign.CENTER);
                                addRun(p2, cap2, 7, false, C_TEXT);
                            }
                            ctx.curY += capH;
                        }
                        ctx.curY += gapY;
                        idx += 2;
                    } else {
                        // If only one of the two downloads worked, that image is laid out alone
                        // and centred, using the single-image width.
                        if (img1 != null) renderSingleImagePpt(ctx, a1, img1, maxSingleW, maxImgH, gapY, capH);
                        idx++;
                        if (img2 != null) renderSingleImagePpt(ctx, a2, img2, maxSingleW, maxImgH, gapY, capH);
                        idx++;
                    }
                } else {
                    AttachmentInfo a = images.get(idx);
                    byte[] img = safeDownloadImagePpt(a);
                    if (img != null) renderSingleImagePpt(ctx, a, img, maxSingleW, maxImgH, gapY, capH);
                    idx++;
                }
            }
        }
        if (!docs.isEmpty()) {
            // Space for the whole list is asked for at once: a 26-high label, 20 per entry and a 6
            // margin. Three files need 26 + 60 + 6 = 92.
            int needH = 26 + docs.size() * 20 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            addSubLabel(sl, ResManager.loadKDString("附件清单", "PptReportGenerator_42", "qmc-pqt-8dcore", new Object[0]), ctx.curY);
            // Moves the cursor below the "attachment list" label before the first entry.
            ctx.advance(SUBTITLE_H);
            for (int i = 0; i < docs.size(); i++) {
                AttachmentInfo att = docs.get(i);
                String fileName = att.getName() != null ? att.getName() : "";
                String caption = att.getReportConfig() != null && att.getReportConfig().getCaption() != null
                        ? att.getReportConfig().getCaption() : "";
                // Entries are numbered from 1 and add " - caption" only when a caption exists. The
                // second file "a.pdf" with caption "Spec" reads "2. a.pdf - Spec".
                String displayText = (i + 1) + ". " + fileName + (caption.isEmpty() ? "" : " - " + caption);
                XSLFTextBox box = sl.createTextBox();
                box.setAnchor(new Rectangle(40, ctx.curY, 880, 20));
                XSLFTextParagraph p = box.addNewTextParagraph();
                XSLFTextRun run = p.addNewTextRun();
                run.setText(displayText);
                run.setFontFamily(FN);
                run.setFontSize(9.0);
                // The blue colour and the underline make the entry look like a link even when no
                // URL is attached.
                run.setFontColor(new Color(0x05, 0x63, 0xC1));
                run.setUnderlined(true);
                // 添加超链接到文件地址
                String fileUrl = att.getUrl();
                // A hyperlink is added only for a non-empty URL. If creating it fails, the failure
                // is logged and the entry still shows as plain text.
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    try {
                        XSLFHyperlink link = run.createHyperlink();
                        link.setAddress(fileUrl);
                    } catch (Exception e) {
                        logger.warn("PPT添加附件超链接失败: {}", e.getMessage());
                    }
                }
                // Each entry moves the cursor by 20 (14 plus advance's 6-unit gap).
                ctx.advance(14);
            }
        }
    }

    /**
     * Returns null instead of throwing for a missing URL, empty data or any exception, so callers
     * treat null as "skip this image".
     */
    private byte[] safeDownloadImagePpt(AttachmentInfo att) {
        try {
            String url = att.getUrl();
            if (url == null || url.isEmpty()) return null;
            byte[] data = downloadImage(url);
            return data != null && data.length > 0 ? data : null;
        } catch (Exception e) {
            logger.warn("PPT下载图片失败: {}, {}", att.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Scales to fit while keeping the aspect ratio. Width is capped at maxW and height follows; if
     * the height then exceeds maxH, height is capped and width is recomputed. Example: 1000x500
     * with limits 380x180 gives 380x190, then 360x180. Results are never below 20x15.
     */
    private int[] calcScaledSizePpt(byte[] imageData, int maxW, int maxH) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imageData));
            // ImageIO.read returns null when no reader recognises the bytes; that case, like an
            // exception, falls through to the default size.
            if (img != null) {
                int origW = img.getWidth(), origH = img.getHeight();
                int w = Math.min(origW, maxW);
                int h = (int) ((double) origH / origW * w);
                if (h > maxH) { h = maxH; w = (int) ((double) origW / origH * h); }
                return new int[]{Math.max(w, 20), Math.max(h, 15)};
            }
        } catch (Exception e) {
            logger.warn("PPT读取图片尺寸失败，使用默认尺寸");
        }
        // Fallback is 200x150 clipped to the limits, so 200x150 for a 380x180 slot.
        return new int[]{Math.min(200, maxW), Math.min(150, maxH)};
    }

    /** 图片说明：优先取报告配置中的说明，否则取文件名，无附件号前缀 */
    private String getPptCaption(AttachmentInfo att) {
        if (att.getReportConfig() != null && att.getReportConfig().getCaption() != null) {
            return att.getReportConfig().getCaption();
        }
        // An empty string means "no caption", so callers skip both the caption box and its height.
        return att.getName() != null ? att.getName() : "";
    }

    // 单张图片居中渲染（独占一行）
    private void renderSingleImagePpt(SlideCtx ctx, AttachmentInfo att, byte[] imageData, int maxW, int maxH, int gapY, int capH) {
        // Any failure while placing the image is logged and only that image is dropped, so the
        // remaining attachments still render.
        try {
            int[] size = calcScaledSizePpt(imageData, maxW, maxH);
            String caption = getPptCaption(att);
            int needH = size[1] + (caption.isEmpty() ? 0 : capH) + gapY;
            XSLFSlide sl = ctx.ensure(needH);
            // Centres the image within a 960-wide area: a 420-wide image starts at x = 270.
            int imgX = (SLIDE_W - size[0]) / 2;

            XSLFPictureData picData = ctx.ppt.addPicture(imageData, detectPicType(att.getType()));
            XSLFPictureShape pic = sl.createPicture(picData);
            pic.setAnchor(new Rectangle(imgX, ctx.curY, size[0], size[1]));
            ctx.curY += size[1];

            if (!caption.isEmpty()) {
                XSLFTextBox capBox = sl.createTextBox();
                // The caption box matches the image's width and x position, so centred text sits
                // under the image.
                capBox.setAnchor(new Rectangle(imgX, ctx.curY, size[0], capH));
                XSLFTextParagraph p = capBox.addNewTextParagraph();
                p.setTextAlign(TextParagraph.TextAlign.CENTER);
                addRun(p, caption, 7, false, C_TEXT);
                ctx.curY += capH;
            }
            ctx.curY += gapY;
        } catch (Exception e) {
            logger.warn("PPT嵌入图片附件失败: {}, {}", att.getName(), e.getMessage());
        }
    }

    /**
     * For an http URL that carries a path= parameter, the file-service path is the text after
     * "path=" up to the next "&". For "…?path=/a/b.png&t=1" it is "/a/b.png". Any other URL string
     * is used as the path unchanged.
     */
    private byte[] downloadImage(String url) {
        String filePath = url;
        if (url.startsWith("http") && url.contains("path=")) {
            filePath = url.substring(url.indexOf("path=") + 5);
            if (filePath.contains("&")) filePath = filePath.substring(0, filePath.indexOf("&"));
        }
        byte[] result = null;
        kd.bos.fileservice.FileService fs = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService();
        // The stream is closed by try-with-resources. An IOException is logged and null is
        // returned; other exceptions reach safeDownloadImagePpt, which also turns them into null.
        try (java.io.InputStream is = fs.getInputStream(filePath)) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int len;
            while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
            result = bos.toByteArray();
        } catch (java.io.IOException e) { logger.warn("下载图片失败: {}", filePath, e); }
        return result;
    }

    /**
     * Maps the attachment type case-insensitively ("JPG" becomes JPEG). A null or unrecognised
     * type falls back to PNG.
     */
    private org.apache.poi.sl.usermodel.PictureData.PictureType detectPicType(String ext) {
        if (ext == null) return org.apache.poi.sl.usermodel.PictureData.PictureType.PNG;
        switch (ext.toLowerCase()) {
            case "jpg": case "jpeg": return org.apache.poi.sl.usermodel.PictureData.PictureType.JPEG;
            case "gif": return org.apache.poi.sl.usermodel.PictureData.PictureType.GIF;
            case "bmp": return org.apache.poi.sl.usermodel.PictureData.PictureType.BMP;
            default: return org.apache.poi.sl.usermodel.PictureData.PictureType.PNG;
        }
    }

    /**
     * Adds a closing slide with a white background, a large bold heading and a smaller grey
     * subtitle below it.
     */
    private void thankSlide(XMLSlideShow ppt) {
        XSLFSlide s = ppt.createSlide();
        s.getBackground().setFillColor(C_WHITE);
        XSLFTextBox t = s.createTextBox();
        t.setAnchor(new Rectangle(40, 150, 700, 60));
        addRun(t.addNewTextParagraph(), "THANK YOU", 40, true, C_TEXT);
        XSLFTextBox sub = s.createTextBox();
        sub.setAnchor(new Rectangle(40, 220, 700, 30));
        addRun(sub.addNewTextParagraph(), ResManager.loadKDString("感谢各位领导和同事的观看", "PptReportGenerator_417", "qmc-pqt-8dcore", new Object[0]), 14, false, new Color(0x78, 0x78, 0x78));
    }


    /**
     * 团队列表：组长若在团队中，在显示名后追加「（组长）」；并从顶层去掉冗余 leaderId 字段。
     */
    private static void mergeLeaderIntoTeam(JSONObject json) {
        // The leader id is looked up under three key spellings, in this order; if none is present
        // the JSON is left untouched.
        Object lid = json.get("leaderId");
        if (lid == null) lid = json.get("leader_id");
        if (lid == null) lid = json.get("leaderid");
        if (lid == null) return;
        // String.valueOf makes a numeric id and its text form compare equal against member ids.
        String leaderId = String.valueOf(lid);
        JSONArray team = json.getJSONArray("team");
        if (team == null) team = json.getJSONArray("team_members");
        if (team != null) {
            for (int j = 0; j < team.size(); j++) {
                JSONObject m = team.getJSONObject(j);
                if (m == null) continue;
                String mid = m.getString("id");
                // A member without an id is identified by its 1-based position in the array.
                if (mid == null) mid = String.valueOf(j + 1);
                String mname = m.getString("name");
                // A member matches on its own id, or on its position only when it has no id.
                // Only the first match is marked, because the loop breaks.
                if (leaderId.equals(mid)) {
                    // The suffix is added only when the name does not already contain the
                    // localised leader word, so running this twice does not mark the name twice. A
                    // null name is left as it is.
                    if (mname != null && !mname.contains(ResManager.loadKDString("组长", "PptReportGenerator_418", "qmc-pqt-8dcore", new Object[0]))) {
                        m.put("name", ResManager.loadKDString("%s（组长）", "PptReportGenerator_419", "qmc-pqt-8dcore", new Object[]{mname}));
                    }
                    break;
                }
            }
        }
        // All three leader keys are removed once an id was found, even if no team array or no
        // matching member exists.
        json.remove("leaderId");
        json.remove("leader_id");
        json.remove("leaderid");
    }

    /**
     * Looks up the value in lower-case and trimmed form (" Open " becomes "open") and returns the
     * original string when no mapping exists. Null and empty values are returned unchanged.
     */
    private String translateValue(String val) {
        if (val == null || val.isEmpty()) return val;
        String v = valueMap.get(val.toLowerCase().trim());
        return v != null ? v : val;
    }

    /**
     * Renders without attachments by passing null; stepIndex is passed through unchanged.
     */
    private void renderJson(SlideCtx ctx, JSONObject json, int stepIndex) {
        renderJsonWithAttachments(ctx, json, stepIndex, null); // 无附件版本
    }

    /*
     * Turns the JSON content of report steps into slides. renderJsonWithAttachments cleans and
     * reorders a step's JSON according to its step index. It then lays out each field as a sub-label,
     * a two-column key/value table, a flow or an array table, on slides taken from a shared SlideCtx
     * whose vertical cursor is advanced by each block's height. After a field is drawn,
     * renderMatchedAttachmentsPpt draws the attachments whose sub-location matches it and removes them
     * from the shared map, so the field drawn first claims them. The other helpers prepare JSON before
     * drawing or turn an object cell into plain text.
     */

    /**
     * For stepIndex 3 and 4, after the D4-only cleanup, fields are drawn one by one in key order
     * and the method returns. Every other index, including 1 after its D1 cleanup and the -1 used
     * for nested objects, goes to the grouped layout further down. Recursive calls share ctx and
     * subLocMap, so attachments consumed inside a nested call are not available to later fields.
     */
    private void renderJsonWithAttachments(SlideCtx ctx, JSONObject json, int stepIndex, Map<String, List<AttachmentInfo>> subLocMap) {

        // ── D1: 移除替换记录，清理团队成员字段 ────────
        if (stepIndex == 1) {
            // The D1 cleanup edits json in place, so the removed keys are also gone for the caller
            // after this call.
            json.remove("replacements");
            removeFieldsFromTeamArray(json, "team");
            removeFieldsFromTeamArray(json, "team_members");
        }

        // ── D4: 解析、拍平、键排序，删除 risk_step_id ──
        if (stepIndex == 4) {
            // Must run before the other D4 steps, so that a five_why or high_risk_steps value
            // stored as a JSON string is an object or array when they read it.
            parseStringValuesPpt(json); // JSON字符串→对象

            flattenProcessRoutePpt(json); // 拍平工艺路线键

            reorderAndCleanFiveWhy(json); // 5Why 键排序 + why_level补"Why "前缀
            // The snake_case key is tried first, and the array is stored back under whichever key
            // exists as a copy without risk_step_id; e.g. [{risk_step_id:7, name:"X"}] becomes
            // [{name:"X"}].
            JSONArray hrs = json.getJSONArray("high_risk_steps");
            if (hrs == null) hrs = json.getJSONArray("highRiskSteps");
            if (hrs != null) {
                String hk = json.containsKey("high_risk_steps") ? "high_risk_steps" : "highRiskSteps";
                json.put(hk, removeFieldFromArray(hrs, "risk_step_id"));
            }
            // Both spellings of the analysis method are dropped here, so in D4 it never reaches
            // the slides.
            json.remove("analysis_method");
            json.remove("analysisMethod");
            flattenValidationData(json);
            Object rcs = json.get("root_cause_summary");
            if (rcs instanceof JSONObject) {
                json.put("root_cause_summary", reorderRootCauseSummary((JSONObject) rcs));
            }
            // Reordering comes last, once every key that will be drawn exists, because the
            // per-field loop below draws in the map's key order.
            reorderBySubLocationPpt(json, D4_FIELD_ORDER_PPT);
        }

        // ── D3/D4: 逐字段渲染 ─────────────────────────
        if (stepIndex == 3 || stepIndex == 4) {
            // Each field is drawn inside its own try, so a failure skips only that field and its
            // attachments; it is logged at warn level and the loop goes on.
            for (String key : json.keySet()) {
                Object val = json.get(key);
                if (val == null) continue;

                logger.debug("【PPT生成】D{} 渲染字段: {}, 类型: {}", stepIndex, key, val.getClass().getSimpleName());

                try {
                    if (val instanceof JSONObject) {
                        JSONObject obj = (JSONObject) val;
                        // hasAnyData lets objects whose keys hold no data be skipped like empty
                        // ones, so they produce no label.
                        if (obj.isEmpty() || !hasAnyData(obj)) continue; // ← 跳过无数据对象
                        if ("fishbone".equals(key)) {
                            renderFishbonePpt(ctx, obj);
                        } else if ("fta".equals(key) || "fault_tree".equals(key)) {
                            renderFtaPpt(ctx, obj);
                        } else {
                            // 普通对象字段：简单对象用2列表格（字段名/字段值），含嵌套值则递归展开
                            boolean simple = true;
                            // An object is simple only when none of its values is an array or
                            // object; e.g. {x:1, y:"a"} is simple, while {x:[1]} is not.
                            for (String k2 : obj.keySet()) {
                                Object v2 = obj.get(k2);
                                if (v2 instanceof JSONArray || v2 instanceof JSONObject) {
                                    simple = false;
                                    break;
                                }
                            }
                            // Requests room for the label (26), one 20-high row per key and a 6
                            // gap; a 3-key object needs 26+60+6 = 92. The same figure is requested
                            // whether the object becomes a table or recurses.
                            XSLFSlide sl = ctx.ensure(26 + obj.size() * 20 + 6);
                            // 汇总字段（root_cause_summary / rootCauseSummary 除外）不显示字段名标签
                            boolean isSummary = (key.endsWith("_summary") || key.endsWith("Summary"))
                                    && !"root_cause_summary".equals(key) && !"rootCauseSummary".equals(key);
                            // Summary objects other than root_cause_summary are drawn without a
                            // heading: the label and its 26 of height are skipped and only the
                            // table appears.
                            if (!isSummary) {
                                addSubLabel(sl, zh(key), ctx.curY);
                                ctx.advance(SUBTITLE_H);
                            }
                            if (simple) {
                                addKvTableAt(sl, obj, ctx.curY);
                                ctx.advance(obj.size() * 20);
                            } else {
                                // Nested objects recurse with -1, so they take the grouped layout
                                // instead of this loop and get none of the D1 or D4 cleanup.
                                renderJsonWithAttachments(ctx, obj, -1, subLocMap);
                            }
                        }
                    } else if (val instanceof JSONArray) {
                        JSONArray arr = (JSONArray) val;
                        // isArrayAllEmpty lets arrays whose elements carry no data be skipped like
                        // empty ones, so no title or table is drawn for them.
                        if (arr.isEmpty() || isArrayAllEmpty(arr)) continue; // ← 跳过空数组和空壳

                        // 记录类数组不显示标题行
                        boolean skipTitle = "production_records".equals(key) || "risk_distribution_records".equals(key) || "maintenance_records".equals(key) || "maintenanceRecords".equals(key);
                        // steps is drawn as a flow. In D4 the names gathered from high_risk_steps
                        // are passed so matching steps can be highlighted; D3 passes an empty set.
                        if ("steps".equals(key)) {
                            // D4：高风险步骤名称传给流程图用于高亮
                            Set<String> riskNames = stepIndex == 4 ? extractHighRiskStepNames(json) : Collections.emptySet();
                            renderStepsAsFlow(ctx, zh(key), arr, riskNames);
                        } else {
                            String arrLabel = skipTitle ? "" : zh(key);
                            // D4：high_risk_steps 移除 risk_step_id 字段
                            if (stepIndex == 4 && ("high_risk_steps".equals(key) || "highRiskSteps".equals(key))) {
                                JSONArray filtered = removeFieldFromArray(arr, "risk_step_id");
                                // Neither high-risk key is in the skip-title list, so these arrays
                                // always get their title, and the copy drawn lacks risk_step_id.
                                renderArr(ctx, (arrLabel.isEmpty() ? zh(key) : arrLabel), filtered, key);
                            } else if (skipTitle) {
                                // Record arrays are drawn with an empty title, so no heading line
                                // appears above their table.
                                renderArr(ctx, "", arr, key);
                            } else {
                                renderArr(ctx, zh(key), arr, key);
                            }
                        }
                    } else {
                        // Scalars become a one-row label/value table; String.valueOf turns a
                        // null-like value into "null", which is skipped like the empty string.
                        String sv = String.valueOf(val);
                        if (sv.isEmpty() || "null".equals(sv)) continue;
                        // production_summary / maintenance_summary / risk_distribution_summary 先加小标题
                        if ("production_summary".equals(key)) {
                            // ensure(52) covers the 26-high heading plus the 26 requested for the
                            // value row right after it.
                            XSLFSlide sl = ctx.ensure(52);
                            addSubLabel(sl, ResManager.loadKDString("生产记录", "PptReportGenerator_36", "qmc-pqt-8dcore"), ctx.curY);
                            ctx.advance(SUBTITLE_H);
                        } else if ("maintenance_summary".equals(key)) {
                            XSLFSlide sl = ctx.ensure(52);
                            addSubLabel(sl, ResManager.loadKDString("维修记录", "PptReportGenerator_84", "qmc-pqt-8dcore"), ctx.curY);
                            ctx.advance(SUBTITLE_H);
                        } else if ("risk_distribution_summary".equals(key)) {
                            XSLFSlide sl = ctx.ensure(52);
                            addSubLabel(sl, ResManager.loadKDString("风险产品分布", "PptReportGenerator_3", "qmc-pqt-8dcore"), ctx.curY);
                            ctx.advance(SUBTITLE_H);
                        }
                        XSLFSlide sl = ctx.ensure(26);
                        // The table is 880 wide, split 308 for the label and 572 for the value;
                        // the cursor moves by 26 for the row (20 plus advance's 6-unit gap), the
                        // 26 that was requested.
                        XSLFTable t = mkTable(sl, 1, 2, ctx.curY);
                        t.setColumnWidth(0, 308);
                        t.setColumnWidth(1, 572);
                        styledCell(t, 0, 0, zh(key), 9, true, C_LBL);
                        styledCell(t, 0, 1, translateValue(sv), 9, false, C_ROW0);
                        ctx.advance(20);
                    }
                    // Runs after the field is drawn, so matched attachments appear directly below
                    // their field.
                    renderMatchedAttachmentsPpt(ctx, key, subLocMap);
                } catch (Exception e) {
                    logger.warn("PPT渲染字段{}失败: {}", key, e.getMessage());
                }
            }
            // D3 and D4 stop here; the grouped layout below serves the other step indexes and
            // nested calls.
            return;
        }

        // ── 分组形态：KV批量 + 对象 + 数组 ────────────────────────
        // 分离：简单 KV / 数组 / 对象（对象再分简单KV和复杂渲染）
        int keyCount = json.keySet().size();
        // Fields are sorted into three buckets that keep key order within each. Empty arrays,
        // objects without data, nulls, and empty or "null" strings are dropped.
        List<String[]> kvs = new ArrayList<>(keyCount);
        List<java.util.Map.Entry<String, JSONArray>> arrs = new ArrayList<>(keyCount);
        List<java.util.Map.Entry<String, JSONObject>> objs = new ArrayList<>(keyCount);

        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                if (a.isEmpty() || isArrayAllEmpty(a)) continue; // ★ 跳过空数组和空壳
                arrs.add(new java.util.AbstractMap.SimpleEntry(k, a));
            } else if (v instanceof JSONObject) {
                JSONObject o = (JSONObject) v;
                if (o.isEmpty() || !hasAnyData(o)) continue; // ★ 跳过无数据对象
                objs.add(new java.util.AbstractMap.SimpleEntry(k, o));
            } else if (v != null) {
                String sv = String.valueOf(v);
                if (sv.isEmpty() || "null".equals(sv)) continue; // ★ 跳过空字段
                kvs.add(new String[]{k, sv});
            }
        }

        // 预算简单KV高度
        int totalSimpleH = 0;
        // Simple objects (no nested arrays or objects) are separated from complex ones.
        // totalSimpleH sums the heights the simple objects and the scalar table would take; e.g.
        // two 3-key objects plus 4 scalars give 92+92+86 = 270.
        List<java.util.Map.Entry<String, JSONObject>> simpleObjs = new ArrayList<>(objs.size());
        List<java.util.Map.Entry<String, JSONObject>> complexObjs = new ArrayList<>(objs.size());
        for (java.util.Map.Entry<String, JSONObject> e : objs) {
            JSONObject o = e.getValue();
            // D4: root_cause_summary 重排
            if (stepIndex == 4 && "root_cause_summary".equals(e.getKey())) {
                o = reorderRootCauseSummary(o);
                e = new java.util.AbstractMap.SimpleEntry<>(e.getKey(), o);
            }
            boolean simple = true;
            for (String k : o.keySet()) {
                Object v = o.get(k);
                if (v instanceof JSONArray || v instanceof JSONObject) {
                    simple = false;
                    break;
                }
            }
            if (simple) {
                simpleObjs.add(e);
                totalSimpleH += 26 + o.size() * 20 + 6;
            } else complexObjs.add(e);
        }
        if (!kvs.isEmpty()) totalSimpleH += kvs.size() * 20 + 6;

        // D3-风险评估：从 simpleObjs 中分离，最后渲染
        java.util.Map.Entry<String, JSONObject> d3RiskAssessment = null;

        // 简单对象每个独立渲染
        for (java.util.Map.Entry<String, JSONObject> e : simpleObjs) {
            // D3：risk_assessment 跳过，稍后渲染
            if (stepIndex == 3 && "risk_assessment".equals(e.getKey())) {
                d3RiskAssessment = e;
                continue;
            }
            JSONObject o = e.getValue();
            XSLFSlide sl;
            int needH = 26 + o.size() * 20 + 6;
            // Each simple object gets its own heading and table; each of the two advance calls adds its
            // own 6-unit gap, so the cursor moves 6 more than needH.
            sl = ctx.ensure(needH);
            addSubLabel(sl, zh(e.getKey()), ctx.curY);
            ctx.advance(SUBTITLE_H);
            addKvTableAt(sl, o, ctx.curY);
            ctx.advance(o.size() * 20);
            renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
        }

        // 复杂对象逐个渲染，渲染完后立即插图
        for (java.util.Map.Entry<String, JSONObject> e : complexObjs) {
            // fishbone gets its dedicated diagram. Other complex objects recurse with the same
            // stepIndex, so a D1 call repeats its cleanup on each nested object.
            if ("fishbone".equals(e.getKey())) {
                renderFishbonePpt(ctx, e.getValue());
                renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
            } else {
                renderJsonWithAttachments(ctx, e.getValue(), stepIndex, subLocMap);
                renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
            }
        }

        if (!kvs.isEmpty()) {
            // All remaining scalars share one table of 20-high rows; e.g. 4 scalars request 86 and
            // the cursor moves 86 (80 plus advance's 6-unit gap). It is drawn after the objects, so
            // scalars appear below nested content even when they came first in the JSON.
            int needH = kvs.size() * 20 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            XSLFTable t = mkTable(sl, kvs.size(), 2, ctx.curY);
            t.setColumnWidth(0, 308);
            t.setColumnWidth(1, 572);
            for (int i = 0; i < kvs.size(); i++) {
                styledCell(t, i, 0, zh(kvs.get(i)[0]), 9, true, C_LBL);
                styledCell(t, i, 1, translateValue(kvs.get(i)[1]), 9, false, i % 2 == 0 ? C_ROW0 : C_ROW1);
            }
            ctx.advance(kvs.size() * 20);
        }

        // 数组每个都插图
        for (java.util.Map.Entry<String, JSONArray> e : arrs) {
            // Arrays are drawn last, after the scalar table: steps goes to the flow renderer, and
            // every other array goes to renderArr with its own key.
            if ("steps".equals(e.getKey())) {
                // D4：高风险步骤名称传给流程图用于高亮
                Set<String> riskNames = Collections.emptySet();
                if (stepIndex == 4) riskNames = extractHighRiskStepNames(json);
                renderStepsAsFlow(ctx, zh(e.getKey()), e.getValue(), riskNames);
            } else if (stepIndex == 4 && ("high_risk_steps".equals(e.getKey()) || "highRiskSteps".equals(e.getKey()))) {
                // D4：high_risk_steps 移除 risk_step_id 字段
                JSONArray filtered = removeFieldFromArray(e.getValue(), "risk_step_id");
                renderArr(ctx, zh(e.getKey()), filtered, e.getKey());
            } else {
                renderArr(ctx, zh(e.getKey()), e.getValue(), e.getKey());
            }
            // Attachments follow each array immediately, so any attachment not claimed by an
            // earlier field can still match here.
            renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
        }

        // ★ D3-风险评估：最后渲染
        if (d3RiskAssessment != null) {
            ctx.slide = null; // 强制新页，风险评估独占一页
            JSONObject o = d3RiskAssessment.getValue();
            int rows = o.size();
            int needH = 26 + rows * 20 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            addSubLabel(sl, zh(d3RiskAssessment.getKey()), ctx.curY);
            ctx.advance(SUBTITLE_H);
            addKvTableAt(sl, o, ctx.curY);
            ctx.advance(rows * 20);
            renderMatchedAttachmentsPpt(ctx, d3RiskAssessment.getKey(), subLocMap);
        }

    }

    /**
     * Collects every attachment list whose sub-location matches fieldKey and draws them together
     * once. SUB_LOCATION_FIELD_MAP is tried first, then a case-insensitive containment test in
     * either direction against the key and its label from zh; e.g. sub-location "FIVE_WHY"
     * contains field five_why. Matches are removed through the iterator, so subLocMap must be
     * mutable, and each list goes only to the first field that matches.
     */
    private void renderMatchedAttachmentsPpt(SlideCtx ctx, String fieldKey, Map<String, List<AttachmentInfo>> subLocMap) {
        // Returns without drawing when there is no map or key, so every render path can call this
        // even when a report has no attachments.
        if (subLocMap == null || subLocMap.isEmpty() || fieldKey == null) {
            return;
        }
        String fieldKeyLower = fieldKey.toLowerCase();
        String fieldLabel = zh(fieldKey).toLowerCase();
        List<AttachmentInfo> matched = new ArrayList<>();

        // 已匹配的附件从 subLocMap 中移除，避免重复渲染
        Iterator<java.util.Map.Entry<String, List<AttachmentInfo>>> it = subLocMap.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, List<AttachmentInfo>> entry = it.next();
            String subLoc = entry.getKey();
            // Null sub-locations never match and stay in the map.
            if (subLoc == null) continue;
            boolean isMatch = false;
            java.util.Set<String> mappedFields = SUB_LOCATION_FIELD_MAP.get(subLoc.toUpperCase());
            if (mappedFields != null && (mappedFields.contains(fieldKey) || mappedFields.contains(fieldKeyLower))) {
                isMatch = true;
            }
            if (!isMatch) {
                String subLocLower = subLoc.toLowerCase();
                if (subLocLower.contains(fieldKeyLower) || subLocLower.contains(fieldLabel) || fieldKeyLower.contains(subLocLower) || fieldLabel.contains(subLocLower)) {
                    isMatch = true;
                }
            }
            if (isMatch) {
                // All matches are merged into one list, in map iteration order, before anything is
                // drawn.
                matched.addAll(entry.getValue());
                it.remove();
            }
        }
        if (!matched.isEmpty()) {
            renderAttachments(ctx, matched);
        }
    }

    /**
     * 从 high_risk_steps 数组中提取所有步骤名称（risk_step_name / name）
     * 用于 renderStepsAsFlow 高亮匹配
     */
    private Set<String> extractHighRiskStepNames(JSONObject json) {
        // Names are deduplicated, and an item with both keys contributes only risk_step_name; e.g.
        // [{risk_step_name:"Weld"},{name:"Paint"},{name:""}] gives {Weld, Paint}. An empty set is
        // returned when neither array key exists.
        Set<String> names = new HashSet(8);
        JSONArray riskArr = json.getJSONArray("high_risk_steps");
        if (riskArr == null) riskArr = json.getJSONArray("highRiskSteps");
        if (riskArr == null) return names;
        for (int i = 0; i < riskArr.size(); i++) {
            JSONObject item = riskArr.getJSONObject(i);
            if (item != null) {
                String name = item.getString("risk_step_name");
                if (name == null) name = item.getString("name");
                if (name != null && !name.isEmpty()) {
                    names.add(name);
                }
            }
        }
        return names;
    }


    /**
     * 从JSONObject中提取单元格文本：对象取语义字段，否则拼接标量值
     */
    private static String extractCellText(JSONObject row, String key) {
        // Returns "" for a missing or null value, so table cells never show "null".
        Object val = row.get(key);
        if (val == null) return "";
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            // 只对对象字段使用TEXT_KEYS提取文本内容
            for (String tk : TEXT_KEYS) {
                // The first non-empty TEXT_KEYS value wins, in declared order: {note:"",
                // content:"ok"} gives "ok".
                String tv = obj.getString(tk);
                if (tv != null && !tv.isEmpty()) return tv;
            }
            // Without a text field, score is returned even when empty, before falling back to
            // joining scalars.
            String score = obj.getString("score");
            if (score != null) return score;
            // The fallback joins top-level scalars with ", " and skips nested values: {a:1,
            // b:{c:2}, d:"x"} gives "1, x".
            StringBuilder sb = new StringBuilder();
            for (String k : obj.keySet()) {
                Object v = obj.get(k);
                if (v == null || v instanceof JSONObject || v instanceof JSONArray) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(v);
            }
            return sb.toString();
        }
        if (val instanceof JSONArray) {
            // Arrays join each element's string form with "; ", so [1,"a"] gives "1; a".
            JSONArray arr = (JSONArray) val;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(arr.getString(i));
            }
            return sb.toString();
        }
        String s = String.valueOf(val);
        // A literal "null" string is blanked as well.
        return "null".equals(s) ? "" : s;
    }


    /**
     * 移除数组中各 JSONObject 的指定字段，返回浅拷贝清洗数组，原数组不受影响
     */
    private JSONArray removeFieldFromArray(JSONArray arr, String field) {
        // Builds a new array. Objects are copied into LinkedHashMap-backed objects, which keeps
        // their key order, but values are shared with the source, so changes to nested values
        // still reach it. Items that are not objects are added unchanged.
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.size(); i++) {
            Object item = arr.get(i);
            if (!(item instanceof JSONObject)) {
                result.add(item);
                continue;
            }
            JSONObject src = (JSONObject) item;
            JSONObject copy = new JSONObject(new LinkedHashMap());
            for (String k : src.keySet()) {
                if (!field.equals(k)) copy.put(k, src.get(k));
            }
            result.add(copy);
        }
        return result;
    }


    /**
     * D4 5Why 重排与清洗：按 occurrence→escape→system 排序，补 why_level "Why " 前缀
     */
    private void reorderAndCleanFiveWhy(JSONObject json) {
        // Only five_why is touched; when it is missing or empty, json is left unchanged.
        JSONObject fiveWhy = json.getJSONObject("five_why");
        if (fiveWhy == null || fiveWhy.isEmpty()) return;
        // Known groups go first in FIVE_WHY_ORDER, and other keys follow in their original order;
        // e.g. {escape_causes, extra, occurrence_causes} becomes {occurrence_causes,
        // escape_causes, extra}.
        JSONObject ordered = new JSONObject(new LinkedHashMap());
        for (String key : FIVE_WHY_ORDER) {
            if (fiveWhy.containsKey(key)) ordered.put(key, fiveWhy.get(key));
        }
        for (String key : fiveWhy.keySet()) {
            if (!ordered.containsKey(key)) ordered.put(key, fiveWhy.get(key));
        }
        for (java.util.Map.Entry<String, Object> entry : ordered.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof JSONArray)) {
                continue;
            }
            JSONArray jsonArray = (JSONArray) value;
            // Rows are edited in place, so the arrays under the old five_why get the prefix too. A
            // why_level of 2 becomes "Why 2", while "Why 2", "", null and "null" are left as they
            // are.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (!jsonObject.containsKey("why_level")) {
                    continue;
                }
                Object val = jsonObject.get("why_level");
                if (val != null && !"".equals(val) && !"null".equals(String.valueOf(val))) {
                    String strVal = String.valueOf(val);
                    if (!strVal.startsWith("Why ")) {
                        jsonObject.put("why_level", "Why " + strVal);
                    }
                }
            }
            ordered.put(entry.getKey(), value);
        }
        // five_why is replaced by the reordered object, whose insertion order is what later key
        // iteration follows.
        json.put("five_why", ordered);
    }


    /**
     * 分析方法字段移到非数组字段之后、数组字段之前
     */
    private void reorderAnalysisMethodPpt(JSONObject json) {
        // Moves the first found of analysis_method / analysisMethod between the non-array fields
        // and the array fields: {a:1, list:[..], analysis_method:"x", b:2} becomes {a, b,
        // analysis_method, list}.
        String methodKey = null;
        Object methodVal = null;
        for (String k : new String[]{"analysis_method", "analysisMethod"}) {
            if (json.containsKey(k)) {
                methodKey = k;
                methodVal = json.get(k);
                break;
            }
        }
        // Nothing moves when the key is absent or holds null.
        if (methodKey == null || methodVal == null) return;
        json.remove(methodKey);
        JSONObject reordered = new JSONObject(new LinkedHashMap());
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (!(v instanceof JSONArray)) reordered.put(k, v);
        }
        reordered.put(methodKey, methodVal);
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (v instanceof JSONArray) reordered.put(k, v);
        }
        // json is cleared and refilled rather than replaced, so anyone holding this object sees
        // the new order.
        json.clear();
        json.putAll(reordered);
    }


    /**
     * 将以 { 或 [ 开头的字符串值解析为 JSON 对象/数组
     */
    private void parseStringValuesPpt(JSONObject json) {
        // Iterates over a copy of the key set because values are replaced during the loop.
        for (String key : new ArrayList<>(json.keySet())) {
            Object val = json.get(key);
            if (!(val instanceof String)) continue;
            String str = ((String) val).trim();
            // Only strings that start with { or [ after trimming are tried; e.g. " [1,2]" becomes
            // an array.
            if (!str.startsWith("{") && !str.startsWith("[")) continue;
            try {
                Object parsed = JSON.parse(str);
                // A parse result that is neither object nor array leaves the string in place, and
                // invalid JSON likewise stays a string.
                if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)) continue;
                json.put(key, parsed);
            } catch (Exception e) {
                // 非合法 JSON，保留原字符串
            }
        }
    }


    /**
     * 拍平生产记录与风险分布：records 数组与 summary 分别存为独立字段，并移除状态类字段
     */
    private void flattenRiskDistributionPpt(JSONObject json) {
        // Turns production_records {records:[...], summary:"s"} into an array under the same key
        // plus production_summary {summary:"s"}. Empty parts are dropped, and the original object
        // is removed even when both parts are empty.
        JSONObject prodObj = json.getJSONObject("production_records");
        if (prodObj != null && !prodObj.isEmpty()) {
            JSONArray prodRecords = prodObj.getJSONArray("records");
            String prodSummary = prodObj.getString("summary");
            json.remove("production_records");
            if (prodRecords != null && !prodRecords.isEmpty()) {
                json.put("production_records", prodRecords);
            }
            if (prodSummary != null && !prodSummary.isEmpty()) {
                JSONObject ps = new JSONObject(new LinkedHashMap());
                ps.put("summary", prodSummary);
                json.put("production_summary", ps);
            }
        }
        // The snake_case key wins when both exist, but both spellings are removed, and the results
        // always use the snake_case names risk_distribution_records and risk_distribution_summary.
        String rdKey = json.containsKey("risk_distribution") ? "risk_distribution" : "riskDistribution";
        JSONObject riskDist = json.getJSONObject(rdKey);
        if (riskDist != null && !riskDist.isEmpty()) {
            JSONArray rdRecords = riskDist.getJSONArray("records");
            String rdSummary = riskDist.getString("summary");
            json.remove("risk_distribution");
            json.remove("riskDistribution");
            if (rdRecords != null && !rdRecords.isEmpty()) {
                json.put("risk_distribution_records", rdRecords);
            }
            if (rdSummary != null && !rdSummary.isEmpty()) {
                JSONObject rs = new JSONObject(new LinkedHashMap());
                rs.put("summary", rdSummary);
                json.put("risk_distribution_summary", rs);
            }
        }
        // The status, trace, instruction and attachments fields are removed whether or not either
        // record object was present.
        json.remove("status");
        json.remove("modifyTrace");
        json.remove("invalidInstructions");
        json.remove("attachments");
    }

    /*
     * Reshapes report JSON in place and draws a fishbone analysis onto PowerPoint slides with Apache
     * POI. The static and private helpers rewrite nested blocks such as other info, validation records
     * and process route into flat key-to-value maps or top-level arrays, dropping their alias keys so
     * that only one form remains. A separate helper reorders the top-level keys by a given field
     * order. The fishbone renderer draws the diagram with fixed slide coordinates, then sets ctx.curY
     * to 520 and hands the same categories to the cause table, which spreads rows over as many slides
     * as needed, using ctx.curY as the shared cursor.
     */

    /**
     * Turns schema.fields and values into one map from display name to value, in field order,
     * keeping only non-empty values. Both alias keys are always removed; the flat map goes back
     * under a localized label only if at least one value survived.
     */
    private static void flattenOtherInfo(JSONObject json) {
        JSONObject otherInfo = json.getJSONObject("other_info");
        if (otherInfo == null) otherInfo = json.getJSONObject("otherInfo");
        if (otherInfo == null) return;
        JSONObject schema = otherInfo.getJSONObject("schema");
        JSONObject values = otherInfo.getJSONObject("values");
        if (schema == null || values == null) {
            json.remove("other_info");
            json.remove("otherInfo");
            return;
        }
        JSONArray fields = schema.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            json.remove("other_info");
            json.remove("otherInfo");
            return;
        }
        // The LinkedHashMap backing keeps the entries in the order the schema lists its fields.
        JSONObject flat = new JSONObject(new LinkedHashMap<>());
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field == null) continue;
            String key = field.getString("key");
            String name = field.getString("name");
            if (key == null || name == null) continue;
            String val = values.getString(key);
            if (val != null && !val.isEmpty()) {
                flat.put(name, val);
            }
        }
        json.remove("other_info");
        json.remove("otherInfo");
        if (!flat.isEmpty()) {
            json.put(ResManager.loadKDString(
                    "其他信息", "PptReportGenerator_other_info", "qmc-pqt-8dcore"),
                    flat);
        }
    }

    /**
     * Same flattening as other info, but done once per record; the data may sit under any of three
     * alias keys, and all three are removed before the result is stored back.
     */
    private static void flattenValidationData(JSONObject json) {
        JSONObject vData = json.getJSONObject("validation_data");
        if (vData == null) vData = json.getJSONObject("verificationData");
        if (vData == null) vData = json.getJSONObject("verification_data");
        if (vData == null) return;

        JSONObject schema = vData.getJSONObject("schema");
        JSONArray records = vData.getJSONArray("records");
        if (schema == null || records == null || records.isEmpty()) {
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
            return;
        }
        JSONArray fields = schema.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
            return;
        }

        JSONObject validationSection = new JSONObject(new LinkedHashMap<>());
        for (int r = 0; r < records.size(); r++) {
            JSONObject record = records.getJSONObject(r);
            if (record == null) continue;
            JSONObject values = record.getJSONObject("values");
            if (values == null) continue;
            JSONObject row = new JSONObject(new LinkedHashMap<>());
            for (int i = 0; i < fields.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (field == null) continue;
                String key = field.getString("key");
                String name = field.getString("name");
                if (key == null || name == null) continue;
                String val = values.getString(key);
                if (val != null && !val.isEmpty()) {
                    row.put(name, val);
                }
            }
            if (!row.isEmpty()) {
                // A single record is stored as its own row map, with no record label around it.
                // With several records, each row is keyed by its position r + 1, so if record 2 of
                // 3 is null or empty, the labels run #1 and #3.
                if (records.size() == 1) {
                    validationSection = row;
                } else {
                    validationSection.put(
                            MessageFormat.format(ResManager.loadKDString(
                                    "验证记录 #{0}", "PptReportGenerator_validation_record",
                                    "qmc-pqt-8dcore"),
                                    r + 1), row);
                }
            }
        }
        json.remove("validation_data");
        json.remove("verificationData");
        json.remove("verification_data");
        if (!validationSection.isEmpty()) {
            // The result is always written back under the snake_case key, whichever alias it was
            // read from.
            json.put("validation_data", validationSection);
        }
    }

    /**
     * Writes the detected methods into the existing snake_case key if there is one, otherwise into
     * the camelCase key, replacing any value already there. For example, keys five_why and fta
     * give "5Why + FTA"; a fishbone key adds the value of zh("fishbone") between them.
     */
    private void autoDetectAnalysisMethodPpt(JSONObject json) {
        List<String> methods = new ArrayList<>();
        if (json.containsKey("five_why") || json.containsKey("fiveWhy")) methods.add("5Why");
        if (json.containsKey("fishbone")) methods.add(zh("fishbone"));
        if (json.containsKey("fta") || json.containsKey("fault_tree")) methods.add("FTA");
        if (!methods.isEmpty()) {
            String mk = json.containsKey("analysis_method") ? "analysis_method" : "analysisMethod";
            json.put(mk, String.join(" + ", methods));
        }
    }

    /**
     * Lifts steps and high-risk steps out of the route object to the top level, only when they are
     * non-empty. Both route keys are removed only when the route object is present and non-empty.
     */
    private void flattenProcessRoutePpt(JSONObject json) {
        String prKey = json.containsKey("process_route") ? "process_route" : "processRoute";
        JSONObject pr = json.getJSONObject(prKey);
        if (pr == null || pr.isEmpty()) return;
        JSONArray steps = pr.getJSONArray("steps");
        if (steps != null && !steps.isEmpty())
            json.put("steps", steps);
        JSONArray hrs = pr.getJSONArray("high_risk_steps");
        if (hrs == null) hrs = pr.getJSONArray("highRiskSteps");
        if (hrs != null && !hrs.isEmpty())
            json.put("high_risk_steps", hrs);
        json.remove("process_route");
        json.remove("processRoute");
    }

    /**
     * Puts the keys named in fieldOrder first, in group order, then every other key in its current
     * order. The placed set stops a name listed in two groups from appearing twice.
     */
    private void reorderBySubLocationPpt(JSONObject json,
            String[][] fieldOrder) {
        List<String> orderedKeys = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        for (String[] group : fieldOrder)
            for (String fieldName : group)
                if (json.containsKey(fieldName) && placed.add(fieldName))
                    orderedKeys.add(fieldName);
        for (String k : json.keySet())
            if (!placed.contains(k))
                orderedKeys.add(k);
        LinkedHashMap<String, Object> temp = new LinkedHashMap<>();
        for (String k : orderedKeys)
            temp.put(k, json.get(k));
        // json is cleared and refilled from temp, so the new order shows only if json's backing
        // map keeps insertion order.
        json.clear();
        for (Map.Entry<String, Object> e : temp.entrySet())
            json.put(e.getKey(), e.getValue());
    }

    // ===== FISHBONE PAGE =====
    private void renderFishbonePpt(SlideCtx ctx, JSONObject fishbone) {
        if (fishbone == null || fishbone.isEmpty()) return;
        String problem = fishbone.getString("name");
        if (problem == null || problem.isEmpty()) problem = fishbone.getString("id");
        JSONArray categories = fishbone.getJSONArray("children");
        if (categories == null || categories.isEmpty()) return;

        // Categories alternate sides: even indexes go above the spine, odd ones below. With five
        // categories, 0, 2 and 4 are on top and 1 and 3 are at the bottom.
        int totalCats = categories.size();
        List<Integer> topIdxs = new ArrayList<>(), botIdxs = new ArrayList<>();
        for (int i = 0; i < totalCats; i++) {
            if (i % 2 == 0) topIdxs.add(i); else botIdxs.add(i);
        }

        // The diagram is placed with absolute coordinates from here on, not relative to ctx.curY.
        // Only the sub-label uses the cursor.
        ctx.slide = null;
        XSLFSlide sl = ctx.ensure(500);
        addSubLabel(sl, ResManager.loadKDString("鱼骨图分析", "PptReportGenerator_45", "qmc-pqt-8dcore"), ctx.curY);
        ctx.advance(SUBTITLE_H);

        // === Layout constants ===
        int topArea = 110;    // top zone height
        int boneY = 290;      // Y center of the spine
        int boneLeft = 80;    // spine start X
        int boneRight = 780;  // spine end X (before head)
        int boneLen = boneRight - boneLeft;
        int topZoneY = topArea + 5;     // category endpoints
        int botZoneY = boneY + 15;
        int botZoneEnd = 480;

        Color[] catColors = {
                new Color(0xE7, 0x4C, 0x3C), new Color(0xF3, 0x9C, 0x12),
                new Color(0x27, 0xAE, 0x60), new Color(0x8E, 0x44, 0xAD),
                new Color(0x29, 0x80, 0xB9), new Color(0x16, 0xA0, 0x85)
        };

        // --- Spine (main horizontal bone) ---
        XSLFConnectorShape mainBone = sl.createConnector();
        mainBone.setAnchor(new Rectangle(boneLeft, boneY, boneLen, 1));
        mainBone.setLineColor(new Color(0x1C, 0x4E, 0x80));
        mainBone.setLineWidth(3.0);

        // --- Head: rounded rectangle ---
        String headText = problem != null ? problem : "";
        // Both prefixes, with an ASCII or a full-width colon, are five characters long, so
        // substring(5) removes exactly the prefix.
        if (headText.startsWith("Root:")) headText = headText.substring(5).trim();
        if (headText.startsWith("Root：")) headText = headText.substring(5).trim();
        // 960 - 780 - 12 = 168, so the head is always 160 wide; it grows from 50 to 65 high for
        // text over 12 characters.
        int headW = Math.min(SLIDE_W - boneRight - 12, 160);
        int headH = headText.length() > 12 ? 65 : 50;
        XSLFAutoShape head = sl.createAutoShape();
        head.setShapeType(ShapeType.ROUND_RECT);
        head.setAnchor(new Rectangle(boneRight + 4, boneY - headH / 2, headW, headH));
        head.setFillColor(new Color(0xCC, 0x00, 0x00));
        head.setLineWidth(0.0);
        head.setWordWrap(true);
        XSLFTextParagraph hp = head.addNewTextParagraph();
        hp.setTextAlign(TextParagraph.TextAlign.CENTER);
        // The font drops from 8 to 7 points for text over 16 characters so that it fits inside the
        // fixed head box.
        addRun(hp, headText, headText.length() > 16 ? 7 : 8, true, C_WHITE);

        int topCount = topIdxs.size(), botCount = botIdxs.size();

        for (int ci = 0; ci < totalCats; ci++) {
            JSONObject category = categories.getJSONObject(ci);
            if (category == null) continue;
            String catName = category.getString("name");
            if (catName == null || catName.isEmpty()) catName = category.getString("id");
            catName = extractChineseName(catName);
            JSONArray causes = category.getJSONArray("children");

            // Colours cycle every six categories, so the seventh category reuses the first colour.
            Color catColor = catColors[ci % catColors.length];
            boolean isTop = (ci % 2 == 0);

            // Each side spreads its own categories evenly along the spine, at the midpoints of
            // equal slots.
            int posInSide = isTop ? topIdxs.indexOf(ci) : botIdxs.indexOf(ci);
            int sideCount = isTop ? topCount : botCount;

            // Bone junction X on spine
            int connectX = boneLeft + boneLen * (posInSide * 2 + 1) / (sideCount * 2);
            // End point: go left and up/down, creating the diagonal look
            int branchEndX = connectX - 55;
            // Top branches end at y 130 and bottom branches at y 465. For category 2 of five:
            // posInSide 1 and sideCount 3 give connectX = 80 + 700 * 3 / 6 = 430 and branchEndX =
            // 375.
            int branchEndY = isTop ? topZoneY + 15 : botZoneEnd - 15;

            // --- Main diagonal bone ---
            XSLFConnectorShape branch = sl.createConnector();
            // To draw a diagonal line from (connectX, boneY) to (branchEndX, branchEndY),
            // anchor must be the bounding box, and flip flags make it go the opposite way.
            int bx1 = Math.min(branchEndX, connectX);
            // A connector runs corner to corner of its anchor box. Unflipped, it goes from the
            // top-left to the bottom-right, which for a top branch joins (375, 130) to (430, 290).
            // The width and height are held to at least 1 so that the box is never empty.
            int by1 = Math.min(branchEndY, boneY);
            int bw = Math.max(Math.abs(connectX - branchEndX), 1);
            int bh = Math.max(Math.abs(boneY - branchEndY), 1);
            branch.setAnchor(new Rectangle(bx1, by1, bw, bh));
            // Below the spine the line must run from the top-right (the spine) to the bottom-left,
            // so the vertical flip mirrors the default diagonal.
            if (!isTop) {
                branch.setFlipVertical(true);
            }
            branch.setLineColor(catColor);
            branch.setLineWidth(1.5);

            // --- Category label box ---
            int labelW = 85, labelH = 24;
            int labelX = branchEndX - labelW / 2;
            // The label is centred horizontally on the branch end; top labels sit at y 107, bottom
            // labels at y 475, below the branch tip.
            int labelY = isTop ? topZoneY - 8 : botZoneEnd - 5;
            XSLFAutoShape label = sl.createAutoShape();
            label.setShapeType(ShapeType.ROUND_RECT);
            label.setAnchor(new Rectangle(labelX, labelY, labelW, labelH));
            label.setFillColor(catColor);
            label.setLineWidth(0.0);
            XSLFTextParagraph lp = label.addNewTextParagraph();
            lp.setTextAlign(TextParagraph.TextAlign.CENTER);
            addRun(lp, catName != null ? catName : "", 9, true, C_WHITE);

            // --- Cause sub-branches ---
            if (causes == null || causes.isEmpty()) continue;
            // The diagram shows at most three causes per category; the table drawn afterwards
            // lists every cause and its details.
            int maxCauses = Math.min(causes.size(), 3);
            int itemW = 150;

            // Cause connector distribution along the diagonal bone
            double[] tValues = new double[maxCauses];
            for (int j = 0; j < maxCauses; j++) {
                // Causes are spaced evenly along the branch, excluding both ends: with three
                // causes, t is 0.25, 0.5 and 0.75.
                tValues[j] = (double) (j + 1) / (maxCauses + 1);
            }

            for (int j = 0; j < maxCauses; j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String causeName = cause.getString("name");
                if (causeName == null || causeName.isEmpty()) causeName = cause.getString("id");
                if (causeName == null || causeName.isEmpty()) continue;

                // Point on the diagonal bone
                int ptX = (int) (connectX + tValues[j] * (branchEndX - connectX));
                // For connectX 430, branchEndX 375 and a top branch, t = 0.5 gives ptX = (int)
                // 402.5 = 402 and ptY = 290 + 0.5 * (130 - 290) = 210.
                int ptY = (int) (boneY + tValues[j] * (branchEndY - boneY));

                // Short horizontal tick
                int tickLen = 60;
                int tickLeftX = ptX - tickLen;
                // Shortens the tick so that its left end never goes past x 5; a cause very near
                // the left edge gets a shorter tick.
                if (tickLeftX < 5) {
                    tickLen = ptX - 5;
                    tickLeftX = 5;
                }

                XSLFConnectorShape tick = sl.createConnector();
                tick.setAnchor(new Rectangle(tickLeftX, ptY, tickLen, 1));
                tick.setLineColor(catColor);
                tick.setLineWidth(0.75);

                // Cause text right-aligned at tick's left end
                int causeBoxX = Math.max(tickLeftX - itemW, 2);
                // The text box ends exactly where the tick starts and is up to 150 wide, with its
                // left edge held to at least 2. Right alignment makes the text meet the tick.
                int causeBoxW = tickLeftX - causeBoxX;
                int causeBoxH = causeName.length() > 10 ? 28 : 18;
                XSLFTextBox causeBox = sl.createTextBox();
                // Box height grows to 28 for names over 10 characters. Anchoring at ptY - height +
                // 2 keeps the bottom of the text just under the tick line.
                causeBox.setAnchor(new Rectangle(causeBoxX, ptY - causeBoxH + 2, causeBoxW, causeBoxH));
                causeBox.setWordWrap(true);
                causeBox.setTopInset(0);
                causeBox.setBottomInset(0);
                causeBox.setLeftInset(0);
                causeBox.setRightInset(0);
                XSLFTextParagraph cp2 = causeBox.addNewTextParagraph();
                cp2.setTextAlign(TextParagraph.TextAlign.RIGHT);
                addRun(cp2, causeName, 7, false, C_TEXT);
            }
        }

        // The table always starts at y 520, below the diagram's lowest element, whatever cursor
        // value was left by the sub-label.
        ctx.curY = 520;
        renderFishboneCauseTable(ctx, categories, catColors);
    }

    /**
     * Builds one row per named cause: category, cause, and the names of the cause's children
     * joined by newlines. Categories without causes add no rows, and no table is drawn if no row
     * was built.
     */
    private void renderFishboneCauseTable(SlideCtx ctx, JSONArray categories, Color[] catColors) {
        if (categories == null || categories.isEmpty()) return;
        List<String[]> rows = new ArrayList<>();
        for (int ci = 0; ci < categories.size(); ci++) {
            JSONObject cat = categories.getJSONObject(ci);
            if (cat == null) continue;
            String catName = cat.getString("name");
            if (catName == null) catName = cat.getString("id");
            catName = extractChineseName(catName);
            JSONArray causes = cat.getJSONArray("children");
            if (causes == null || causes.isEmpty()) continue;
            for (int j = 0; j < causes.size(); j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String cName = cause.getString("name");
                if (cName == null || cName.isEmpty()) cName = cause.getString("id");
                if (cName == null || cName.isEmpty()) continue;
                StringBuilder details = new StringBuilder();
                JSONArray children = cause.getJSONArray("children");
                if (children != null) {
                    for (int k = 0; k < children.size(); k++) {
                        JSONObject d = children.getJSONObject(k);
                        if (d == null) continue;
                        String dName = d.getString("name");
                        if (dName == null || dName.isEmpty()) dName = d.getString("id");
                        if (dName == null || dName.isEmpty()) continue;
                        if (details.length() > 0) details.append("\n");
                        details.append(dName);
                    }
                }
                rows.add(new String[]{catName != null ? catName : "", cName, details.toString()});
            }
        }
        if (rows.isEmpty()) return;
        String[] cols = fishboneCauseCols;
        int dataIdx = 0;
        boolean first = true;
        // Each pass fills one slide with as many rows as fit, labelling the first slide
        // differently from the continuation slides.
        while (dataIdx < rows.size()) {
            XSLFSlide sl = ctx.ensure(86);
            if (first) {
                addSubLabel(sl, ResManager.loadKDString("鱼骨图详细分析", "PptReportGenerator_136", "qmc-pqt-8dcore"), ctx.curY);
                first = false;
            } else {
                addSubLabel(sl, ResManager.loadKDString("鱼骨图详细分析（续）", "PptReportGenerator_421", "qmc-pqt-8dcore"), ctx.curY);
            }
            ctx.advance(SUBTITLE_H);
            int availH = 520 - ctx.curY - 20;
            // A row is budgeted at 20 points above a bottom limit of 500. With curY 100, that
            // gives 400 / 20 = 20 rows. At least one row is placed per pass, so the loop always
            // moves forward even when the space is short.
            int rowsThisPage = Math.min(rows.size() - dataIdx, Math.max(availH / 20, 1));
            XSLFTable t = mkTable(sl, rowsThisPage + 1, 3, ctx.curY);
            // The three widths add up to 880.
            t.setColumnWidth(0, 105.6);
            t.setColumnWidth(1, 334.4);
            t.setColumnWidth(2, 440);
            for (int c = 0; c < 3; c++) {
                // Row 0 is the header; data rows start at table row 1.
                XSLFTableCell cell = t.getRows().get(0).getCells().get(c);
                cell.setFillColor(C_HDR_BG);
                setText(cell, cols[c], 9, true, C_HDR_TX);
            }
            for (int i = 0; i < rowsThisPage; i++) {
                String[] row = rows.get(dataIdx + i);
                for (int c = 0; c < 3; c++) {
                    // The stripe colour comes from the overall row index, so the alternation
                    // carries on across slides.
                    styledCell(t, i + 1, c, row[c] != null ? row[c] : "", 8, false,
                            (dataIdx + i) % 2 == 0 ? C_ROW0 : C_ROW1);
                }
            }
            // The cursor moves by the estimate of 18 per row, plus one for the header and advance's
            // 6-unit gap, not the 20 used to decide how many rows fit.
            ctx.advance(estimateFixedRowTableHeight(rowsThisPage));
            dataIdx += rowsThisPage;
        }
    }

    private int estimateFixedRowTableHeight(int rowCount) {
        // For example, 20 data rows give (20 + 1) * 18 = 378.
        return (rowCount + 1) * 18;
    }

    /*
     * Draws fault trees and step flows onto PowerPoint slides with Apache POI, and holds helpers for
     * text width, truncation and short category names, plus ones that reshape fastjson payloads before
     * they are drawn. A fault tree is drawn by renderFtaPpt, which places the top event and its gate,
     * then hands the children to renderFtaChildren. That method calls calcFtaSubtreeWidthPpt to size
     * each subtree and calls itself for at most three levels, using drawGate and drawVerticalLine for
     * connectors. renderStepsAsFlow and renderFtaPpt share the SlideCtx cursor: they call ctx.ensure
     * with the height they need, then move curY down with advance or by setting it.
     */

    // ===== 故障树可视化渲染 =====

    /**
     * 渲染故障树分析（仅图形化树状展开，不含根因分析和风险评估表格）
     */
    private void renderFtaPpt(SlideCtx ctx, JSONObject fta) {
        // A null or empty FTA object draws nothing and leaves ctx untouched.
        if (fta == null || fta.isEmpty())
            return;

        // 先对整个 FTA 对象做值翻译
        parseStringValuesPpt(fta);

        // 解析故障树结构
        JSONObject tree = fta.getJSONObject("tree");
        // "tree" may be a nested object, a JSON string or absent. A string is parsed here, and a
        // parse failure is swallowed, so tree stays null and falls through to the fallback below.
        if (tree == null && fta.containsKey("tree")) {
            Object treeVal = fta.get("tree");
            if (treeVal instanceof String) {
                try {
                    tree = JSONObject.parseObject((String) treeVal);
                } catch (Exception e) {
                    // 忽略
                }
            }
        }
        // With no usable "tree", the FTA object itself is read as the root node, so a flat payload
        // with name/gateType/children at top level also renders.
        if (tree == null) {
            tree = fta;
        }

        // 再对 tree 做一次值翻译
        parseStringValuesPpt(tree);

        // The title comes from tree.name, then fta.top_event, then an empty string, so the top box
        // is always drawn even without a name.
        String topName = tree.getString("name");
        if (topName == null) {
            topName = fta.getString("top_event");
        }
        if (topName == null) {
            topName = "";
        }

        // The tree uses absolute coordinates from y 85 down rather than ctx.curY, so the slide
        // reference is cleared before ensure(500) is called.
        ctx.slide = null; // 新 slide 开始
        XSLFSlide sl = ctx.ensure(500);
        addSubLabel(sl, ResManager.loadKDString("故障树分析", "PptReportGenerator_46", "qmc-pqt-8dcore"), ctx.curY);
        ctx.advance(SUBTITLE_H);

        // 计算树可视区域
        int topBoxW = 220;
        int topBoxH = 42;
        // Centres the top box on a 960-wide slide: (960 - 220) / 2 = 370, so the box spans x 370
        // to 590.
        int topBoxX = (SLIDE_W - topBoxW) / 2; // 居中
        int topBoxY = 85;
        int gateSize = 22;
        int nodeW = 130;
        int nodeH = 35;
        int levelGap = 60;

        // 绘制顶层事件框（白底深色边）
        XSLFAutoShape topBox = sl.createAutoShape();
        topBox.setShapeType(ShapeType.ROUND_RECT);
        topBox.setAnchor(new Rectangle(topBoxX, topBoxY, topBoxW, topBoxH));
        topBox.setFillColor(C_WHITE);
        topBox.setLineColor(C_TEXT);
        topBox.setLineWidth(1.5);
        topBox.setWordWrap(true);
        XSLFTextParagraph tp = topBox.addNewTextParagraph();
        tp.setTextAlign(org.apache.poi.sl.usermodel.TextParagraph.TextAlign.CENTER);
        addRun(tp, topName, 12, true, C_TEXT);

        // 顶层门节点
        String gateType = tree.getString("gateType");
        JSONArray children = tree.getJSONArray("children");
        // Children are drawn only when there is a gate type as well. A root with children but no
        // gateType shows just the top box and the legend.
        if (children != null && !children.isEmpty() && gateType != null) {
            int gateCenterX = topBoxX + topBoxW / 2;
            // Puts the gate halfway down the level gap. With the defaults, gateCenterX = 370 + 110
            // = 480 and gateCenterY = 85 + 42 + 30 = 157, so the gate spans y 146 to 168 and
            // childY = 183.
            int gateCenterY = topBoxY + topBoxH + levelGap / 2;
            int gateTopY = gateCenterY - gateSize / 2;
            int gateBotY = gateCenterY + gateSize / 2;
            drawVerticalLine(sl, gateCenterX, topBoxY + topBoxH, gateTopY);
            drawGate(sl, gateCenterX, gateTopY, gateSize, gateType);
            int childY = gateBotY + 15;
            // 递归渲染子节点
            renderFtaChildren(sl, children, gateCenterX, gateBotY, childY, nodeW, nodeH, gateSize, levelGap, 1);
        }

        // 右上角添加逻辑图例标注（紧凑模式，减小字体和行距避免文本溢出）
        int legendX = 852;
        // The legend box spans x 852 to 952 inside the 960 width. The zero insets, the 6pt font
        // and the 110% line spacing are what fit its two lines into 26 units of height.
        int legendY = 40;
        XSLFTextBox legendBox = sl.createTextBox();
        legendBox.setAnchor(new Rectangle(legendX, legendY, 100, 26));
        legendBox.setLineColor(new Color(0xC8, 0xC8, 0xC8));
        legendBox.setLineWidth(0.5);
        legendBox.setFillColor(new Color(0xFA, 0xFA, 0xFA));
        legendBox.setVerticalAlignment(VerticalAlignment.MIDDLE);
        legendBox.setTopInset(0);
        legendBox.setBottomInset(0);
        legendBox.setLeftInset(2);
        legendBox.setRightInset(2);
        XSLFTextParagraph lp1 = legendBox.addNewTextParagraph();
        lp1.setSpaceBefore(0.0);
        lp1.setSpaceAfter(0.0);
        lp1.setLineSpacing(110.0);
        addRun(lp1, ResManager.loadKDString("OR = 任一触发", "PptReportGenerator_137", "qmc-pqt-8dcore"), 6, false, C_TEXT);
        XSLFTextParagraph lp2 = legendBox.addNewTextParagraph();
        lp2.setSpaceBefore(0.0);
        lp2.setSpaceAfter(0.0);
        lp2.setLineSpacing(110.0);
        addRun(lp2, ResManager.loadKDString("AND = 全部触发", "PptReportGenerator_138", "qmc-pqt-8dcore"), 6, false,
            C_TEXT);

        // The cursor is set to a fixed 520 whatever the tree depth, so content that follows starts
        // below the tree area.
        ctx.curY = 520;
    }

    /**
     * 计算 FTA 子树宽度：按子节点递归分配水平空间，达到最大深度（3 级）时作为叶子，不再展开。
     *
     * @param children
     *            子节点列表
     * @param depth
     *            当前深度（顶层子节点 depth=1）
     * @param nodeW
     *            叶子节点宽度
     * @param gap
     *            节点间距
     * @return 子树总宽度
     */
    private int calcFtaSubtreeWidthPpt(JSONArray children, int depth, int nodeW, int gap) {
        // Child nodes here are counted one level deeper than in the caller. An empty list, or a
        // depth past 3, collapses to a single leaf slot of nodeW.
        if (children == null || children.isEmpty() || depth > 3)
            return nodeW;
        // Sums the children's slot widths with a gap between them. For example, three leaves with
        // nodeW 130 and gap 10 give 130 * 3 + 10 * 2 = 410.
        int count = children.size();
        int totalW = 0;
        for (int i = 0; i < count; i++) {
            JSONObject child = children.getJSONObject(i);
            // A null child still takes a leaf slot, but it adds no gap after itself.
            if (child == null) {
                totalW += nodeW;
            } else {
                JSONArray grandChildren = child.getJSONArray("children");
                String childGate = child.getString("gateType");
                // A child expands only under the same rule renderFtaChildren uses to recurse
                // (grandchildren, a gate type and depth < 3), so the widths match what is actually
                // drawn.
                if (grandChildren != null && !grandChildren.isEmpty() && childGate != null && depth < 3) {
                    int subW = calcFtaSubtreeWidthPpt(grandChildren, depth + 1, nodeW, gap);
                    totalW += Math.max(subW, nodeW);
                } else {
                    totalW += nodeW; // 叶子节点
                }
                if (i < count - 1)
                    totalW += gap;
            }
        }
        return totalW;
    }

    /**
     * 递归渲染子节点（含智能宽度分配）
     */
    private void renderFtaChildren(XSLFSlide sl, JSONArray children, int parentCenterX, int parentBottomY, int childY,
        int nodeW, int nodeH, int gateSize, int levelGap, int depth) {
        // Depth starts at 1 for the top event's children. Recursion below happens only while depth
        // < 3, so at most three child levels are drawn.
        if (children == null || children.isEmpty() || depth > 3)
            return;

        int count = children.size();
        int gap = 10; // PPT缩小间距

        // 智能宽度：完整地为底层子树分配足够空间，避免节点挤压
        int[] subtreeWidths = new int[count];
        String[] displayNames = new String[count]; // 值已在 renderFtaPpt 入口批量翻译
        int totalW = 0;
        // First pass: for each child, pick a display name (name, then id, then empty) and a slot
        // width at least nodeW, sized by calcFtaSubtreeWidthPpt when the child will be expanded.
        for (int i = 0; i < count; i++) {
            JSONObject child = children.getJSONObject(i);
            String name = "";
            if (child != null) {
                name = child.getString("name");
                if (name == null)
                    name = child.getString("id");
                if (name == null)
                    name = "";
            }
            displayNames[i] = name; // 值已翻译，直接使用

            JSONArray grandChildren = child != null ? child.getJSONArray("children") : null;
            String childGate = child != null ? child.getString("gateType") : null;
            if (grandChildren != null && !grandChildren.isEmpty() && childGate != null && depth < 3) {
                subtreeWidths[i] = Math.max(calcFtaSubtreeWidthPpt(grandChildren, depth + 1, nodeW, gap), nodeW);
            } else {
                subtreeWidths[i] = nodeW;
            }
            totalW += subtreeWidths[i];
            if (i < count - 1)
                totalW += gap;
        }

        // 宽度约束：确保不超出可用区域
        int maxAvailable = 880 + 40; // PPT可用宽度
        // When the row exceeds 920, every slot is scaled by the same factor. For example, totalW
        // 1840 gives scale 0.5, so slots halve, the gap becomes max(5, 3) = 5 and nodeW becomes
        // max(65, 40) = 65.
        if (totalW > maxAvailable) {
            double scale = (double)maxAvailable / totalW;
            totalW = 0;
            for (int i = 0; i < count; i++) {
                subtreeWidths[i] = (int)(subtreeWidths[i] * scale);
                totalW += subtreeWidths[i];
                if (i < count - 1)
                    totalW += (int)(gap * scale);
            }
            gap = Math.max((int)(gap * scale), 3);
            nodeW = Math.max((int)(nodeW * scale), 40);
        }

        // Centres the row under the parent and only clamps the left edge to 10. For example,
        // parent x 480 and totalW 410 give startX 275, and centres of 340, 480 and 620 with slots
        // of 130 and a gap of 10.
        int startX = parentCenterX - totalW / 2;
        if (startX < 10)
            startX = 10;

        // 计算每个子节点的中心X
        int[] nodeCenterXs = new int[count];
        int curX = startX;
        for (int i = 0; i < count; i++) {
            nodeCenterXs[i] = curX + subtreeWidths[i] / 2;
            curX += subtreeWidths[i] + gap;
        }

        // 显示节点宽度（取 nodeW 与首个子树宽度的较小值，至少 40）
        int displayNodeW = Math.min(nodeW, subtreeWidths.length > 0 ? subtreeWidths[0] : nodeW);
        displayNodeW = Math.max(displayNodeW, 40);

        // 字体根据层级递减
        int fontSize = depth <= 1 ? 8 : (depth == 2 ? 7 : 6);

        // 绘制父节点到水平横线的垂线
        drawVerticalLine(sl, parentCenterX, parentBottomY, childY);

        // 水平横线（连接所有子节点）
        if (count > 1) {
            // The crossbar runs from the first to the last child centre at childY, and is drawn
            // only when there are two or more children.
            XSLFConnectorShape hLine = sl.createConnector();
            hLine.setAnchor(new Rectangle(nodeCenterXs[0], childY, nodeCenterXs[count - 1] - nodeCenterXs[0], 1));
            hLine.setLineColor(new Color(0x96, 0x96, 0x96));
            hLine.setLineWidth(1.0);
        }

        // 绘制每个子节点
        for (int i = 0; i < count; i++) {
            JSONObject child = children.getJSONObject(i);
            // Null children keep their reserved slot but draw nothing, not even a drop line.
            if (child == null)
                continue;

            String name = displayNames[i]; // 值已在 renderFtaPpt 入口翻译，直接使用
            String type = child.getString("type");
            String childGate = child.getString("gateType");
            JSONArray grandChildren = child.getJSONArray("children");

            // 节点框（使用智能分配的宽度）
            int nw = Math.min(displayNodeW, subtreeWidths[i]);
            int nx = nodeCenterXs[i] - nw / 2;
            // Boxes hang 10 units below the crossbar, and a short drop line joins each centre to
            // its box.
            int nodeTopY = childY + 10;

            // 垂线（从水平横线到节点）
            drawVerticalLine(sl, nodeCenterXs[i], childY, nodeTopY);

            // 节点框（事件用圆角矩形，基本事件用椭圆）
            boolean isBasic = "basic".equals(type) || "undeveloped".equals(type);
            XSLFAutoShape nodeShape = sl.createAutoShape();
            nodeShape.setShapeType(isBasic ? ShapeType.ELLIPSE : ShapeType.ROUND_RECT);
            nodeShape.setAnchor(new Rectangle(nx, nodeTopY, nw, nodeH));
            nodeShape.setFillColor(C_WHITE);
            nodeShape.setLineColor(isBasic ? new Color(0x64, 0x64, 0x64) : C_TEXT);
            nodeShape.setLineWidth(1.0);
            nodeShape.setWordWrap(true); // 文本自动换行
            XSLFTextParagraph np = nodeShape.addNewTextParagraph();
            np.setTextAlign(org.apache.poi.sl.usermodel.TextParagraph.TextAlign.CENTER);
            addRun(np, name, fontSize, false, C_TEXT);

            // category 标签
            String category = child.getString("category");
            int catLabelH = 16;
            // The category label sits 2 units under the box in a 16-high strip as wide as the box.
            // Only a non-empty category gets one.
            if (category != null && !category.isEmpty()) {
                XSLFTextBox catLabel = sl.createTextBox();
                catLabel.setAnchor(new Rectangle(nx, nodeTopY + nodeH + 2, nw, catLabelH));
                XSLFTextParagraph cp = catLabel.addNewTextParagraph();
                cp.setTextAlign(org.apache.poi.sl.usermodel.TextParagraph.TextAlign.CENTER);
                addRun(cp, translateValue(category), 7, false, C_ACCENT);
            }

            // 递归渲染有子节点的子节点
            if (grandChildren != null && !grandChildren.isEmpty() && childGate != null && depth < 3) {
                // When a category label is present, the next gate is pushed down by 2 + 16 + 4 =
                // 22 so the connector clears it. The gate then starts 15 below that.
                int catSpace = (category != null && !category.isEmpty()) ? (2 + catLabelH + 4) : 0;
                int nextGateTopY = nodeTopY + nodeH + catSpace + 15;
                // 画门
                int nextGateBotY = nextGateTopY + gateSize;
                drawVerticalLine(sl, nodeCenterXs[i], nodeTopY + nodeH, nextGateTopY);
                drawGate(sl, nodeCenterXs[i], nextGateTopY, gateSize, childGate);
                // 再画线到孙子
                int nextChildY = nextGateBotY + 15;
                drawVerticalLine(sl, nodeCenterXs[i], nextGateBotY, nextChildY);
                // 递归（各尺寸逐级缩小）
                renderFtaChildren(sl, grandChildren, nodeCenterXs[i], nextGateBotY, nextChildY,
                    Math.max(nodeW - 10, 40), Math.max(nodeH - 2, 18), Math.max(gateSize - 2, 12),
                    Math.max(levelGap - 5, 20), depth + 1);
            }
        }
    }

    /**
     * 绘制逻辑门（OR/AND/VOTING）
     */
    private int drawGate(XSLFSlide sl, int x, int y, int size, String gateType) {
        // gateType must be non-null because its length is read. Both callers only call this after
        // a null check.
        XSLFAutoShape gate = sl.createAutoShape();
        gate.setShapeType(ShapeType.ELLIPSE);
        String label = gateType;
        if ("VOTING".equals(gateType))
            label = "k/n";
        // 根据文字长度动态调整宽度
        int gateW = Math.max(label.length() * 14 + 16, (int)(size * 2.0));
        int gateH = size;
        gate.setAnchor(new Rectangle(x - gateW / 2, y, gateW, gateH));
        gate.setFillColor(new Color(0xF5, 0xF5, 0xF5));
        gate.setLineColor(new Color(0x64, 0x64, 0x64));
        gate.setLineWidth(1.0);
        gate.setWordWrap(false);
        XSLFTextParagraph gp = gate.addNewTextParagraph();
        gp.setTextAlign(org.apache.poi.sl.usermodel.TextParagraph.TextAlign.CENTER);
        addRun(gp, label, 7, true, new Color(0x3C, 0x3C, 0x3C));
        return gateW;
    }

    /**
     * PPT 文本宽度估算（返回近似像素宽度）
     */
    private static int estimatePptTextWidth(String text, int cjkW, int asciiW) {
        // Counts any char above 127 as cjkW and every other char as asciiW. For example, "AB中"
        // with cjkW 10 and asciiW 6 is 6 + 6 + 10 = 22. Null or empty text counts as 0.
        if (text == null || text.isEmpty())
            return 0;
        int w = 0;
        for (char c : text.toCharArray()) {
            w += (c > 127) ? cjkW : asciiW;
        }
        return w;
    }

    /**
     * PPT 文本截断以适应像素宽度
     */
    private static String truncatePptToFit(String text, int maxW, int cjkW, int asciiW) {
        if (text == null || text.isEmpty())
            return "";
        // Room for "..." (three ASCII widths) is reserved at every step, including the last
        // character. So text that fits in maxW, but not together with the ellipsis, is still cut.
        int ellipsisW = asciiW * 3;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            w += (c > 127) ? cjkW : asciiW;
            // Cuts before the character that breaks the limit. For example, "中文字" with maxW 30,
            // cjkW 10 and asciiW 5: 10 + 15 fits, but 20 + 15 > 30, so the result is "中...".
            if (w + ellipsisW > maxW) {
                return text.substring(0, i) + "...";
            }
        }
        return text;
    }

    /**
     * 提取名称中的中文字符；无中文时将英文 6M 类别名映射为单字中文
     */
    private static String extractChineseName(String name) {
        if (name == null || name.isEmpty())
            return "";
        StringBuilder zh = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Keeps every non-ASCII char except the full-width parentheses U+FF08 and U+FF09. For
            // example, "Man（人）" yields "人", and any non-ASCII result wins over the English
            // mapping.
            if (c > 127 && c != '\uff08' && c != '\uff09' && c != '(' && c != ')') {
                zh.append(c);
            }
        }
        if (zh.length() > 0)
            return zh.toString();
        // Only ASCII names reach here. They are lowercased and trimmed, then matched to one of the
        // six 6M categories by exact word, a prefix followed by a space or "(", or an alias. For
        // example, "Machine (CNC)" maps to 机. Unmatched names are returned unchanged.
        String lower = name.toLowerCase().trim();
        if (lower.equals("man") || lower.startsWith("man ") || lower.startsWith("man(") || lower.equals("manpower")
            || lower.equals("people"))
            return ResManager.loadKDString("人", "PptReportGenerator_85", "qmc-pqt-8dcore");
        if (lower.equals("machine") || lower.startsWith("machine ") || lower.startsWith("machine(")
            || lower.equals("equipment"))
            return ResManager.loadKDString("机", "PptReportGenerator_86", "qmc-pqt-8dcore");
        if (lower.equals("material") || lower.startsWith("material ") || lower.startsWith("material(")
            || lower.equals("materials"))
            return ResManager.loadKDString("料", "PptReportGenerator_87", "qmc-pqt-8dcore");
        if (lower.equals("method") || lower.startsWith("method ") || lower.startsWith("method(")
            || lower.equals("methods") || lower.equals("process"))
            return ResManager.loadKDString("法", "PptReportGenerator_88", "qmc-pqt-8dcore");
        if (lower.equals("environment") || lower.startsWith("environment ") || lower.startsWith("environment(")
            || lower.equals("milieu"))
            return ResManager.loadKDString("环", "PptReportGenerator_89", "qmc-pqt-8dcore");
        if (lower.equals("measurement") || lower.startsWith("measurement ") || lower.startsWith("measurement(")
            || lower.equals("measure"))
            return ResManager.loadKDString("测", "PptReportGenerator_90", "qmc-pqt-8dcore");
        return name;
    }

    /**
     * 绘制垂直线
     */
    private void drawVerticalLine(XSLFSlide sl, int x, int y1, int y2) {
        XSLFConnectorShape vLine = sl.createConnector();
        // Accepts y1 and y2 in either order. A zero-length segment still gets a height of 1, so
        // the connector always has a non-empty anchor.
        int top = Math.min(y1, y2);
        int h = Math.max(Math.abs(y2 - y1), 1);
        vLine.setAnchor(new Rectangle(x, top, 1, h));
        vLine.setLineColor(new Color(0x78, 0x78, 0x78));
        vLine.setLineWidth(1.2);
    }

    // ===== JSON 工具方法 =====

    /**
     * 从 JSON 数组中移除指定字段名，返回新数组（不修改原数组）
     */
    private JSONArray removeFieldsFromArray(JSONArray arr, java.util.Set<String> fields) {
        // arr must not be null. Non-object items are kept as they are. Each object is copied key
        // by key into a LinkedHashMap-backed JSONObject, so source key order is kept while nested
        // values stay the same references.
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.size(); i++) {
            Object item = arr.get(i);
            if (!(item instanceof JSONObject)) {
                result.add(item);
                continue;
            }
            JSONObject src = (JSONObject)item;
            // 创建新对象，跳过需要移除的字段
            JSONObject copy = new JSONObject(new java.util.LinkedHashMap<>());
            for (String k : src.keySet()) {
                if (!fields.contains(k)) {
                    copy.put(k, src.get(k));
                }
            }
            result.add(copy);
        }
        return result;
    }

    private JSONObject reorderRootCauseSummary(JSONObject obj) {
        // Known keys come first in the order occurrence, leakage, system_failure, then the rest in
        // obj's own key order. For example, {system_failure, x, occurrence} becomes {occurrence,
        // system_failure, x}. Missing known keys are skipped.
        JSONObject ordered = new JSONObject(new java.util.LinkedHashMap<>());
        for (String key : ROOT_CAUSE_ORDER) {
            if (obj.containsKey(key)) {
                ordered.put(key, obj.get(key));
            }
        }
        // 其他 key 保持原顺序追加
        for (String key : obj.keySet()) {
            if (!ordered.containsKey(key)) {
                ordered.put(key, obj.get(key));
            }
        }
        return ordered;
    }

    /**
     * 团队成员数组：移除指定字段
     */
    private void removeFieldsFromTeamArray(JSONObject json, String teamKey) {
        // Replaces the array under teamKey in json with filtered copies. Keys are lowercased
        // before the TEAM_REMOVE_KEYS lookup, so that set is matched in lowercase. A missing or
        // empty array leaves json unchanged.
        JSONArray team = json.getJSONArray(teamKey);
        if (team == null || team.isEmpty())
            return;
        JSONArray cleaned = new JSONArray();
        for (int i = 0; i < team.size(); i++) {
            JSONObject src = team.getJSONObject(i);
            // Null members are dropped, so the cleaned array can be shorter than the source.
            if (src == null)
                continue;
            JSONObject copy = new JSONObject(new java.util.LinkedHashMap<>());
            for (String k : src.keySet()) {
                if (!TEAM_REMOVE_KEYS.contains(k.toLowerCase())) {
                    copy.put(k, src.get(k));
                }
            }
            cleaned.add(copy);
        }
        json.put(teamKey, cleaned);
    }

    /**
     * 渲染数组步骤为 PPT 流程框（蓝色文本框 + →），按宽度换行。
     */
    private void renderStepsAsFlow(SlideCtx ctx, String label, JSONArray arr, Set<String> riskNames) {
        // arr must not be null, and an empty array adds no label and does not move the cursor.
        // riskNames may be null, which disables highlighting.
        if (arr.isEmpty())
            return;
        List<String> stepTexts = new ArrayList<String>(arr.size());
        List<String> stepNames = new ArrayList<String>(arr.size());
        for (int idx = 0; idx < arr.size(); idx++) {
            Object item = arr.get(idx);
            String text;
            String seq = null;
            if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject)item;
                // 多key查找序号（兼容各种命名）；"0"或null时用(idx+1)*10
                seq = obj.getString("sequence");
                if (seq == null) seq = obj.getString("processNumber");
                if (seq == null) seq = obj.getString("process_number");
                if (seq == null) seq = obj.getString("seq");
                if (seq == null) seq = obj.getString("processSeq");
                if (seq == null) seq = obj.getString("process_seq");
                if (seq == null) seq = obj.getString("step_seq");
                if ("0".equals(seq)) {
                    seq = null; // processSeq 可能为 0，视为未设置
                }
                if (seq == null) {
                    seq = String.valueOf((idx + 1) * 10); // 1 base, step 10
                }
                // 多key查找name
                String name = obj.getString("processName");
                if (name == null) name = obj.getString("name");
                if (name == null) name = obj.getString("title");
                if (name == null) name = obj.getString("step");
                // If no name key is present, the whole object's JSON text is shown as the step.
                if (name == null) name = obj.toJSONString();
                text = name;
            } else {
                text = String.valueOf(item);
                seq = String.valueOf((idx + 1) * 10);
            }
            // Risk matching uses the bare name stored here, not the text with the number prefix,
            // so riskNames must hold plain step names.
            stepNames.add(text);
            text = seq + "." + text;
            stepTexts.add(text);
        }
        // 步骤框横向排列，一行放不下时按宽度换行
        // 同一行相邻步骤之间有箭头
        int boxW = 120; // 单个步骤框宽度
        int boxH = 28; // 框高度
        int arrowW = 20; // 箭头区域宽度
        int gapY = 8; // 行间距
        // Each step takes a 120 box plus a 20 arrow lane. The last box needs no arrow, so perRow =
        // (880 + 20) / 140 = 6.
        int perRow = (int)((TW + arrowW) / (boxW + arrowW));
        if (perRow < 1)
            perRow = 1;
        // Rows round up. For example, 7 steps give (7 + 5) / 6 = 2 rows, flowH = 2 * 36 = 72 and
        // needH = 26 + 72 + 6 = 104, which covers the sub-label and a margin.
        int totalRows = (stepTexts.size() + perRow - 1) / perRow;
        int flowH = totalRows * (boxH + gapY);
        int needH = 26 + flowH + 6;

        XSLFSlide sl = ctx.ensure(needH);
        addSubLabel(sl, label, ctx.curY);
        ctx.advance(SUBTITLE_H);
        int startY = ctx.curY;

        for (int i = 0; i < stepTexts.size(); i++) {
            int row = i / perRow;
            int col = i % perRow;
            // Columns start at x 40 and step by 140, so column 5 starts at 740 and ends at 860.
            int x = 40 + col * (boxW + arrowW);
            int y = startY + row * (boxH + gapY);
            // 风险步骤高亮
            boolean isRisk = riskNames != null && riskNames.contains(stepNames.get(i));

            XSLFTextBox box = sl.createTextBox();
            box.setAnchor(new Rectangle(x, y, boxW, boxH));
            box.setFillColor(isRisk ? C_RISK_BG : new Color(0xEA, 0xF1, 0xF8));
            box.setWordWrap(true);
            // Only risk steps get an outline, drawn 1.5 wide in the risk border colour. Normal
            // steps have a light blue fill and no line is set.
            if (isRisk) {
                box.setLineColor(C_RISK_BORDER);
                box.setLineWidth(1.5);
            }
            XSLFTextParagraph p = box.addNewTextParagraph();
            p.setTextAlign(org.apache.poi.sl.usermodel.TextParagraph.TextAlign.CENTER);
            // 风险步骤用红色加粗；普通步骤用深蓝
            addRun(p, stepTexts.get(i), 7, isRisk, isRisk ? C_RISK_BORDER : C_TITLE);

            // 在同一行的步骤之间添加箭头 →
            if (col < perRow - 1 && i < stepTexts.size() - 1) {
                XSLFTextBox arrow = sl.createTextBox();
                arrow.setAnchor(new Rectangle(x + boxW, y + 4, arrowW, boxH - 8));
                XSLFTextParagraph ap = arrow.addNewTextParagraph();
                ap.setTextAlign(org.apache.poi.sl.usermodel.TextParagraph.TextAlign.CENTER);
                addRun(ap, "→", 10, false, C_ACCENT);
            }
        }
        // The sub-label's 26 was already advanced, so only the flow height is passed here; advance
        // adds its own 6-unit gap on top of it.
        ctx.advance(flowH);
    }

    /*
     * Renders 8D report data held as fastjson objects onto PowerPoint slides through Apache POI,
     * either by filling the tables of a template deck or by laying out new tables and text boxes.
     * Arrays of objects become paged tables whose columns and row heights are estimated from cell text
     * length, and arrays of plain values become numbered lists. Vertical placement goes through a
     * shared SlideCtx, whose curY offset is advanced after each block and whose slide field is cleared
     * to force a new page. All shapes share a left edge of 40 and a width of 880, and every text run
     * goes through addRun so font and colour stay uniform.
     */

    private void renderArr(SlideCtx ctx, String label, JSONArray arr) {
        renderArr(ctx, label, arr, null);
    }

    /**
     * Renders an array under a label. For an array of objects, the column set is the union of
     * every element's keys, so rows with missing keys just show empty cells. Rows are then paged
     * over as many slides as needed. An empty array renders nothing, not even the label.
     */
    private void renderArr(SlideCtx ctx, String label, JSONArray arr, String fieldKey) {
        if (arr.isEmpty()) return;
        Object f = arr.get(0);
        if (f instanceof JSONObject) {
            java.util.LinkedHashSet<String> allKeys = new java.util.LinkedHashSet<>(16);
            for (int i = 0; i < arr.size(); i++) {
                allKeys.addAll(arr.getJSONObject(i).keySet());
            }
            // With a predefined order, listed columns that actually occur come first in listed
            // order, repeats are skipped, and all other keys follow in first-seen order.
            String[] predefinedOrder = fieldKey != null
                    ? ARRAY_COLUMN_ORDER_PPT.get(fieldKey) : null;
            java.util.List<String> sorted;
            if (predefinedOrder != null) {
                sorted = new java.util.ArrayList<>(allKeys.size());
                java.util.Set<String> placed = new java.util.HashSet<>();
                for (String col : predefinedOrder) {
                    if (allKeys.contains(col) && placed.add(col)) {
                        sorted.add(col);
                    }
                }
                for (String k : allKeys) {
                    if (!placed.contains(k)) sorted.add(k);
                }
            } else {
                java.util.List<String> idCols = new java.util.ArrayList<>(4);
                java.util.List<String> otherCols = new java.util.ArrayList<>(allKeys.size());
                for (String k : allKeys) {
                    if (ID_KEYS.contains(k.toLowerCase())) {
                        idCols.add(k);
                    } else {
                        otherCols.add(k);
                    }
                }
                // columns holding data in any row come first
                otherCols.sort((a, b) -> {
                    boolean aOk = false, bOk = false;
                    for (int i = 0; i < arr.size(); i++) {
                        JSONObject r = arr.getJSONObject(i);
                        String va = r.getString(a);
                        String vb = r.getString(b);
                        if (va != null && !va.isEmpty() && !"null".equals(va)) aOk = true;
                        if (vb != null && !vb.isEmpty() && !"null".equals(vb)) bOk = true;
                    }
                    if (aOk == bOk) return 0;
                    return aOk ? -1 : 1;
                });
                sorted = new java.util.ArrayList<>(allKeys.size());
                sorted.addAll(idCols);
                sorted.addAll(otherCols);
            }
            String[] cols = sorted.toArray(new String[0]);
            // Only an identifier column with at least one real value counts, and _row_no is
            // excluded here. If none qualifies, a synthetic _row_no column is put first.
            boolean hasIdCol = false;
            for (String col : cols) {
                if (ID_KEYS.contains(col.toLowerCase()) && !"_row_no".equals(col)) {
                    for (int i = 0; i < arr.size(); i++) {
                        String v = arr.getJSONObject(i).getString(col);
                        if (v != null && !v.isEmpty() && !"null".equals(v)) {
                            hasIdCol = true;
                            break;
                        }
                    }
                    if (hasIdCol) break;
                }
            }
            if (!hasIdCol) {
                String[] newCols = new String[cols.length + 1];
                newCols[0] = "_row_no";
                System.arraycopy(cols, 0, newCols, 1, cols.length);
                cols = newCols;
            }
            int totalRows = arr.size();
            int dataIdx = 0;
            // split rows over as many slides as needed
            while (dataIdx < totalRows) {
                // availH is what is left of the 520-unit content height after a 32-unit subtitle
                // and a 20-unit header row. For example, curY 100 gives 520-100-32-20 = 368. Below
                // 20, a fresh slide is started.
                if (ctx.slide == null) ctx.ensure(66);
                int subtitleCost = 32;
                int headerRowCost = 20;
                int availH = 520 - ctx.curY - subtitleCost - headerRowCost;
                if (availH < 20) {
                    ctx.slide = null;
                    ctx.ensure(66);
                    availH = 520 - ctx.curY - subtitleCost - headerRowCost;
                }
                int rowsThisPage = 0;
                int usedH = 0;
                int estRowH = 20;
                // Greedily fits rows. Each row costs 20 per estimated line, capped at 2 lines. For
                // example, with 5 columns colW is 176 and charsPerLine is 29, so a 70-character
                // cell needs 3 lines, capped to 2, which gives a height of 40. At least one row is
                // always placed, even if it overflows, so the loop always advances.
                for (int ri = dataIdx; ri < totalRows; ri++) {
                    JSONObject r = arr.getJSONObject(ri);
                    int maxLines = 1;
                    int colW = (int)(TW / cols.length);
                    int charsPerLine = Math.max(colW / 6, 4);
                    for (String col : cols) {
                        String v = extractCellText(r, col);
                        if (v != null && !v.isEmpty()) {
                            int lines = (v.length() + charsPerLine - 1) / charsPerLine;
                            maxLines = Math.max(maxLines, lines);
                        }
                    }
                    int thisRowH = estRowH * Math.min(maxLines, 2);
                    if (usedH + thisRowH > availH && rowsThisPage > 0) break;
                    usedH += thisRowH;
                    rowsThisPage++;
                }
                if (rowsThisPage == 0) rowsThisPage = 1;
                XSLFSlide sl = ctx.slide;
                // The first page shows the plain label and continuation pages show the localized
                // "(continued)" form. Either way the label takes 26 units before the table.
                if (label != null && !label.isEmpty()) {
                    if (dataIdx == 0) {
                        addSubLabel(sl, label, ctx.curY);
                    } else {
                        addSubLabel(sl, ResManager.loadKDString("%s（续）", "PptReportGenerator_422", "qmc-pqt-8dcore", label), ctx.curY);
                    }
                    ctx.advance(SUBTITLE_H);
                }
                // One extra row holds the header, which uses the zh() display name of each key.
                XSLFTable t = mkTable(sl, rowsThisPage + 1, cols.length, ctx.curY);
                adjustIdColumnWidth(t, cols);
                for (int c = 0; c < cols.length; c++) {
                    XSLFTableCell cell = t.getRows().get(0).getCells().get(c);
                    cell.setFillColor(C_HDR_BG);
                    setText(cell, zh(cols[c]), 9.0, true, C_HDR_TX);
                }
                for (int i = 0; i < rowsThisPage; i++) {
                    JSONObject r = arr.getJSONObject(dataIdx + i);
                    for (int c = 0; c < cols.length; c++) {
                        String v;
                        // Synthetic row numbers are 1-based and keep counting across pages,
                        // because they add dataIdx.
                        if ("_row_no".equals(cols[c])) {
                            v = String.valueOf(dataIdx + i + 1);
                        } else if ("why_level".equals(cols[c])) {
                            v = extractCellText(r, cols[c]);
                        } else {
                            v = extractCellText(r, cols[c]);
                            // Identifier values keep only their digits, so "No.3" becomes "3".
                            // why_level is caught earlier and keeps its text unchanged.
                            if (ID_KEYS.contains(cols[c].toLowerCase()) && v != null) {
                                v = v.replaceAll("[^0-9]", "");
                            } else {
                                v = translateValue(v);
                            }
                        }
                        // The stripe colour is chosen from the absolute row index, so alternation
                        // continues without a break onto continuation slides.
                        styledCell(t, i + 1, c, v != null ? v : "", 8.0, false,
                                ((dataIdx + i) % 2 == 0) ? C_ROW0 : C_ROW1);
                    }
                }
                // The advance uses estimateTableHeight, which estimates on its own terms (18 per
                // line, up to 3 lines). It can differ from the height budget used to pick rows for
                // this page.
                ctx.advance(estimateTableHeight(arr, cols, dataIdx, rowsThisPage));
                dataIdx += rowsThisPage;
                // Clearing slide before the next iteration makes the loop's ensure call start the
                // remaining rows on a new slide.
                if (dataIdx < totalRows) {
                    ctx.slide = null;
                }
            }
        } else {
            // Plain values become one numbered text box. The height is 26 for the label, 18 per
            // item and 6 of padding, so 3 items need 86.
            int needH = 26 + arr.size() * 18 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            addSubLabel(sl, label, ctx.curY);
            ctx.advance(SUBTITLE_H);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                sb.append(i+1).append(". ").append(arr.getString(i)).append("\n");
            }
            textBox(sl, sb.toString(), ctx.curY);
            ctx.advance(arr.size() * 18);
        }
    }

    /**
     * Recursively checks whether an object holds any non-empty array, a nested object with data,
     * or a scalar whose text is neither empty nor "null". Null values are skipped.
     */
    private boolean hasAnyData(JSONObject obj) {
        for (String k : obj.keySet()) {
            Object v = obj.get(k);
            if (v == null) continue;
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty()) return true;
            if (v instanceof JSONObject && !((JSONObject) v).isEmpty() && hasAnyData((JSONObject) v)) return true;
            if (!(v instanceof JSONArray) && !(v instanceof JSONObject)) {
                String s = String.valueOf(v);
                if (!s.isEmpty() && !"null".equals(s)) return true;
            }
        }
        return false;
    }

    /**
     * True when no element carries data under the same rules as hasAnyData. This includes an empty
     * array and one holding only nulls.
     */
    private boolean isArrayAllEmpty(JSONArray arr) {
        for (Object item : arr) {
            if (item instanceof JSONObject) {
                if (hasAnyData((JSONObject) item)) return false;
            } else if (item != null) {
                String s = String.valueOf(item);
                if (!s.isEmpty() && !"null".equals(s)) return false;
            }
        }
        return true;
    }

    // ==================== 模板填充 ====================

    private void fillTpl(XMLSlideShow ppt, List<String> steps) {
        // A slide's step is found from the concatenated text of all its text shapes. Slides
        // without text are left untouched.
        for (XSLFSlide slide : ppt.getSlides()) {
            StringBuilder sb = new StringBuilder();
            for (XSLFShape sh : slide.getShapes()) {
                if (sh instanceof XSLFTextShape) sb.append(((XSLFTextShape) sh).getText()).append(" ");
            }
            String t = sb.toString().trim();
            if (t.isEmpty()) continue;
            int idx = detectStep(t);
            // The detected number is used directly as the list index, so steps.get(i) must hold
            // the JSON for step Di. Empty, "{}" or "null" entries leave the slide as it is. A
            // parse or fill error is logged and the remaining slides are still processed.
            if (idx >= 0 && idx < steps.size()) {
                String d = steps.get(idx);
                if (d == null || "{}".equals(d) || "null".equals(d)) continue;
                try { fillSlide(slide, JSONObject.parseObject(d)); }
                catch (Exception e) {
                    logger.warn("tpl D{} err: {}", idx, e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the lowest i from 1 to 8 whose "D"+i appears, case-insensitively. Text mentioning
     * both D2 and D5 maps to 2, and "D10" matches D1.
     */
    private int detectStep(String t) {
        String u = t.toUpperCase();
        for (int i = 1; i <= 8; i++) if (u.contains("D" + i)) return i;
        return -1;
    }

    /**
     * Fills the first table on the slide. Without a table, the raw JSON text is dropped into a
     * text box at top 200.
     */
    private void fillSlide(XSLFSlide slide, JSONObject json) {
        XSLFTable table = null;
        for (XSLFShape sh : slide.getShapes()) if (sh instanceof XSLFTable) { table = (XSLFTable) sh; break; }
        if (table == null) { textBox(slide, json.toJSONString(), 200); return; }
        for (String k : json.keySet()) {
            Object v = json.get(k);
            // Only the first array of objects is used. Its rows go from table row 1 down (row 0 is
            // left as the header), with rows appended as needed. Columns come from the first
            // element's keys and are cut to the cells each row already has. The method returns
            // after that array.
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                if (!a.isEmpty() && a.get(0) instanceof JSONObject) {
                    String[] cols = ((JSONObject) a.get(0)).keySet().toArray(new String[0]);
                    for (int i = 0; i < a.size(); i++) {
                        JSONObject r = a.getJSONObject(i);
                        int ri = i + 1;
                        while (table.getNumberOfRows() <= ri) table.addRow();
                        for (int c = 0; c < cols.length && c < table.getRows().get(ri).getCells().size(); c++)
                            setText(table.getRows().get(ri).getCells().get(c), r.getString(cols[c]), 9.0, false, C_TEXT);
                    }
                    return;
                }
            }
        }
        // With no such array, keys fill rows from the top as label/value pairs in the first two
        // cells. Extra keys beyond the table's rows are dropped, and rows with fewer than two
        // cells are skipped.
        String[] keys = json.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length && i < table.getNumberOfRows(); i++) {
            XSLFTableRow r = table.getRows().get(i);
            if (r.getCells().size() < 2) continue;
            setText(r.getCells().get(0), zh(keys[i]), 9.0, true, C_TEXT);
            String val = json.getString(keys[i]);
            setText(r.getCells().get(1), val != null ? val : "", 9.0, false, C_TEXT);
        }
    }

    // ==================== 布局辅助 ====================

    private void addSubLabel(XSLFSlide sl, String label, int top) {
        XSLFTextBox b = sl.createTextBox();
        b.setAnchor(new Rectangle(40, top, 880, 22));
        XSLFTextRun r = b.addNewTextParagraph().addNewTextRun();
        r.setText(label); r.setFontFamily(FN); r.setFontSize(12.0); r.setBold(true); r.setFontColor(C_ACCENT);
    }

    /**
     * Builds a two-column key/value table with one row per key. The widths 308 and 572 add up to
     * the full 880.
     */
    private void addKvTableAt(XSLFSlide sl, JSONObject obj, int top) {
        String[] keys = obj.keySet().toArray(new String[0]);
        XSLFTable t = mkTable(sl, keys.length, 2, top);
        t.setColumnWidth(0, 308); t.setColumnWidth(1, 572);
        for (int i = 0; i < keys.length; i++) {
            String v = obj.getString(keys[i]);
            styledCell(t, i, 0, zh(keys[i]), 9.0, true, C_LBL);
            styledCell(t, i, 1, v != null ? v : "", 9.0, false, (i % 2 == 0) ? C_ROW0 : C_ROW1);
        }
    }

    /**
     * Each newline-separated line becomes its own paragraph in a fixed 420-unit wrapping box. Null
     * text adds nothing.
     */
    private void textBox(XSLFSlide s, String text, int top) {
        if (text == null) return;
        XSLFTextBox b = s.createTextBox();
        b.setAnchor(new Rectangle(40, top, 880, 420));
        b.setWordWrap(true);
        for (String ln : text.split("\n")) {
            XSLFTextParagraph p = b.addNewTextParagraph();
            p.setSpaceBefore(3.0);
            addRun(p, ln, 11.0, false, C_TEXT);
        }
    }

    /**
     * Returns 18 for the header plus 18 per estimated line for each row, capped at 3 lines, with
     * at least 6 characters per line. For example, 5 columns give 29 characters per line, so a
     * 70-character cell counts as 3 lines, or 54.
     */
    private int estimateTableHeight(JSONArray arr, String[] cols, int startIdx, int rowCount) {
        int colW = (int)(TW / cols.length);
        int charsPerLine = Math.max(colW / 6, 6);
        int baseRowH = 18;
        int totalH = baseRowH;
        for (int i = 0; i < rowCount; i++) {
            JSONObject r = arr.getJSONObject(startIdx + i);
            int maxLines = 1;
            for (String col : cols) {
                String v = extractCellText(r, col);
                if (v != null && !v.isEmpty()) {
                    int lines = (v.length() + charsPerLine - 1) / charsPerLine;
                    maxLines = Math.max(maxLines, lines);
                }
            }
            totalH += Math.min(maxLines, 3) * baseRowH;
        }
        return totalH;
    }

    /**
     * Rows get a nominal 20 units each, and columns share the 880 width equally until
     * adjustIdColumnWidth overrides them.
     */
    private XSLFTable mkTable(XSLFSlide s, int rows, int cols, int top) {
        XSLFTable t = s.createTable(rows, cols);
        int h = ROW_H * rows;
        t.setAnchor(new Rectangle(40, top, 880, h));
        double cw = TW / cols;
        for (int c = 0; c < cols; c++) t.setColumnWidth(c, cw);
        return t;
    }
    
    /**
     * Gives identifier columns 40 and why_level 50 (why_level is itself in ID_KEYS), then splits
     * the rest evenly. For example, [no, why_level, desc, cause] leaves 880-40-50 = 790, so each
     * other column gets 395. Nothing changes when there are no identifier columns or only
     * identifier columns.
     */
    private void adjustIdColumnWidth(XSLFTable t, String[] cols) {
        int idColCount = 0;
        int whyLevelColIndex = -1;
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            if (ID_KEYS.contains(col.toLowerCase())) {
                idColCount++;
            }
            if ("why_level".equals(col.toLowerCase())) {
                whyLevelColIndex = i;
            }
        }
        if (idColCount == 0 || idColCount >= cols.length) {
            return;
        }
        double idColW = 40;
        double whyLevelW = 50;
        int normalIdColCount = whyLevelColIndex >= 0 ? idColCount - 1 : idColCount;
        double remainW = TW - (idColW * normalIdColCount) - (whyLevelColIndex >= 0 ? whyLevelW : 0);
        double otherColW = remainW / (cols.length - idColCount);
        for (int c = 0; c < cols.length; c++) {
            if ("why_level".equals(cols[c].toLowerCase())) {
                t.setColumnWidth(c, whyLevelW);
            } else {
                t.setColumnWidth(c, ID_KEYS.contains(cols[c].toLowerCase()) ? idColW : otherColW);
            }
        }
    }

    /**
     * Positions outside the table are ignored silently. Text colour is always C_TEXT, and only the
     * background varies.
     */
    private void styledCell(XSLFTable t, int r, int c, String txt, double sz, boolean bold, Color bg) {
        if (r >= t.getNumberOfRows()) return;
        XSLFTableRow row = t.getRows().get(r);
        if (c >= row.getCells().size()) return;
        XSLFTableCell cell = row.getCells().get(c);
        cell.setFillColor(bg);
        setText(cell, txt, sz, bold, C_TEXT);
    }

    /**
     * Reuses the cell's first paragraph and removes its runs, so template text there is replaced
     * rather than appended to. Any further paragraphs are left alone. Null text becomes an empty
     * run.
     */
    private void setText(XSLFTableCell cell, String txt, double sz, boolean bold, Color color) {
        java.util.List<XSLFTextParagraph> ps = cell.getTextParagraphs();
        XSLFTextParagraph p = (ps != null && !ps.isEmpty()) ? ps.get(0) : cell.addNewTextParagraph();
        for (XSLFTextRun old : new ArrayList<>(p.getTextRuns())) p.removeTextRun(old);
        addRun(p, txt != null ? txt : "", sz, bold, color);
    }

    private void addRun(XSLFTextParagraph p, String txt, double sz, boolean bold, Color color) {
        XSLFTextRun r = p.addNewTextRun();
        r.setText(txt); r.setFontFamily(FN); r.setFontSize(sz); r.setBold(bold); r.setFontColor(color);
    }

    @Override public ReportFormatEnum getSupportedFormat() { return ReportFormatEnum.PPT; }
    /**
     * Resource path of the template deck that this generator offers as its default.
     */
    @Override public String getDefaultTemplatePath() { return TPL; }
}
