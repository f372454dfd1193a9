/*
 * Holds the localized text and fixed layout settings used to build a Word 8D report. These are a
 * font name, theme colours, key lists that order or classify report fields, and three per-instance
 * lookup tables. initLocaleMaps fills the tables from resource strings: valueMap translates data
 * values, titles holds the nine D0–D8 section headings, and labelMap gives display labels for
 * field keys. translateValue reads valueMap, so initLocaleMaps must run on an instance before any
 * value is translated; until then all three fields are null. The two maps share several keys with
 * different text (for example "process" and "no"), so which map a caller consults decides what is
 * printed.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.report.ReportAttachmentAssembler;
import kd.qmc.pqt.new8d.enums.ReportFormatEnum;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

/**
 * Static constants are shared by every instance. FONT and the three locale tables are instance
 * state, each resolved through ResManager when that instance is built or initialized. Two
 * generators can therefore hold text resolved at different times.
 * <p>
 * Word 报告生成器
 * <p>
 * 支持两种生成模式：
 * <ul>
 *   <li>模板模式：加载 docx 模板并填充数据</li>
 *   <li>直接生成模式：按步骤 JSON 数据直接生成封面、各章节内容、附件与签名表格</li>
 * </ul>
 */
public class WordReportGenerator implements ReportGenerator {

    private static final Log logger = LogFactory.getLog(WordReportGenerator.class);

    private static final String TEMPLATE_PATH = "/template/word/8d_report_template.docx";

    // 字体配置 - 使用微软雅黑（支持中英文）
    private final String FONT = ResManager.loadKDString("微软雅黑", "WordReportGenerator_0",
        "qmc-pqt-8dcore", new Object[0]);

    // 颜色定义（RGB十六进制值）
    private static final String COLOR_TITLE = "1F4E79";         // 深蓝主题色
    /**
     * Like the other colours, this is six hex digits in RRGGBB order with no leading '#'. It holds
     * the same value as COLOR_TITLE but is a separate constant, so the header fill and the title
     * colour can be changed independently.
     */
    private static final String COLOR_HEADER_BG = "1F4E79";     // 表头背景（深蓝）
    private static final String COLOR_HEADER_TEXT = "FFFFFF";   // 表头文字（白色）
    private static final String COLOR_LABEL_BG = "EAF1F8";      // 标签背景（淡蓝灰）
    private static final String COLOR_ROW_ALT = "F5F8FC";       // 偶数行背景
    private static final String COLOR_ACCENT = "2980B9";        // 强调色

    // ====== 文本类字段键 ======
    /**
     * Candidate fields for the text of a simple list item, tried in this order; the first
     * non-empty value wins, and if none is found the whole object's JSON is used.
     */
    private static final String[] TEXT_KEYS = {
        "note", "content", "description", "text", "value", "message", "detail"
    };

    // ====== ID类型字段 ======
    private static final Set<String> ID_KEYS = new HashSet<>(Arrays.asList(
        "no", "index", "id", "number", "_row_no", "why_level"
    ));

    // ====== 5Why字段排序：发生原因、流出原因、失效原因 ======
    private static final String[] FIVE_WHY_ORDER = {
        "occurrence_causes", "occurrence_cause",
        "escape_causes", "escape_cause",
        "system_failure_causes", "system_failure_cause"
    };

    // ====== 根本原因字段排序 ======
    private static final String[] ROOT_CAUSE_ORDER = {
        "occurrence", "leakage", "system_failure"
    };


    // ====== D3各部分字段顺序（临时措施）======
    private static final String[][] D3_FIELD_ORDER = {
        // 生产记录表
        {"production_summary"},
        {"production_records", "records", "productionRecords"},
        {"maintenance_summary", "maintenance", "maintenanceSummary"},
        {"maintenance_records", "maintenanceRecords"},
        // 风险产品分布表
        {"risk_distribution_summary"},
        {"risk_distribution_records"},
        {"risk_assessment", "riskAssessment"},
        {"containment_measures", "measures", "containmentMeasures"},
        {"validation_data", "verification_data", "verificationData"}
    };

    // ====== 数组字段的列顺序（字段名 → 列顺序数组）======
    private static final Map<String, String[]> ARRAY_COLUMN_ORDER = new LinkedHashMap<>();
    static {
        // 风险分布记录
        String[] riskDistCols = {"category", "distribution_point", "location", "quantity",
            "responsible", "responsible_person", "department", "responsible_department",
            "action", "handling_method", "completion_status", "status"};
        // The three risk distribution aliases share one array instance, so changing an element in
        // place changes the column order for all of them.
        ARRAY_COLUMN_ORDER.put("risk_distribution", riskDistCols);
        ARRAY_COLUMN_ORDER.put("riskDistribution", riskDistCols);
        ARRAY_COLUMN_ORDER.put("risk_distribution_records", riskDistCols);
        // 优化建议
        String[] suggestionCols = {"title", "name", "description", "content", "section", "type", "status", "priority", "responsible", "deadline"};
        // All five suggestion aliases share suggestionCols, so they always get the same column
        // order.
        ARRAY_COLUMN_ORDER.put("optimization_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("improvementSuggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("improvement_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("optimizationSuggestions", suggestionCols);
    }

    // ====== D4各部分字段顺序（根本原因分析）======
    // D4字段显示顺序（每组为同义字段名）
    private static final String[][] D4_FIELD_ORDER = {
        {"steps"},
        {"high_risk_steps", "highRiskSteps"},
        {"fishbone"},
        {"fta", "fault_tree"},
        {"validation_data", "verification_data", "verificationData"},
        {"five_why", "fiveWhy"},
        {"root_cause_summary", "rootCauseSummary"}
    };

    // ====== 团队信息中需要移除的字段 ======
    /**
     * Holds lowercase names; its only user, removeFieldsFromTeamArray, lowercases each key first, so
     * "ID" or "No" are removed too.
     */
    private static final Set<String> TEAM_REMOVE_KEYS = new HashSet<>(Arrays.asList("id", "no", "index", "number", "recommended"));

    /**
     * Keys are lowercase value texts mapped to display text. translateValue lowercases and trims
     * its input before the lookup, so an entry whose key contains an uppercase letter or edge
     * whitespace could never be reached. The field stays null until initLocaleMaps assigns it.
     */
    private Map<String, String> valueMap;

    /**
     * Has exactly nine entries where index i holds the heading for Di, so index 0 is D0 and index
     * 8 is D8. The field is null until initLocaleMaps runs.
     */
    private String[] titles;

    /**
     * Maps field keys to display labels using exact, case-sensitive matching on the stored key.
     * For that reason, snake_case, camelCase and capitalized spellings of the same field each need
     * their own entry. Insertion order is kept because the map is a LinkedHashMap.
     */
    private Map<String, String> labelMap;

    // ====== sub_location 二级字段集合 ======
    /**
     * Maps a sub-location code to the field names that belong to it. A field can appear under more
     * than one code: validation_data is in both D3-06 and D4-06. Because the map keeps insertion
     * order, a scan in iteration order reaches the D3 codes before the D4 codes.
     */
    private static final Map<String, Set<String>> SUB_LOCATION_FIELD_MAP = new LinkedHashMap<String, Set<String>>();
    static {
        SUB_LOCATION_FIELD_MAP.put("D3-01", new HashSet<>(Arrays.asList("production_records", "records", "productionRecords", "production_summary")));
        SUB_LOCATION_FIELD_MAP.put("D3-02", new HashSet<>(Arrays.asList("maintenance_summary", "maintenance", "maintenanceSummary")));
        SUB_LOCATION_FIELD_MAP.put("D3-03", new HashSet<>(Arrays.asList("risk_distribution", "riskDistribution", "risk_distribution_records")));
        SUB_LOCATION_FIELD_MAP.put("D3-04", new HashSet<>(Arrays.asList("risk_assessment", "riskAssessment")));
        SUB_LOCATION_FIELD_MAP.put("D3-05", new HashSet<>(Arrays.asList("containment_measures", "measures", "containmentMeasures", "containment_action")));
        SUB_LOCATION_FIELD_MAP.put("D3-06", new HashSet<>(Arrays.asList("validation_data", "verification_data", "verificationData", "validation_result", "validationResult")));
        SUB_LOCATION_FIELD_MAP.put("D4-01", new HashSet<>(Arrays.asList("process_route", "steps", "high_risk_steps", "highRiskSteps", "processRoute")));
        SUB_LOCATION_FIELD_MAP.put("D4-02", new HashSet<>(Arrays.asList(
            "five_why", "fiveWhy",
            "occurrence_causes",
            "escape_causes",
            "system_failure_causes"
        )));
        SUB_LOCATION_FIELD_MAP.put("D4-03", new HashSet<>(Collections.singletonList("fishbone")));
        SUB_LOCATION_FIELD_MAP.put("D4-04", new HashSet<>(Arrays.asList("fta", "fault_tree")));
        SUB_LOCATION_FIELD_MAP.put("D4-05", new HashSet<>(Arrays.asList("root_cause_summary", "rootCauseSummary")));
        SUB_LOCATION_FIELD_MAP.put("D4-06", new HashSet<>(Arrays.asList("validation_data", "verification_data", "verificationData", "validation_result", "validationResult")));
    }

    // ========== 状态变量 ==========

    /**
     * 待注入的鱼骨图数据。
     * 在 doc.write(baos) 之后注入到生成的文档字节中。
     */
    private JSONObject pendingFishbone = null;

    /**
     * 待注入的 FTA 数据。
     * 在 doc.write(baos) 之后注入到生成的文档字节中。
     */
    private JSONObject pendingFta = null;

    private static final String FISHBONE_PLACEHOLDER = "%%FISHBONE_PLACEHOLDER%%";
    private static final String[] FISHBONE_COLORS = {"#E74C3C", "#F39C12", "#27AE60", "#8E44AD", "#2980B9", "#16A085"};
    private static final String FTA_PLACEHOLDER = "%%FTA_PLACEHOLDER%%";

    /**
     * Returns the display text for a raw value, or the value itself when no translation exists.
     * For example, "  In_Progress " becomes "in_progress" and maps to the in-progress text, while
     * "Done" has no key and comes back as "Done".
     */
    private String translateValue(String val) {
        // Null and empty input return before valueMap is touched, so these two cases work even
        // before initLocaleMaps. Whitespace-only input such as " " is not empty: it trims to "",
        // finds no key, and is returned as " ".
        if (val == null || val.isEmpty()) return val;
        // Only case and leading or trailing whitespace are normalized. Inner spaces, underscores
        // and '+' are kept, which is why spelling variants such as "in_progress" and "in progress"
        // are stored as separate keys.
        String lower = val.toLowerCase().trim();
        // If initLocaleMaps has not run, valueMap is null and this call throws
        // NullPointerException for any non-empty input.
        String zh = this.valueMap.get(lower);
        // On a miss, the original argument is returned, not the lowercased and trimmed form, so
        // untranslated values keep their case and spacing. For example, " Foo " is returned as "
        // Foo ".
        return zh != null ? zh : val;
    }

    /**
     * Builds fresh maps and a fresh titles array on every call and replaces the previous ones.
     * Every text is resolved through ResManager at call time, so calling it again picks up
     * whatever the resource layer returns then. Maps already handed out elsewhere keep their old
     * contents.
     */
    private void initLocaleMaps() {
    	// The 65 is only a sizing hint, not a limit. HashMap rounds it up to a 128-slot table with
    	// a resize threshold of 96, so the 48 entries added below fit without rehashing.
    	this.valueMap = new LinkedHashMap<>(65);
        // As a value, "process" maps to its own text here, while labelMap's "process" key uses a
        // different resource (WordReportGenerator_152). A data value "Process" and a field named
        // process therefore render differently.
        this.valueMap.put(
            "process", 
            ResManager.loadKDString("流程", "WordReportGenerator_269", 
            		"qmc-pqt-8dcore", new Object[0]));
        // Every entry follows the same call shape: default Chinese text, a resource ID, the
        // "qmc-pqt-8dcore" resource project, and an empty format-argument array. Entries that
        // reuse one resource ID always show the same text as each other.
        this.valueMap.put(
            "standard", 
            ResManager.loadKDString("标准", "WordReportGenerator_99", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "system", 
            ResManager.loadKDString("体系", "WordReportGenerator_270", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "training", 
            ResManager.loadKDString("培训", "WordReportGenerator_271", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "design", 
            ResManager.loadKDString("设计", "WordReportGenerator_272", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "equipment", 
            ResManager.loadKDString("设备", "WordReportGenerator_150", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "inspection", 
            ResManager.loadKDString("检验", "WordReportGenerator_144", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "documentation", 
            ResManager.loadKDString("文件", "WordReportGenerator_273", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "management", 
            ResManager.loadKDString("管理", "WordReportGenerator_274", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "quality", 
            ResManager.loadKDString("质量", "WordReportGenerator_275", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "prevention" and "preventive" both use resource WordReportGenerator_276, so both values
        // display the same word.
        this.valueMap.put(
            "prevention", 
            ResManager.loadKDString("预防", "WordReportGenerator_276", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "improvement", 
            ResManager.loadKDString("改善", "WordReportGenerator_277", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "corrective", 
            ResManager.loadKDString("纠正", "WordReportGenerator_278", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "preventive", 
            ResManager.loadKDString("预防", "WordReportGenerator_276", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "info", 
            ResManager.loadKDString("信息", "WordReportGenerator_279", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "warning", 
            ResManager.loadKDString("警告", "WordReportGenerator_280", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "success", 
            ResManager.loadKDString("成功", "WordReportGenerator_281", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "5why" uses resource WordReportGenerator_44, the same ID as labelMap's "five_why". The
        // method name reads the same whether it appears as a value or as a heading.
        this.valueMap.put(
            "5why", 
            ResManager.loadKDString("5Why分析", "WordReportGenerator_44", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "5why_fishbone" and "5why+fishbone" both map to resource WordReportGenerator_282.
        // translateValue does not treat '_' and '+' as equal, so each separator needs its own key.
        this.valueMap.put(
            "5why_fishbone", 
            ResManager.loadKDString("5Why+鱼骨图", "WordReportGenerator_282", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "5why+fishbone", 
            ResManager.loadKDString("5Why+鱼骨图", "WordReportGenerator_282", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "fta", 
            ResManager.loadKDString("故障树分析", "WordReportGenerator_283", 
                    "qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "planned", 
            ResManager.loadKDString("已计划", "WordReportGenerator_284", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "in_progress" and "in progress" share resource WordReportGenerator_285. An input of "In
        // Progress" lowercases to the spaced key and an input of "IN_PROGRESS" lowercases to the
        // underscored one, and both yield the same text.
        this.valueMap.put(
            "in_progress", 
            ResManager.loadKDString("进行中", "WordReportGenerator_285", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "in progress", 
            ResManager.loadKDString("进行中", "WordReportGenerator_285", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "completed", 
            ResManager.loadKDString("已完成", "WordReportGenerator_286", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "verified", 
            ResManager.loadKDString("已验证", "WordReportGenerator_287", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "closed", 
            ResManager.loadKDString("已关闭", "WordReportGenerator_288", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "open", 
            ResManager.loadKDString("开放", "WordReportGenerator_289", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "pending", 
            ResManager.loadKDString("待处理", "WordReportGenerator_290", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "overdue", 
            ResManager.loadKDString("已逾期", "WordReportGenerator_291", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "cancelled", 
            ResManager.loadKDString("已取消", "WordReportGenerator_292", 
            		"qmc-pqt-8dcore", new Object[0]));
        // As a value, "effective" maps to resource WordReportGenerator_293. labelMap's "effective"
        // key instead uses WordReportGenerator_30, the effectiveness label. "ineffective" is its
        // separate counterpart, not a prefix match.
        this.valueMap.put(
            "effective", 
            ResManager.loadKDString("有效", "WordReportGenerator_293", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "ineffective", 
            ResManager.loadKDString("无效", "WordReportGenerator_294", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "high", 
            ResManager.loadKDString("高", "WordReportGenerator_295", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "medium", 
            ResManager.loadKDString("中", "WordReportGenerator_296", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "low", 
            ResManager.loadKDString("低", "WordReportGenerator_297", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "yes"/"true" share resource WordReportGenerator_298 and "no"/"false" share
        // WordReportGenerator_299. Boolean-looking values in any case therefore render as the same
        // two words; for example, "TRUE" lowercases to "true" and shows the same text as "Yes".
        this.valueMap.put(
            "yes", 
            ResManager.loadKDString("是", "WordReportGenerator_298", 
            		"qmc-pqt-8dcore", new Object[0]));
        // As a value, "no" is the negative answer. In labelMap and ID_KEYS, "no" is instead a
        // sequence-number field key, so the same word gets different text depending on whether it
        // is a value or a key.
        this.valueMap.put(
            "no", 
            ResManager.loadKDString("否", "WordReportGenerator_299", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "true", 
            ResManager.loadKDString("是", "WordReportGenerator_298", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "false", 
            ResManager.loadKDString("否", "WordReportGenerator_299", 
            		"qmc-pqt-8dcore", new Object[0]));
        // Multi-word keys match only the whole trimmed string. "process failure" maps to its own
        // text (WordReportGenerator_300), not to the "process" entry, and a longer phrase such as
        // "process failure mode" matches nothing and is returned unchanged.
        this.valueMap.put(
            "process failure", 
            ResManager.loadKDString("工艺", "WordReportGenerator_300", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "material impurity", 
            ResManager.loadKDString("材料", "WordReportGenerator_151", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "detection failure", 
            ResManager.loadKDString("检测", "WordReportGenerator_301", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "human error", 
            ResManager.loadKDString("人员", "WordReportGenerator_302", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "equipment failure" reuses resource WordReportGenerator_150, the same ID as the
        // "equipment" value and labelMap's "machine". "material impurity" likewise reuses the
        // "material" ID, WordReportGenerator_151.
        this.valueMap.put(
            "equipment failure", 
            ResManager.loadKDString("设备", "WordReportGenerator_150", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "environment", 
            ResManager.loadKDString("环境", "WordReportGenerator_303", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "material", 
            ResManager.loadKDString("材料", "WordReportGenerator_151", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "operation", 
            ResManager.loadKDString("操作", "WordReportGenerator_153", 
            		"qmc-pqt-8dcore", new Object[0]));
        // Order matters: a caller indexing by discipline number gets the matching heading only
        // because the entries run from D0 to D8 without gaps. Inserting or removing an entry would
        // shift every later heading.
        this.titles = new String[]{
            ResManager.loadKDString("D0 准备阶段", "WordReportGenerator_1", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D1 成立团队", "WordReportGenerator_2", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D2 问题描述", "WordReportGenerator_3", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D3 临时措施", "WordReportGenerator_4", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D4 根本原因分析", "WordReportGenerator_5", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D5 永久纠正措施", "WordReportGenerator_6", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D6 措施验证", "WordReportGenerator_7", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D7 预防措施", "WordReportGenerator_8", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D8 结案与总结", "WordReportGenerator_9", "qmc-pqt-8dcore", new Object[0])
        };
        // The 289 is only a sizing hint. HashMap rounds it up to a 512-slot table, so the entries
        // below are added without rehashing.
        this.labelMap = new LinkedHashMap<>(289);
        // Keys are matched exactly, so "name" does not match "Name". Where several keys should
        // share a label, each key is listed and points at the same resource ID.
        this.labelMap.put(
            "name", 
            ResManager.loadKDString("姓名", "WordReportGenerator_10", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "department", 
            ResManager.loadKDString("部门", "WordReportGenerator_11", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "position", 
            ResManager.loadKDString("职位", "WordReportGenerator_12", "qmc-pqt-8dcore", new Object[0]));
        // "description" is labelled with resource WordReportGenerator_13, the duties text used for
        // team members, not a generic description label. The same key also appears in TEXT_KEYS.
        this.labelMap.put(
            "description", 
            ResManager.loadKDString("职责", "WordReportGenerator_13", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "phone", 
            ResManager.loadKDString("电话", "WordReportGenerator_14", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "email", 
            ResManager.loadKDString("邮箱", "WordReportGenerator_15", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "discovery_date", 
            ResManager.loadKDString("发现日期", "WordReportGenerator_16", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "discoverer", 
            ResManager.loadKDString("发现人", "WordReportGenerator_17", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_name", 
            ResManager.loadKDString("产品名称", "WordReportGenerator_18", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_info", 
            ResManager.loadKDString("产品信息", "WordReportGenerator_19", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_info", 
            ResManager.loadKDString("缺陷信息", "WordReportGenerator_20", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_description", 
            ResManager.loadKDString("缺陷描述", "WordReportGenerator_21", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_quantity", 
            ResManager.loadKDString("缺陷数量", "WordReportGenerator_22", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "location", 
            ResManager.loadKDString("地点", "WordReportGenerator_23", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "business_impact", 
            ResManager.loadKDString("业务影响", "WordReportGenerator_24", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "measure", 
            ResManager.loadKDString("措施", "WordReportGenerator_25", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "action", 
            ResManager.loadKDString("行动措施", "WordReportGenerator_26", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "responsible", 
            ResManager.loadKDString("负责人", "WordReportGenerator_27", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "deadline", 
            ResManager.loadKDString("完成时间", "WordReportGenerator_28", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "status", 
            ResManager.loadKDString("状态", "WordReportGenerator_29", "qmc-pqt-8dcore", new Object[0]));
        // This label differs from valueMap's "effective" entry: a field named effective gets the
        // effectiveness heading, while a value "effective" gets the effective/valid text.
        this.labelMap.put(
            "effective", 
            ResManager.loadKDString("有效性", "WordReportGenerator_30", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "scope", 
            ResManager.loadKDString("适用范围", "WordReportGenerator_31", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "priority", 
            ResManager.loadKDString("优先级", "WordReportGenerator_32", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "severity", 
            ResManager.loadKDString("严重度", "WordReportGenerator_33", "qmc-pqt-8dcore", new Object[0]));
        // "occurrence" uses resource WordReportGenerator_45, the same ID as "occurrence_causes".
        // The first ROOT_CAUSE_ORDER key and the first FIVE_WHY_ORDER key therefore carry the same
        // heading.
        this.labelMap.put(
            "occurrence", 
            ResManager.loadKDString("发生原因", "WordReportGenerator_45", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "detection", 
            ResManager.loadKDString("探测度", "WordReportGenerator_35", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "rpn", 
            ResManager.loadKDString("RPN值", "WordReportGenerator_36", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_level", 
            ResManager.loadKDString("风险等级", "WordReportGenerator_37", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_assessment", 
            ResManager.loadKDString("风险评估", "WordReportGenerator_38", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "containment_measures", 
            ResManager.loadKDString("遏制措施", "WordReportGenerator_39", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "corrective_actions", 
            ResManager.loadKDString("纠正措施", "WordReportGenerator_40", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "prevention_actions", 
            ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validations", 
            ResManager.loadKDString("验证记录", "WordReportGenerator_42", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_result", 
            ResManager.loadKDString("验证结果", "WordReportGenerator_71", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_method", 
            ResManager.loadKDString("验证方法", "WordReportGenerator_70", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_date", 
            ResManager.loadKDString("验证日期", "WordReportGenerator_72", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_status", 
            ResManager.loadKDString("验证状态", "WordReportGenerator_73", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "assessment_note", 
            ResManager.loadKDString("评估备注", "WordReportGenerator_304", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "root_cause_summary", 
            ResManager.loadKDString("根本原因总结", "WordReportGenerator_43", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "five_why", 
            ResManager.loadKDString("5Why分析", "WordReportGenerator_44", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "occurrence_causes", 
            ResManager.loadKDString("发生原因", "WordReportGenerator_45", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "escape_causes", 
            ResManager.loadKDString("流出原因", "WordReportGenerator_46", "qmc-pqt-8dcore", new Object[0]));
        // "leakage" shares resource WordReportGenerator_46 with "escape_causes".
        // ROOT_CAUSE_ORDER's "leakage" and the escape-cause entries in FIVE_WHY_ORDER therefore
        // display the same heading.
        this.labelMap.put(
            "leakage", 
            ResManager.loadKDString("流出原因", "WordReportGenerator_46", "qmc-pqt-8dcore", new Object[0]));
        // "system_failure", "system_failure_causes" and "system_failure_cause" all use resource
        // WordReportGenerator_173. This covers the third ROOT_CAUSE_ORDER key and both
        // system-failure spellings in FIVE_WHY_ORDER with one label.
        this.labelMap.put(
            "system_failure", 
            ResManager.loadKDString("失效原因", "WordReportGenerator_173", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "system_failure_causes", 
            ResManager.loadKDString("失效原因", "WordReportGenerator_173", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "system_failure_cause", 
            ResManager.loadKDString("失效原因", "WordReportGenerator_173", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "question", 
            ResManager.loadKDString("问题", "WordReportGenerator_48", "qmc-pqt-8dcore", new Object[0]));
        // "answer" is labelled with resource WordReportGenerator_49, the cause text, which "cause"
        // and "reason" also use. All three keys render under the same heading.
        this.labelMap.put(
            "answer", 
            ResManager.loadKDString("原因", "WordReportGenerator_49", "qmc-pqt-8dcore", new Object[0]));

        // "team" and "team_members" both use resource WordReportGenerator_50.
        this.labelMap.put(
            "team", 
            ResManager.loadKDString("团队成员", "WordReportGenerator_50", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "team_experience", 
            ResManager.loadKDString("团队经验", "WordReportGenerator_51", "qmc-pqt-8dcore", new Object[0]));
        // camelCase keys such as "keyFindings" and "lessonsLearned" sit beside the snake_case
        // "key_findings" and "lessons_learned" entries further down, with identical resource IDs.
        // Because lookups are exact, either spelling gets the same label.
        this.labelMap.put(
            "keyFindings", 
            ResManager.loadKDString("关键发现", "WordReportGenerator_52", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "lessonsLearned", 
            ResManager.loadKDString("经验教训", "WordReportGenerator_53", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "bestPractices", 
            ResManager.loadKDString("最佳实践", "WordReportGenerator_54", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "improvementSuggestions", 
            ResManager.loadKDString("改进建议", "WordReportGenerator_55", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "optimization_suggestions", 
            ResManager.loadKDString("优化建议", "WordReportGenerator_56", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "title", 
            ResManager.loadKDString("标题", "WordReportGenerator_57", "qmc-pqt-8dcore", new Object[0]));
        // "content", like "note" and "description", is also listed in TEXT_KEYS, so the same key
        // appears both in that list and with a label here.
        this.labelMap.put(
            "content", 
            ResManager.loadKDString("内容", "WordReportGenerator_58", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "section", 
            ResManager.loadKDString("章节", "WordReportGenerator_59", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "summary", 
            ResManager.loadKDString("摘要", "WordReportGenerator_60", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "conclusion", 
            ResManager.loadKDString("结论", "WordReportGenerator_61", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "result", 
            ResManager.loadKDString("结果", "WordReportGenerator_62", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "remark", 
            ResManager.loadKDString("备注", "WordReportGenerator_63", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "category", 
            ResManager.loadKDString("类别", "WordReportGenerator_64", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "type", 
            ResManager.loadKDString("类型", "WordReportGenerator_65", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "level", 
            ResManager.loadKDString("层级", "WordReportGenerator_66", "qmc-pqt-8dcore", new Object[0]));

        // The six keys in this group are exactly the members of ID_KEYS. "no" and "index" share
        // resource WordReportGenerator_67 (sequence number), while "_row_no", "why_level", "id"
        // and "number" share WordReportGenerator_68 (identifier number).
        this.labelMap.put(
            "no", 
            ResManager.loadKDString("序号", "WordReportGenerator_67", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "index", 
            ResManager.loadKDString("序号", "WordReportGenerator_67", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "_row_no", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "why_level", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "id", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "number", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));

        // "cause" and "root_cause" use different IDs. "root_causes" later reuses
        // WordReportGenerator_69 so that the singular and plural forms read alike.
        this.labelMap.put(
            "cause", 
            ResManager.loadKDString("原因", "WordReportGenerator_49", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "root_cause", 
            ResManager.loadKDString("根本原因", "WordReportGenerator_69", "qmc-pqt-8dcore", new Object[0]));
        // The verification_* keys reuse resources WordReportGenerator_70 to
        // WordReportGenerator_73, the same IDs as the validation_* keys above. Data using either
        // naming gets identical method, result, date and status labels.
        this.labelMap.put(
            "verification_method", 
            ResManager.loadKDString("验证方法", "WordReportGenerator_70", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "verification_result", 
            ResManager.loadKDString("验证结果", "WordReportGenerator_71", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "verification_date", 
            ResManager.loadKDString("验证日期", "WordReportGenerator_72", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "verification_status", 
            ResManager.loadKDString("验证状态", "WordReportGenerator_73", "qmc-pqt-8dcore", new Object[0]));
        // "effectiveness" shares resource WordReportGenerator_30 with "effective"; "is_effective"
        // has its own question-style label.
        this.labelMap.put(
            "effectiveness", 
            ResManager.loadKDString("有效性", "WordReportGenerator_30", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "is_effective", 
            ResManager.loadKDString("是否有效", "WordReportGenerator_74", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "difficulty", 
            ResManager.loadKDString("难度", "WordReportGenerator_305", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "score", 
            ResManager.loadKDString("评分", "WordReportGenerator_306", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "recommendation", 
            ResManager.loadKDString("推荐", "WordReportGenerator_307", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "cycle", 
            ResManager.loadKDString("周期", "WordReportGenerator_308", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "feasibility", 
            ResManager.loadKDString("可行性", "WordReportGenerator_309", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "executor", 
            ResManager.loadKDString("执行人", "WordReportGenerator_82", "qmc-pqt-8dcore", new Object[0]));
        // The singular "corrective_action", "prevention_action" and "containment_action" reuse
        // WordReportGenerator_40, _41 and _39 from the plural keys. The *_measure keys further
        // down repeat the same three IDs.
        this.labelMap.put(
            "corrective_action", 
            ResManager.loadKDString("纠正措施", "WordReportGenerator_40", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "prevention_action", 
            ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "containment_action", 
            ResManager.loadKDString("遏制措施", "WordReportGenerator_39", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "implementation_date", 
            ResManager.loadKDString("实施日期", "WordReportGenerator_75", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "completion_date", 
            ResManager.loadKDString("完成日期", "WordReportGenerator_76", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "completion_status", 
            ResManager.loadKDString("完成状态", "WordReportGenerator_77", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "plan", 
            ResManager.loadKDString("计划", "WordReportGenerator_78", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "actual", 
            ResManager.loadKDString("实际", "WordReportGenerator_79", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "target", 
            ResManager.loadKDString("目标", "WordReportGenerator_80", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "progress", 
            ResManager.loadKDString("进度", "WordReportGenerator_81", "qmc-pqt-8dcore", new Object[0]));

        // "owner" reuses WordReportGenerator_27 from "responsible", and "assignee" reuses
        // WordReportGenerator_82 from "executor". This makes the two vocabularies for the same
        // role interchangeable in output.
        this.labelMap.put(
            "owner", 
            ResManager.loadKDString("负责人", "WordReportGenerator_27", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "assignee", 
            ResManager.loadKDString("执行人", "WordReportGenerator_82", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "start_date", 
            ResManager.loadKDString("开始日期", "WordReportGenerator_83", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "end_date", 
            ResManager.loadKDString("结束日期", "WordReportGenerator_84", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "due_date", 
            ResManager.loadKDString("截止日期", "WordReportGenerator_85", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "close_date", 
            ResManager.loadKDString("关闭日期", "WordReportGenerator_86", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "reason", 
            ResManager.loadKDString("原因", "WordReportGenerator_49", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "impact", 
            ResManager.loadKDString("影响", "WordReportGenerator_87", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "solution", 
            ResManager.loadKDString("解决方案", "WordReportGenerator_88", "qmc-pqt-8dcore", new Object[0]));
        // "note", "notes" and "remark" all use resource WordReportGenerator_63. "note" is also the
        // first entry in TEXT_KEYS.
        this.labelMap.put(
            "note", 
            ResManager.loadKDString("备注", "WordReportGenerator_63", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "notes", 
            ResManager.loadKDString("备注", "WordReportGenerator_63", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "comment", 
            ResManager.loadKDString("评论", "WordReportGenerator_89", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "feedback", 
            ResManager.loadKDString("反馈", "WordReportGenerator_90", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "approval", 
            ResManager.loadKDString("审批", "WordReportGenerator_91", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "approver", 
            ResManager.loadKDString("审批人", "WordReportGenerator_92", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "reviewer", 
            ResManager.loadKDString("审核人", "WordReportGenerator_93", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "improvement_before", 
            ResManager.loadKDString("改善前", "WordReportGenerator_94", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "improvement_after", 
            ResManager.loadKDString("改善后", "WordReportGenerator_95", "qmc-pqt-8dcore", new Object[0]));
        // "before" and "after" reuse the IDs of "improvement_before" and "improvement_after", so
        // the short and long keys produce the same column headings.
        this.labelMap.put(
            "before", 
            ResManager.loadKDString("改善前", "WordReportGenerator_94", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "after", 
            ResManager.loadKDString("改善后", "WordReportGenerator_95", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "evidence", 
            ResManager.loadKDString("证据", "WordReportGenerator_96", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "attachment", 
            ResManager.loadKDString("附件", "WordReportGenerator_97", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "method", 
            ResManager.loadKDString("方法", "WordReportGenerator_98", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "standard", 
            ResManager.loadKDString("标准", "WordReportGenerator_99", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "frequency", 
            ResManager.loadKDString("频率", "WordReportGenerator_100", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "sample_size", 
            ResManager.loadKDString("样本量", "WordReportGenerator_101", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "acceptance_criteria", 
            ResManager.loadKDString("验收标准", "WordReportGenerator_102", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "judgment", 
            ResManager.loadKDString("判定", "WordReportGenerator_103", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "report_title", 
            ResManager.loadKDString("报告标题", "WordReportGenerator_174", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "physical_confirmation", 
            ResManager.loadKDString("实物确认", "WordReportGenerator_310", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "fishbone", 
            ResManager.loadKDString("鱼骨图分析", "WordReportGenerator_311", "qmc-pqt-8dcore", new Object[0]));
        // "fta" is also a valueMap key with the same resource WordReportGenerator_283. Unlike
        // "process" or "no", it reads the same whether it appears as a key or as a value.
        this.labelMap.put(
            "fta", 
            ResManager.loadKDString("故障树分析", "WordReportGenerator_283", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "replacements", 
            ResManager.loadKDString("可替换人员", "WordReportGenerator_104", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_distribution", 
            ResManager.loadKDString("风险产品分布", "WordReportGenerator_175", "qmc-pqt-8dcore", new Object[0]));
        // "risk_distribution" and "risk_distribution_records" share resource
        // WordReportGenerator_175, while the summary key has its own ID, _312. Both the records
        // key and the summary key head rows of D3_FIELD_ORDER.
        this.labelMap.put(
            "risk_distribution_records", 
            ResManager.loadKDString("风险产品分布", "WordReportGenerator_175", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_distribution_summary", 
            ResManager.loadKDString("风险产品分布摘要", "WordReportGenerator_312", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "process_route", 
            ResManager.loadKDString("工艺路线", "WordReportGenerator_106", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "measures", 
            ResManager.loadKDString("措施", "WordReportGenerator_25", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "corrective_measure", 
            ResManager.loadKDString("纠正措施", "WordReportGenerator_40", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "preventive_measure", 
            ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "containment_measure", 
            ResManager.loadKDString("遏制措施", "WordReportGenerator_39", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "risk_items", 
            ResManager.loadKDString("风险项", "WordReportGenerator_107", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_type", 
            ResManager.loadKDString("风险类型", "WordReportGenerator_108", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_description", 
            ResManager.loadKDString("风险描述", "WordReportGenerator_109", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_score", 
            ResManager.loadKDString("风险评分", "WordReportGenerator_110", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_step_name", 
            ResManager.loadKDString("风险工序名称", "WordReportGenerator_313", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_step_id", 
            ResManager.loadKDString("风险工序编号", "WordReportGenerator_314", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "high_risk_steps", 
            ResManager.loadKDString("高风险工序", "WordReportGenerator_315", "qmc-pqt-8dcore", new Object[0]));
        // "steps" shares resource WordReportGenerator_106 with "process_route", so a list named
        // steps gets the process-route heading.
        this.labelMap.put(
            "steps", 
            ResManager.loadKDString("工艺路线", "WordReportGenerator_106", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "mitigation", 
            ResManager.loadKDString("缓解措施", "WordReportGenerator_111", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "countermeasure", 
            ResManager.loadKDString("对策", "WordReportGenerator_112", "qmc-pqt-8dcore", new Object[0]));
        // "root_causes" reuses WordReportGenerator_69 from "root_cause".
        this.labelMap.put(
            "root_causes", 
            ResManager.loadKDString("根本原因", "WordReportGenerator_69", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "direct_cause", 
            ResManager.loadKDString("直接原因", "WordReportGenerator_113", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "indirect_cause", 
            ResManager.loadKDString("间接原因", "WordReportGenerator_114", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "contributing_factor", 
            ResManager.loadKDString("促成因素", "WordReportGenerator_115", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "analysis_method", 
            ResManager.loadKDString("分析方法", "WordReportGenerator_116", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "analysis_result", 
            ResManager.loadKDString("分析结果", "WordReportGenerator_117", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "implementation_plan", 
            ResManager.loadKDString("实施计划", "WordReportGenerator_118", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "implementation_status", 
            ResManager.loadKDString("实施状态", "WordReportGenerator_119", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "responsible_person", 
            ResManager.loadKDString("责任人", "WordReportGenerator_120", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "responsible_department", 
            ResManager.loadKDString("责任部门", "WordReportGenerator_121", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "planned_date", 
            ResManager.loadKDString("计划日期", "WordReportGenerator_122", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "actual_date", 
            ResManager.loadKDString("实际日期", "WordReportGenerator_123", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "effect", 
            ResManager.loadKDString("效果", "WordReportGenerator_124", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "effect_verification", 
            ResManager.loadKDString("效果验证", "WordReportGenerator_125", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "standardization", 
            ResManager.loadKDString("标准化", "WordReportGenerator_126", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "horizontal_deployment", 
            ResManager.loadKDString("横向展开", "WordReportGenerator_127", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "lessons_learned", 
            ResManager.loadKDString("经验教训", "WordReportGenerator_53", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "best_practice", 
            ResManager.loadKDString("最佳实践", "WordReportGenerator_54", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "key_findings", 
            ResManager.loadKDString("关键发现", "WordReportGenerator_52", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "improvement_suggestions", 
            ResManager.loadKDString("改进建议", "WordReportGenerator_55", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "team_members", 
            ResManager.loadKDString("团队成员", "WordReportGenerator_50", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "team_leader", 
            ResManager.loadKDString("团队负责人", "WordReportGenerator_128", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "champion", 
            ResManager.loadKDString("推进人", "WordReportGenerator_129", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "sponsor", 
            ResManager.loadKDString("发起人", "WordReportGenerator_130", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "role", 
            ResManager.loadKDString("角色", "WordReportGenerator_131", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "contact", 
            ResManager.loadKDString("联系方式", "WordReportGenerator_132", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "problem_statement", 
            ResManager.loadKDString("问题陈述", "WordReportGenerator_133", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "problem_description", 
            ResManager.loadKDString("问题描述", "WordReportGenerator_134", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "customer", 
            ResManager.loadKDString("客户", "WordReportGenerator_135", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "customer_name", 
            ResManager.loadKDString("客户名称", "WordReportGenerator_136", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "part_number", 
            ResManager.loadKDString("零件号", "WordReportGenerator_137", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "part_name", 
            ResManager.loadKDString("零件名称", "WordReportGenerator_138", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "batch_number", 
            ResManager.loadKDString("批次号", "WordReportGenerator_139", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "serial_number", 
            ResManager.loadKDString("序列号", "WordReportGenerator_140", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "quantity", 
            ResManager.loadKDString("数量", "WordReportGenerator_141", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_rate", 
            ResManager.loadKDString("缺陷率", "WordReportGenerator_142", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "sample", 
            ResManager.loadKDString("样本", "WordReportGenerator_143", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "inspection", 
            ResManager.loadKDString("检验", "WordReportGenerator_144", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "inspector", 
            ResManager.loadKDString("检验员", "WordReportGenerator_145", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "date", 
            ResManager.loadKDString("日期", "WordReportGenerator_146", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "time", 
            ResManager.loadKDString("时间", "WordReportGenerator_147", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "shift", 
            ResManager.loadKDString("班次", "WordReportGenerator_148", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "line", 
            ResManager.loadKDString("产线", "WordReportGenerator_149", "qmc-pqt-8dcore", new Object[0]));
        // "machine" reuses WordReportGenerator_150, the ID behind the "equipment" and "equipment
        // failure" values in valueMap.
        this.labelMap.put(
            "machine", 
            ResManager.loadKDString("设备", "WordReportGenerator_150", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "material", 
            ResManager.loadKDString("材料", "WordReportGenerator_151", "qmc-pqt-8dcore", new Object[0]));
        // Here "process" is a field key labelled with WordReportGenerator_152, which is distinct
        // from the valueMap entry for a "process" value.
        this.labelMap.put(
            "process", 
            ResManager.loadKDString("工序", "WordReportGenerator_152", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "operation", 
            ResManager.loadKDString("操作", "WordReportGenerator_153", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "operator", 
            ResManager.loadKDString("操作员", "WordReportGenerator_154", "qmc-pqt-8dcore", new Object[0]));

        // "records" is the second spelling in the production-records row of D3_FIELD_ORDER. It
        // gets its own generic label rather than the production-records one.
        this.labelMap.put(
            "records", 
            ResManager.loadKDString("记录", "WordReportGenerator_155", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "maintenance_summary", 
            ResManager.loadKDString("维修记录小结", "WordReportGenerator_316", "qmc-pqt-8dcore", new Object[0]));
        // "production_summary" and "production_records" are the first keys of the first two
        // D3_FIELD_ORDER rows. "maintenance_summary" heads the third row.
        this.labelMap.put(
            "production_records", 
            ResManager.loadKDString("生产记录确认", "WordReportGenerator_317", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "production_summary", 
            ResManager.loadKDString("生产记录摘要", "WordReportGenerator_318", "qmc-pqt-8dcore", new Object[0]));
        // "modify_trace", "modifyTrace" and "ModifyTrace" are three separate keys sharing resource
        // WordReportGenerator_157. Exact matching means each casing would otherwise fall through
        // without a label.
        this.labelMap.put(
            "modify_trace", 
            ResManager.loadKDString("修改记录", "WordReportGenerator_157", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "modifyTrace", 
            ResManager.loadKDString("修改记录", "WordReportGenerator_157", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "ModifyTrace", 
            ResManager.loadKDString("修改记录", "WordReportGenerator_157", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "order_no", 
            ResManager.loadKDString("工单号", "WordReportGenerator_158", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "serial_batch", 
            ResManager.loadKDString("序列批次", "WordReportGenerator_159", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "operation_time", 
            ResManager.loadKDString("操作时间", "WordReportGenerator_160", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "has_anomaly", 
            ResManager.loadKDString("是否异常", "WordReportGenerator_161", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_code", 
            ResManager.loadKDString("内部产品编码", "WordReportGenerator_162", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "prev_process", 
            ResManager.loadKDString("上道工序", "WordReportGenerator_163", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "workstation", 
            ResManager.loadKDString("工位", "WordReportGenerator_164", "qmc-pqt-8dcore", new Object[0]));
        // "maintenance" is an alternative spelling in the maintenance-summary row of
        // D3_FIELD_ORDER, but its label (WordReportGenerator_165) differs from that of
        // "maintenance_summary".
        this.labelMap.put(
            "maintenance", 
            ResManager.loadKDString("维修", "WordReportGenerator_165", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "order", 
            ResManager.loadKDString("工单", "WordReportGenerator_166", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "customer_part_number", 
            ResManager.loadKDString("客户产品料号", "WordReportGenerator_400", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_model", 
            ResManager.loadKDString("规格型号", "WordReportGenerator_401", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_name", 
            ResManager.loadKDString("缺陷名称", "WordReportGenerator_402", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_detail", 
            ResManager.loadKDString("具体问题", "WordReportGenerator_403", "qmc-pqt-8dcore", new Object[0]));
        // "maintenance_records" heads the fourth D3_FIELD_ORDER row.
        this.labelMap.put(
            "maintenance_records", 
            ResManager.loadKDString("维修记录", "WordReportGenerator_404", "qmc-pqt-8dcore", new Object[0]));
        // "validation_data" heads the last D3_FIELD_ORDER row. With the entries above, the first
        // key of every D3_FIELD_ORDER row has a label in this map. The camelCase alternatives in
        // those rows, such as "productionRecords", have none.
        this.labelMap.put(
            "validation_data", 
            ResManager.loadKDString("验证数据", "WordReportGenerator_validation_data", "qmc-pqt-8dcore", new Object[0]));
    }

    /*
     * Builds an 8D problem-solving report as Word (.docx) bytes from a list of JSON strings, where
     * position i holds the data of step Di. With a template stream the template is loaded and filled.
     * Without one, generateDirect builds the document with Apache POI: a cover title and info table
     * taken from D0 and D2, one titled section per later step after step-specific reshaping of its
     * JSON, that step's attachments as images or a file list, and a closing signature table. The
     * fishbone and FTA fields are per-instance state that is cleared on every call and, when set
     * during building, injected into the bytes after the document is written.
     */

    @Override
    public byte[] generateReport(List<String> stepJsonList, InputStream templateStream) throws Exception {
        // Delegates with a null session ID, so direct mode then renders no attachments, because
        // the attachment lookup is skipped.
        return generateReport(stepJsonList, templateStream, null);
    }

    /**
     * 生成 Word 报告
     *
     * @param stepJsonList  各 D 步骤 JSON 数据
     * @param templateStream 模板输入流
     * @param sessionId      单据 ID（直接模式使用，获取附件）
     */
    @Override
    public byte[] generateReport(List<String> stepJsonList, InputStream templateStream, Long sessionId) throws Exception {
        // Runs before any document is built on every call; generateDirect later reads titles, so
        // it must be populated by the time the step loop runs.
        initLocaleMaps();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 清除上次调用的待注入数据
        pendingFishbone = null;
        pendingFta = null;

        XWPFDocument doc;
        // A non-null stream selects template mode; the session ID is then unused, because only
        // generateDirect takes it.
        if (templateStream != null) {
            doc = new XWPFDocument(templateStream);
            fillTemplate(doc, stepJsonList);
        } else {
            doc = new XWPFDocument();
            generateDirect(doc, stepJsonList, sessionId);
        }

        // The document is closed in finally even when write throws, so the POI package is
        // released; a close failure is ignored because the bytes, if any, are already in baos.
        try {
            doc.write(baos);
        } finally {
            try { doc.close(); } catch (IOException ignore) {}
        }

        byte[] result = baos.toByteArray();

        // 在文档字节上注入鱼骨图 VML
        if (pendingFishbone != null) {
            result = injectFishboneVml(result, pendingFishbone);
            pendingFishbone = null;
        }
        // FTA 同理
        if (pendingFta != null) {
            result = injectFtaVml(result, pendingFta);
            pendingFta = null;
        }

        return result;
    }

    /**
     * 直接生成 Word 文档（不使用模板）。
     * <p>
     * 通过原生 POI API 逐步骤生成报告结构。
     *
     * @param doc          XWPFDocument 实例
     * @param stepJsonList 各 D 步骤 JSON 数据
     * @param sessionId    单据 ID（用于获取附件）
     */
    private void generateDirect(XWPFDocument doc, List<String> stepJsonList, Long sessionId) {
        // 获取报告附件并按步骤分组
        Map<DStep, List<AttachmentInfo>> attachmentMap = null;
        // Attachment lookup is best-effort: any exception leaves attachmentMap null, and the
        // report is still built without attachments.
        if (sessionId != null) {
            try {
                List<AttachmentInfo> allAttachments = ReportAttachmentAssembler.assembleReportAttachments(sessionId);
                // An empty or null list also leaves attachmentMap null, which later stops each
                // step from looking up its own group.
                if (allAttachments != null && !allAttachments.isEmpty()) {
                    attachmentMap = ReportAttachmentAssembler.groupByDStep(allAttachments);
                }
            } catch (Exception e) {
                logger.warn("获取报告附件失败: {}", e.getMessage());
            }
        }
        // ===== 封面（大标题 + 英文副标题） =====
        String reportTitle = extractReportTitle(stepJsonList);
        // The cover is always added, even when reportTitle is null; addCoverTitle then falls back
        // to a default title.
        addCoverTitle(doc, reportTitle);

        // ===== 封面信息表格（标题/编号/日期/客户/品编/数量/部门） =====
        try {
            // The info table is wrapped separately so a failure there still lets the step sections
            // and signature table render.
            addCoverInfoTable(doc, stepJsonList, reportTitle);
        } catch (Exception e) {
            logger.warn("生成封面信息表格失败: {}", e.getMessage());
        }

        // ===== 逐步骤生成内容 =====
        for (int i = 0; i < stepJsonList.size() && i < titles.length; i++) {
            // D0 gets no section of its own; its data is only read by extractReportTitle for the
            // cover.
            if (i == 0) continue;
            String data = stepJsonList.get(i);
            // Blank steps are checked both before and after unwrapping, because a quoted or
            // wrapped payload may only turn out empty once cleaned.
            if (data == null || "{}".equals(data) || "null".equals(data)) continue;

            // 兼容 data 被二次 JSON 序列化的情况：去掉外层引号后解析内层 JSON
            data = data.trim();
            // Example: the raw text "{\"a\":1}" inside outer quotes parses as a JSON string to
            // {"a":1}; if the parse fails the quoted text is kept and the brace trimming below
            // handles it.
            if (data.startsWith("\"") && data.endsWith("\"")) {
                try { data = JSON.parseObject(data, String.class); } catch (Exception ignore) {}
            }
            // 去除 JSON 对象外多余的包装内容
            if (data != null && !data.startsWith("{")) {
                // Keeps the span from the first '{' to the last '}', so text around the object
                // (such as a leading label or code fence) is discarded; with no such pair data is
                // left as is.
                int firstBrace = data.indexOf('{');
                int lastBrace = data.lastIndexOf('}');
                if (firstBrace >= 0 && lastBrace > firstBrace) {
                    data = data.substring(firstBrace, lastBrace + 1);
                }
            }
            if (data == null || "{}".equals(data) || "null".equals(data)) continue;

            try {
                // OrderedField keeps the keys in their source order, which decides the order
                // fields are rendered in the section.
                JSONObject json = JSON.parseObject(data, Feature.OrderedField);
                // A step that parses to nothing is skipped before addSectionTitle, so it gets
                // neither a heading nor a separator paragraph.
                if (json == null || json.isEmpty()) continue;
                logger.info("D{} 解析成功，字段数: {}, keys: {}", i, json.size(), json.keySet());

                // 统一处理各步骤数据结构
                if (i == 1) {
                    // The leader is merged into the team before the team arrays are trimmed, so
                    // the merged entry goes through the same field removal.
                    mergeLeaderIntoTeam(json);
                    json.remove("replacements");
                    removeFieldsFromTeamArray(json, "team");
                    removeFieldsFromTeamArray(json, "team_members");
                }
                if (i == 2) {
                    // Both spellings are removed at the top level and then one level down inside
                    // every nested object; deeper levels are not searched.
                    json.remove("analysis_direction");
                    json.remove("analysisDirection");
                    for (String key : json.keySet()) {
                        Object val = json.get(key);
                        if (val instanceof JSONObject) {
                            ((JSONObject) val).remove("analysis_direction");
                            ((JSONObject) val).remove("analysisDirection");
                        }
                    }
                    // D2: 扁平化 other_info 为报告可读字段
                    flattenOtherInfo(json);
                }
                // D3: 字段标准化重排
                // - production_records.records → production_records（移除 has_anomaly）
                // - production_records.summary → production_summary
                // - risk_distribution.records → risk_distribution_records
                // - risk_distribution.summary → risk_distribution_summary
                // - status → 移除
                if (i == 3) {
                    // production_records 对象 → 平铺
                    JSONObject prodObj = json.getJSONObject("production_records");
                    // When production_records is an object its records and summary are split into
                    // two top-level keys; if records is null the key is dropped entirely rather
                    // than kept as the object.
                    if (prodObj != null) {
                        JSONArray pr = prodObj.getJSONArray("records");
                        String ps = prodObj.getString("summary");
                        json.remove("production_records");
                        if (pr != null) {
                            pr = removeFieldFromArray(pr, "has_anomaly");
                            json.put("production_records", pr);
                        }
                        if (ps != null && !ps.isEmpty()) {
                            json.put("production_summary", ps);
                        }
                    }
                    // risk_distribution 对象 → 平铺
                    JSONObject rdObj = json.getJSONObject("risk_distribution");
                    if (rdObj != null) {
                        JSONArray rr = rdObj.getJSONArray("records");
                        String rs = rdObj.getString("summary");
                        json.remove("risk_distribution");
                        if (rr != null) {
                            json.put("risk_distribution_records", rr);
                        }
                        if (rs != null && !rs.isEmpty()) {
                            json.put("risk_distribution_summary", rs);
                        }
                    }
                    // 移除 status 字段
                    json.remove("status");
                    // D3: 扁平化 validation_data 为报告可读字段
                    flattenValidationData(json);
                    // D3: 字段重排
                    reorderBySubLocation(json, D3_FIELD_ORDER);
                }
                // D4: 结构化重构
                // - high_risk_steps 每条移除 risk_step_id
                // - 移除 analysis_method / analysis_direction
                if (i == 4) {
                    // 解析可能被 JSON 字符串包装的字段
                    parseStringValues(json);
                    // 结构化 process_route
                    flattenProcessRoute(json);
                    // 重排 root_cause_summary
                    reorderRootCauseSummary(json);
                    // 重排并清理 five_why
                    reorderAndCleanFiveWhy(json);
                    // high_risk_steps 每条移除 risk_step_id
                    JSONArray highRisk = json.getJSONArray("high_risk_steps");
                    // Either spelling is accepted; the snake_case key wins when both exist, and
                    // the cleaned array is written back under the key that was read.
                    if (highRisk == null) highRisk = json.getJSONArray("highRiskSteps");
                    if (highRisk != null) {
                        String key = json.containsKey("high_risk_steps") ? "high_risk_steps" : "highRiskSteps";
                        json.put(key, removeFieldFromArray(highRisk, "risk_step_id"));
                    }
                    json.remove("analysis_method");
                    json.remove("analysisMethod");
                    json.remove("analysis_direction");
                    // D4: 扁平化 validation_data
                    flattenValidationData(json);
                    // D4: 字段重排
                    reorderBySubLocation(json, D4_FIELD_ORDER);
                }

                // The heading is added before the progress check below, so an 8d_progress step
                // still gets its title but no body and no trailing blank paragraph, because
                // continue skips the end of the loop body.
                addSectionTitle(doc, titles[i]);

                // 移除调试/不可渲染字段，避免出现在报告中
                json.remove("modify_trace");
                json.remove("modifyTrace");
                json.remove("ModifyTrace");
                json.remove("invalidInstructions");
                json.remove("invalid_instructions");
                // 附件字段由独立附件渲染处理，从 JSON 中移除以避免出现在报告文本中
                json.remove("attachments");

                // 进度类数据不在文档正文中展示
                if ("8d_progress".equals(json.getString("type"))) {
                    continue;
                }

                // 移除 type/data 字段，不出现在报告正文
                json.remove("type");
                // type is read for the progress check above before it is removed here.
                json.remove("data");

                // 获取当前步骤的附件并按子工序分组
                Map<String, List<AttachmentInfo>> subLocMap = null;
                List<AttachmentInfo> noLocAttachments = null;
                if (attachmentMap != null) {
                    // Step i maps to the code "D" + i, so D3 looks up DStep.fromCode("D3"); a step
                    // with no attachments leaves both maps null.
                    DStep dStep = DStep.fromCode("D" + i);
                    if (dStep != null && attachmentMap.containsKey(dStep)) {
                        Map<String, List<AttachmentInfo>> grouped = ReportAttachmentAssembler.groupBySubLocation(attachmentMap.get(dStep));
                        // Attachments with no sub-location are grouped under the null key;
                        // removing it separates them so they are always rendered after the step
                        // content.
                        noLocAttachments = grouped.remove(null);
                        if (!grouped.isEmpty()) {
                            subLocMap = grouped;
                        }
                    }
                }

                // 渲染步骤内容及按子工序分组的附件（D3/D4 启用子工序方式）
                renderStepContentWithAttachments(doc, json, subLocMap, i == 3 || i == 4);

                // D1 不单独渲染附件
                if (i != 1) {
                    // 剩余未消费的子工序附件
                    if (subLocMap != null && !subLocMap.isEmpty()) {
                        // Whatever groups subLocMap still holds after the content is rendered are
                        // output here in the map's iteration order.
                        for (List<AttachmentInfo> remaining : subLocMap.values()) {
                            if (remaining != null && !remaining.isEmpty()) {
                                renderAttachments(doc, remaining);
                            }
                        }
                    }
                    // 未分组附件
                    if (noLocAttachments != null && !noLocAttachments.isEmpty()) {
                        renderAttachments(doc, noLocAttachments);
                    }
                }

            } catch (Exception e) {
                // Any failure while shaping or rendering a step lands here; the heading may
                // already be in the document, so the fallback text appears under it.
                logger.warn("生成D{}内容失败: {}", i, e.getMessage(), e);
                // 降级：逐字段提取输出（避免整块 JSON 直接出现在报告中）
                if (data != null) {
                    try {
                        // The raw data is parsed again without OrderedField, so fallback keys may
                        // come out in a different order than in the normal path.
                        JSONObject fallback = JSON.parseObject(data);
                        if (fallback != null) {
                            for (String key : fallback.keySet()) {
                                Object val = fallback.get(key);
                                String text = val instanceof String ? (String) val : String.valueOf(val);
                                // 截断过长文本
                                if (text.length() > 500) text = text.substring(0, 500) + "...";
                                addParagraph(doc, formatLabel(key) + ": " + text);
                            }
                        } else {
                            addParagraph(doc, data);
                        }
                    } catch (Exception ex) {
                        // When even the plain parse fails, the whole cleaned data string is
                        // written as one paragraph.
                        addParagraph(doc, data);
                    }
                }
            }

            // 章节分隔空行
            doc.createParagraph();
        }

        // ===== 签名表格 =====
        try {
            // The signature table is always attempted last, after every step, and its failure is
            // only logged.
            addSignatureTable(doc);
        } catch (Exception e) {
            logger.warn("生成签名表格失败: {}", e.getMessage());
        }

    }

    // ========== 封面信息表格 ==========

    /**
     * 从 D0 数据中提取报告标题（用于封面标题构造和信息表格标题行）。
     *
     * @param stepJsonList 各步骤 JSON
     * @return 报告标题，未找到时返回 null
     */
    private String extractReportTitle(List<String> stepJsonList) {
        // Only the first list entry (D0) is read; a parse failure, a missing key or an empty value
        // all give null.
        if (stepJsonList == null || stepJsonList.isEmpty()) return null;
        try {
            JSONObject d0 = JSONObject.parseObject(stepJsonList.get(0));
            if (d0 == null) return null;
            String title = d0.getString("report_title");
            if (title == null || title.isEmpty()) return null;
            return title;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 添加报告封面标题。
     * <p>
     * 样式：居中加粗，24pt，深蓝色
     * <p>格式："{问题描述}质量8D报告"，问题描述取 report_title 第一个逗号前的部分；
     * 无标题时使用默认标题。
     */
    private void addCoverTitle(XWPFDocument doc, String reportTitle) {
        XWPFParagraph p = doc.createParagraph();
        // Spacing values are in twentieths of a point, so 600 before and 400 after give 30pt and
        // 20pt.
        p.setAlignment(ParagraphAlignment.CENTER);
        p.setSpacingAfter(400);
        p.setSpacingBefore(600);  // 顶部留出大间距
        XWPFRun run = p.createRun();

        // 问题描述：只从 report_title 逗号前提取
        String summary = "";
        if (reportTitle != null && !reportTitle.isEmpty()) {
            int commaIdx = reportTitle.indexOf(',');
            if (commaIdx < 0) commaIdx = reportTitle.indexOf('\uFF0C');
            summary = (commaIdx > 0) ? reportTitle.substring(0, commaIdx) : reportTitle;
        }

        // 构造标题格式："{问题描述}质量8D报告"
        String mainTitle = summary.isEmpty()
                ? ResManager.loadKDString("8D 问题解决报告", "WordReportGenerator_167", "qmc-pqt-8dcore", new Object[0])
                : MessageFormat.format(ResManager.loadKDString("{0}质量8D报告", "WordReportGenerator_200", "qmc-pqt-8dcore", new Object[0]), summary);
        run.setText(mainTitle);
        run.setBold(true);
        run.setFontFamily(FONT);
        run.setFontSize(24);
        run.setColor(COLOR_TITLE); // 深蓝色

        // 副标题（英文）
        XWPFParagraph sub = doc.createParagraph();
        sub.setAlignment(ParagraphAlignment.CENTER);
        sub.setSpacingAfter(600);
        XWPFRun sr = sub.createRun();
        sr.setText("Eight Disciplines Problem Solving Report");
        sr.setFontFamily(FONT);
        sr.setFontSize(12);
        sr.setColor("666666");

        // 分隔空行
        doc.createParagraph();
    }

    /**
     * 添加封面信息表格（标题/编号/创建日期/客户名称/产品编号/不良数量/部门）。
     * <p>标题来自 D0 报告标题，其余数据从 D2 产品信息和不良信息中提取。</p>
     */
    private void addCoverInfoTable(XWPFDocument doc, List<String> stepJsonList, String reportTitle) {
        // 1. 提取表格内容
        String title = reportTitle != null ? reportTitle : "";
        // Both the date and the report number come from the time of generation, not from the
        // report data; the number is "8D_" followed by the eight-digit year-month-day.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date()); // 创建日期固定为今天
        String reportNo = "8D_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String department = "";
        String customer = "";
        String partNumber = "";
        String defectQty = "";

        // D2 is read only when the list has at least three entries; any exception while reading it
        // leaves the remaining fields empty.
        if (stepJsonList.size() > 2) {
            try {
                JSONObject d2 = JSONObject.parseObject(stepJsonList.get(2));
                if (d2 != null) {
                    JSONObject productInfo = d2.getJSONObject("product_info");
                    if (productInfo != null) {
                        if (productInfo.containsKey("product_code")) {
                            partNumber = productInfo.getString("product_code");
                        }
                        // batch_number is the fallback only when product_code is missing or empty.
                        if ((partNumber == null || partNumber.isEmpty()) && productInfo.containsKey("batch_number")) {
                            partNumber = productInfo.getString("batch_number");
                        }
                        // 部门：优先从 product_info 取
                        if (productInfo.containsKey("department")) {
                            department = productInfo.getString("department");
                        }
                        // 客户名称：兼容 customer 和 customer_name 两种字段名
                        if (productInfo.containsKey("customer")) {
                            customer = productInfo.getString("customer");
                        }
                        // When both customer keys exist, customer_name overrides customer because
                        // it is applied second.
                        if (productInfo.containsKey("customer_name")) {
                            customer = productInfo.getString("customer_name");
                        }
                    }
                    JSONObject defectInfo = d2.getJSONObject("defect_info");
                    if (defectInfo != null) {
                        if (defectInfo.containsKey("defect_quantity")) {
                            defectQty = defectInfo.getString("defect_quantity");
                        }
                        // 如果 product_info 没有部门，从 defect_info.location 兜底
                        if ((department == null || department.isEmpty()) && defectInfo.containsKey("location")) {
                            department = defectInfo.getString("location");
                        }
                    }
                }
            } catch (Exception e) {
                // 降级，使用空值
            }
        }

        String[][] rows = {
            { ResManager.loadKDString("标题\nTitle", "WordReportGenerator_319", "qmc-pqt-8dcore", new Object[0]), title },
            { ResManager.loadKDString("报告编号\nReport NO.", "WordReportGenerator_320", "qmc-pqt-8dcore", new Object[0]), reportNo },
            { ResManager.loadKDString("创建日期\nDate opened", "WordReportGenerator_321", "qmc-pqt-8dcore", new Object[0]), today },
            { ResManager.loadKDString("客户名称\nCustomer", "WordReportGenerator_322", "qmc-pqt-8dcore", new Object[0]), customer },
            { ResManager.loadKDString("产品编号\nPart Number", "WordReportGenerator_323", "qmc-pqt-8dcore", new Object[0]), partNumber },
            { ResManager.loadKDString("不良数量\nQuantity", "WordReportGenerator_324", "qmc-pqt-8dcore", new Object[0]), defectQty },
            { ResManager.loadKDString("部门/工序\nDept./Process", "WordReportGenerator_325", "qmc-pqt-8dcore", new Object[0]), department },
        };

        // One row per label-value pair with two columns; the label column gets a light fill and
        // bold text, and a null value is rendered as an empty cell.
        XWPFTable table = doc.createTable(rows.length, 2);
        table.setWidth("100%");
        for (int r = 0; r < rows.length; r++) {
            XWPFTableRow row = table.getRow(r);
            XWPFTableCell labelCell = row.getCell(0);
            labelCell.setColor(COLOR_LABEL_BG);
            setCellText(labelCell, rows[r][0], true, null);
            XWPFTableCell valCell = row.getCell(1);
            setCellText(valCell, rows[r][1] != null ? rows[r][1] : "", false, null);
        }
        doc.createParagraph(); // 表格后空行
    }

    // ========== 签名表格 ==========

    /**
     * 添加签名表格（编制/审核/批准）。
     */
    private void addSignatureTable(XWPFDocument doc) {
        // 两个空段落作为视觉分隔
        doc.createParagraph();
        doc.createParagraph();

        // 从 RequestContext 获取当前用户名
        String userName = "";
        // Any failure getting the user leaves the name empty, so the "prepared by" row then also
        // gets signing space.
        try { userName = RequestContext.get().getUserName(); } catch (Exception e) {}

        XWPFTable table = doc.createTable(3, 2);
        table.setWidth("100%");

        String[][] rows = {
            { ResManager.loadKDString("编制:\nPrepared by:", "WordReportGenerator_326", "qmc-pqt-8dcore", new Object[0]), userName },
            { ResManager.loadKDString("审核:\nReviewed by:", "WordReportGenerator_327", "qmc-pqt-8dcore", new Object[0]), "" },
            { ResManager.loadKDString("批准:\nApproved by:", "WordReportGenerator_328", "qmc-pqt-8dcore", new Object[0]), "" },
        };

        // The loop count must match both the table's three rows and the rows array.
        for (int r = 0; r < 3; r++) {
            XWPFTableRow row = table.getRow(r);
            XWPFTableCell labelCell = row.getCell(0);
            labelCell.setColor(COLOR_LABEL_BG);
            setCellText(labelCell, rows[r][0], true, null);
            XWPFTableCell valCell = row.getCell(1);
            setCellText(valCell, rows[r][1], false, null);
            // 空白签名栏增加段后间距，留出签名空间
            if (rows[r][1].isEmpty()) {
                XWPFParagraph p = valCell.getParagraphs().get(0);
                p.setSpacingAfter(400);
            }
        }
    }

    // ========== 附件渲染 ==========

    /**
     * 渲染一组附件：图片内联展示、文件类生成清单表格（有 URL 时为超链接）。
     * <p>图片按最大宽高缩放</p>
     */
    private void renderAttachments(XWPFDocument doc, List<AttachmentInfo> attachments) {
        // Attachments are split by isImage: images are placed inline, everything else goes into
        // the file list table after them.
        if (attachments == null || attachments.isEmpty()) return;

        List<AttachmentInfo> images = new ArrayList<>(attachments.size());
        List<AttachmentInfo> docs = new ArrayList<>(attachments.size());
        for (AttachmentInfo att : attachments) {
            if (att.isImage()) images.add(att);
            else docs.add(att);
        }

        // ===== 图片：相邻两张并排放入同一表格，单张或下载失败时单独占行 =====
        if (!images.isEmpty()) {
            final int MAX_SINGLE_IMG_WIDTH_Px = 300;  // 单图最大宽度
            final int MAX_PAIR_IMG_WIDTH_Px = 200;    // 双图每张最大宽度
            final int MAX_IMG_HEIGHT_Px = 200;

            // Images are taken two at a time. Example with three images where the second fails to
            // download: image 1 is rendered alone, idx jumps to 2, and image 3 is rendered alone
            // as the last one.
            int idx = 0;
            while (idx < images.size()) {
                // 尝试把当前与下一张图并排
                if (idx + 1 < images.size()) {
                    AttachmentInfo att1 = images.get(idx);
                    AttachmentInfo att2 = images.get(idx + 1);
                    byte[] data1 = safeDownloadImage(att1);
                    byte[] data2 = safeDownloadImage(att2);

                    // Only when both downloads succeed are the images placed side by side in a
                    // one-row, two-column table, each scaled to at most 200x200 px.
                    if (data1 != null && data2 != null) {
                        int[] size1 = calcScaledSize(data1, MAX_PAIR_IMG_WIDTH_Px, MAX_IMG_HEIGHT_Px);
                        int[] size2 = calcScaledSize(data2, MAX_PAIR_IMG_WIDTH_Px, MAX_IMG_HEIGHT_Px);

                        XWPFTable imgTable = doc.createTable(1, 2);
                        imgTable.setWidth("100%");
                        insertImageInCell(imgTable.getRow(0).getCell(0), data1, att1, size1[0], size1[1]);
                        insertImageInCell(imgTable.getRow(0).getCell(1), data2, att2, size2[0], size2[1]);

                        String cap1 = getAttachmentCaption(att1);
                        String cap2 = getAttachmentCaption(att2);
                        // A caption row is added only when at least one image has a caption; the
                        // other cell then gets an empty caption.
                        if (!cap1.isEmpty() || !cap2.isEmpty()) {
                            XWPFTableRow capRow = imgTable.createRow();
                            addCaptionToCell(capRow.getCell(0), cap1);
                            addCaptionToCell(capRow.getCell(1), cap2);
                        }
                        doc.createParagraph();
                        idx += 2;
                        continue;
                    }

                    // 有一张下载失败时单独渲染成功的那张
                    if (data1 != null) {
                        renderSingleImage(doc, att1, data1, MAX_SINGLE_IMG_WIDTH_Px, MAX_IMG_HEIGHT_Px);
                        idx++;
                        if (data2 != null) {
                            renderSingleImage(doc, att2, data2, MAX_SINGLE_IMG_WIDTH_Px, MAX_IMG_HEIGHT_Px);
                            idx++;
                        } else {
                            idx++;
                        }
                        continue;
                    }
                    // data1 失败但 data2 可能成功
                    idx++;
                    if (data2 != null) {
                        renderSingleImage(doc, att2, data2, MAX_SINGLE_IMG_WIDTH_Px, MAX_IMG_HEIGHT_Px);
                    }
                    idx++;
                    continue;
                }

                // 仅剩一张，单独渲染
                AttachmentInfo att = images.get(idx);
                // A failed download of the last odd image renders nothing, but idx still advances,
                // so the loop always ends.
                byte[] data = safeDownloadImage(att);
                if (data != null) {
                    renderSingleImage(doc, att, data, MAX_SINGLE_IMG_WIDTH_Px, MAX_IMG_HEIGHT_Px);
                }
                idx++;
            }
        }

        // 文件类：生成清单表格，有 URL 的文件名设为超链接
        if (!docs.isEmpty()) {
            addSubTitle(doc, ResManager.loadKDString("附件清单", "WordReportGenerator_201", "qmc-pqt-8dcore", new Object[0]));
            // One header row plus one row per file, with three columns: sequence number, file name
            // and caption.
            XWPFTable table = doc.createTable(docs.size() + 1, 3);
            table.setWidth("100%");

            // 表头
            XWPFTableRow headerRow = table.getRow(0);
            headerRow.getCell(0).setColor(COLOR_HEADER_BG);
            setCellText(headerRow.getCell(0), ResManager.loadKDString("序号", "WordReportGenerator_67", "qmc-pqt-8dcore", new Object[0]), true, COLOR_HEADER_TEXT);
            headerRow.getCell(1).setColor(COLOR_HEADER_BG);
            setCellText(headerRow.getCell(1), ResManager.loadKDString("文件名", "WordReportGenerator_202", "qmc-pqt-8dcore", new Object[0]), true, COLOR_HEADER_TEXT);
            headerRow.getCell(2).setColor(COLOR_HEADER_BG);
            setCellText(headerRow.getCell(2), ResManager.loadKDString("说明", "WordReportGenerator_203", "qmc-pqt-8dcore", new Object[0]), true, COLOR_HEADER_TEXT);

            for (int i = 0; i < docs.size(); i++) {
                AttachmentInfo att = docs.get(i);
                XWPFTableRow row = table.getRow(i + 1);
                setCellText(row.getCell(0), String.valueOf(i + 1), false, null);
                String fileName = att.getName() != null ? att.getName() : "";
                String fileUrl = att.getUrl();
                // The file name becomes a hyperlink only when a non-empty URL is present;
                // otherwise it is plain text.
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    setCellHyperlink(row.getCell(1), fileName, fileUrl);
                } else {
                    setCellText(row.getCell(1), fileName, false, null);
                }
                setCellText(row.getCell(2), getAttachmentCaption(att), false, null);

                // Odd indexes shade rows 2, 4, 6 and so on, giving alternating row colors under
                // the header.
                if (i % 2 != 0) {
                    row.getCell(0).setColor(COLOR_ROW_ALT);
                    row.getCell(1).setColor(COLOR_ROW_ALT);
                    row.getCell(2).setColor(COLOR_ROW_ALT);
                }
            }

            doc.createParagraph();
        }
    }

    /*
     * Builds Word report content with Apache POI from JSON step data: JSON becomes subtitles,
     * two-column key/value tables, array renderings and embedded images, and attachments are placed
     * after the field they belong to. renderStepContentWithAttachments drives the content. It walks a
     * JSONObject either in key order or in a merged order (nested objects, then one table of scalars,
     * then arrays), recursing into nested objects. After a field it calls renderMatchedAttachments,
     * which takes matching attachment lists out of the shared subLocMap so each list is rendered at
     * most once. Images are fetched from the attachment file service, sized by calcScaledSize and
     * inserted inline or into cells; failures in these helpers are logged and skipped instead of
     * aborting the report.
     */

    /**
     * 安全下载图片，失败或无数据时返回 null
     */
    private byte[] safeDownloadImage(AttachmentInfo att) {
        // Collapses every failure mode (no url, download error, zero-length data) into null, so
        // callers only need a null check before inserting a picture.
        try {
            String url = att.getUrl();
            if (url == null || url.isEmpty()) return null;
            byte[] data = downloadImage(url);
            return (data != null && data.length > 0) ? data : null;
        } catch (Exception e) {
            logger.warn("下载图片失败: {}, {}", att.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * 根据实际图片计算缩放尺寸（保持宽高比）
     */
    private int[] calcScaledSize(byte[] imageData, int maxW, int maxH) {
        // Returns {width, height} within maxW × maxH while keeping the aspect ratio. Example with
        // an 800×600 image and limits 400×300: origW = 601 and origH = 451 after dividing by 1.33.
        // w = min(601, 400) = 400, and h = 451/601 × 400 = 300.17, truncated to 300. That is not
        // above 300, so the result is {400, 300}.
        try {
            BufferedImage img = ImageIO.read(
                    new ByteArrayInputStream(imageData));
            if (img != null) {
                int origW = (int) (img.getWidth() / 1.33);
                int origH = (int) (img.getHeight() / 1.33);
                int w = Math.min(origW, maxW);
                int h = (int) ((double) origH / origW * w);
                // Width-first fitting can still overflow the height for tall images, so the height
                // is clamped and the width recomputed from the same ratio.
                if (h > maxH) {
                    h = maxH;
                    w = (int) ((double) origW / origH * h);
                }
                // Floors of 30 and 20 keep very small images visible. Because they apply after
                // clamping, they can exceed maxW or maxH when those limits are below the floors.
                return new int[]{Math.max(w, 30), Math.max(h, 20)};
            }
        } catch (Exception e) {
            logger.warn("读取图片尺寸失败，使用默认尺寸");
        }
        // Fallback used when ImageIO cannot decode the bytes (read returns null) or throws:
        // 200×150, reduced to the limits if these are smaller.
        return new int[]{Math.min(200, maxW), Math.min(150, maxH)};
    }

    /**
     * 在表格单元格中插入图片
     */
    private void insertImageInCell(XWPFTableCell cell, byte[] imageData, AttachmentInfo att, int w, int h) {
        try {
            // Writes into the cell's first existing paragraph, so the cell must already contain
            // one; an exception here is only logged and leaves the cell empty.
            XWPFParagraph p = cell.getParagraphs().get(0);
            p.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun run = p.createRun();
            // w and h go through Units.toEMU, so the sizes from calcScaledSize are treated as
            // points, not pixels.
            run.addPicture(new ByteArrayInputStream(imageData),
                    getPictureType(att.getType()), att.getName(),
                    Units.toEMU(w), Units.toEMU(h));
            cell.getCTTc().addNewTcPr().addNewTcBorders();
        } catch (Exception e) {
            logger.warn("单元格插入图片失败: {}", att.getName());
        }
    }

    /**
     * 在表格单元格中添加图片标题
     */
    private void addCaptionToCell(XWPFTableCell cell, String caption) {
        // The cell is centered and given a borders element even when the caption is null or empty,
        // so every caption cell gets the same formatting.
        XWPFParagraph p = cell.getParagraphs().get(0);
        p.setAlignment(ParagraphAlignment.CENTER);
        if (caption != null && !caption.isEmpty()) {
            XWPFRun run = p.createRun();
            run.setText(caption);
            run.setFontFamily(FONT);
            run.setFontSize(8);
            run.setColor("666666");
            run.setItalic(true);
        }
        cell.getCTTc().addNewTcPr().addNewTcBorders();
    }

    /**
     * 单张图片居中插入文档
     */
    private void renderSingleImage(XWPFDocument doc, AttachmentInfo att, byte[] imageData, int maxW, int maxH) {
        // The picture and its caption share one try block, so if the picture cannot be added, the
        // caption paragraph is not written either.
        try {
            int[] size = calcScaledSize(imageData, maxW, maxH);

            XWPFParagraph imgPara = doc.createParagraph();
            imgPara.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun imgRun = imgPara.createRun();
            imgRun.addPicture(new ByteArrayInputStream(imageData),
                    getPictureType(att.getType()), att.getName(),
                    Units.toEMU(size[0]),
                    Units.toEMU(size[1]));

            String caption = getAttachmentCaption(att);
            // getAttachmentCaption never returns null, so an empty string is the only case that
            // suppresses the caption paragraph.
            if (!caption.isEmpty()) {
                XWPFParagraph capPara = doc.createParagraph();
                capPara.setAlignment(ParagraphAlignment.CENTER);
                XWPFRun capRun = capPara.createRun();
                capRun.setText(caption);
                capRun.setFontFamily(FONT);
                capRun.setFontSize(8);
                capRun.setColor("666666");
                capRun.setItalic(true);
            }
        } catch (Exception e) {
            logger.warn("嵌入图片附件失败: {}, {}", att.getName(), e.getMessage());
        }
    }

    /**
     * 获取附件说明文字
     */
    private String getAttachmentCaption(AttachmentInfo att) {
        // A caption from the report config takes priority over the attachment name. With neither
        // present the result is "", which callers treat as no caption.
        if (att.getReportConfig() != null && att.getReportConfig().getCaption() != null) {
            return att.getReportConfig().getCaption();
        }
        return att.getName() != null ? att.getName() : "";
    }

    /**
     * 创建可点击的超链接单元格
     */
    private void setCellHyperlink(XWPFTableCell cell, String text, String url) {
        // Any failure falls back to plain text through setCellText, so the cell still shows the
        // text without a link.
        try {
            XWPFParagraph p = cell.getParagraphs().get(0);
            p.setAlignment(ParagraphAlignment.LEFT);

            // 清除已有 run
            for (int i = p.getRuns().size() - 1; i >= 0; i--) {
                p.removeRun(i);
            }

            // 添加外部超链接关系
            String rId = cell.getPart().getPackagePart().addExternalRelationship(
                    url, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink"
            ).getId();

            // 创建超链接元素
            CTHyperlink hyperlink =
                    p.getCTP().addNewHyperlink();
            hyperlink.setId(rId);

            // The run is built directly in the hyperlink XML with blue color, single underline and
            // the report font, since a plain XWPFRun would not sit inside the hyperlink element.
            CTR ctr = hyperlink.addNewR();
            CTRPr rpr = ctr.addNewRPr();
            rpr.addNewColor().setVal("0563C1");
            rpr.addNewU().setVal(STUnderline.SINGLE);
            CTFonts fonts = rpr.addNewRFonts();
            fonts.setAscii(FONT);
            fonts.setEastAsia(FONT);
            fonts.setHAnsi(FONT);
            // Run size is counted in half-points.
            rpr.addNewSz().setVal(BigInteger.valueOf(18)); // 9pt

            ctr.addNewT().setStringValue(text);
        } catch (Exception e) {
            // 降级：直接写文本
            setCellText(cell, text, false, null);
        }
    }

    /**
     * 从附件文件服务下载图片文件
     */
    private byte[] downloadImage(String url) {
        try {
            // 提取 path 部分
            String filePath = url;
            // Only the value of the first "path=" parameter is used. For example, a url ending in
            // "?path=abc/img.png&v=2" yields "abc/img.png". A url without "path=" is passed whole
            // as the file path.
            if (url.contains("path=")) {
                filePath = url.substring(url.indexOf("path=") + 5);
                if (filePath.contains("&")) {
                    filePath = filePath.substring(0, filePath.indexOf("&"));
                }
            }

            FileService fs = FileServiceFactory.getAttachmentFileService();
            // Try-with-resources closes the service stream and the buffer even when reading fails
            // midway.
            try (InputStream is = fs.getInputStream(filePath);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int len;
                // The file is copied in 4096-byte chunks until read returns -1, so the whole file
                // ends up in memory.
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                return bos.toByteArray();
            }
        } catch (Exception e) {
            logger.warn("下载图片失败: {}, {}", url, e.getMessage());
            // Returning null instead of throwing lets safeDownloadImage and other callers carry on
            // with the rest of the report.
            return null;
        }
    }

    private int getPictureType(String ext) {
        // Matching ignores case ("JPG" and "jpeg" both map to JPEG). Null or any unlisted
        // extension falls back to PNG.
        if (ext == null) return XWPFDocument.PICTURE_TYPE_PNG;
        switch (ext.toLowerCase()) {
            case "jpg": case "jpeg": return XWPFDocument.PICTURE_TYPE_JPEG;
            case "gif": return XWPFDocument.PICTURE_TYPE_GIF;
            case "bmp": return XWPFDocument.PICTURE_TYPE_BMP;
            default: return XWPFDocument.PICTURE_TYPE_PNG;
        }
    }

    // ========== 通用内容渲染（批量合并Table） ==========

    private void renderStepContent(XWPFDocument doc, JSONObject json) {
        // Merged mode without attachments: nested objects first, then one scalar table, then
        // arrays.
        renderStepContentWithAttachments(doc, json, null, false);
    }

    /**
     * 渲染步骤内容，并渲染与字段匹配的附件
     * @param preserveOrder true 时严格按 JSON key 顺序逐个渲染
     *                     false 时先渲染嵌套对象，再将标量合并为 KV 表，最后渲染数组
     */
    private void renderStepContentWithAttachments(XWPFDocument doc, JSONObject json,
                                                   Map<String, List<AttachmentInfo>> subLocMap,
                                                   boolean preserveOrder) {
        // In ordered mode each key is handled in its own try block, so a failing field only logs a
        // warning and the remaining keys still render.
        if (preserveOrder) {
            // ===== 严格按 JSON key 顺序渲染 =====
            for (String key : json.keySet()) {
                Object val = json.get(key);
                // Null values, and the continue statements below, skip renderMatchedAttachments
                // for that key, so attachments for a skipped field stay in subLocMap for later
                // fields.
                if (val == null) continue;

                try {
                    if (val instanceof JSONObject) {
                        JSONObject obj = (JSONObject) val;
                        if (obj.isEmpty()) continue;
                        // Objects whose values are all null, empty or the text "null" are skipped
                        // entirely, title included.
                        if (!hasAnyData(obj)) continue;

                        // fishbone and fta/fault_tree get dedicated renderers instead of the
                        // generic table or recursion path.
                        if ("fishbone".equals(key)) {
                            addSubTitle(doc, formatLabel(key));
                            renderFishbone(doc, obj);
                            renderFishboneCauseTable(doc, obj);
                        } else if ("fta".equals(key) || "fault_tree".equals(key)) {
                            addSubTitle(doc, formatLabel(key));
                            renderFtaWord(doc, obj);
                        } else {
                            // 检查所有值是否都是标量（非数组/对象）
                            boolean allSimple = true;
                            // An object qualifies for a flat KV table only if no direct child is
                            // an array or object; nesting deeper than one level is never inspected
                            // here.
                            for (String k : obj.keySet()) {
                                Object v = obj.get(k);
                                if (v instanceof JSONArray || v instanceof JSONObject) {
                                    allSimple = false;
                                    break;
                                }
                            }
                            // 摘要类 key（根因摘要除外）不输出独立标题
                            boolean isSummary = (key.endsWith("_summary") || key.endsWith("Summary"))
                                    && !"root_cause_summary".equals(key) && !"rootCauseSummary".equals(key);
                            // Keys ending in "_summary" or "Summary" get no subtitle, except the
                            // two root-cause summary spellings, which keep theirs.
                            if (!isSummary) {
                                addSubTitle(doc, formatLabel(key));
                            }
                            if (allSimple) {
                                // 全部为标量：渲染为 KV 表
                                addKvTable(doc, obj);
                            } else {
                                // validation_data：每个子对象渲染为子标题+独立表格
                                if ("validation_data".equals(key)) {
                                    // For validation_data, each non-empty child object gets its
                                    // raw key as a subtitle (not formatLabel) and its own
                                    // two-column table. Non-object children are ignored. One
                                    // spacer paragraph follows all of the tables.
                                    for (String subKey : obj.keySet()) {
                                        Object subVal = obj.get(subKey);
                                        if (subVal instanceof JSONObject) {
                                            JSONObject subObj = (JSONObject) subVal;
                                            if (subObj.isEmpty()) continue;
                                            addSubTitle(doc, subKey);
                                            String[] subKeys = subObj.keySet().toArray(new String[0]);
                                            XWPFTable t = doc.createTable(subKeys.length, 2);
                                            t.setWidth("100%");
                                            for (int si = 0; si < subKeys.length; si++) {
                                                XWPFTableRow r = t.getRow(si);
                                                r.getCell(0).setColor(COLOR_LABEL_BG);
                                                setCellText(r.getCell(0), formatLabel(subKeys[si]), true, null);
                                                setCellPadding(r.getCell(0));
                                                String sv = subObj.getString(subKeys[si]);
                                                // Value cells on odd rows get a light fill, giving
                                                // alternating row shading; label cells are always
                                                // shaded.
                                                if (si % 2 != 0) r.getCell(1).setColor(COLOR_ROW_ALT);
                                                setCellText(r.getCell(1), sv != null ? sv : "", false, null);
                                                setCellPadding(r.getCell(1));
                                            }
                                        }
                                    }
                                    doc.createParagraph();
                                } else {
                                    // 含复杂子结构（数组/对象子值）：递归合并渲染
                                    renderStepContentWithAttachments(doc, obj, subLocMap, false);
                                }
                            }
                        }

                    } else if (val instanceof JSONArray) {
                        JSONArray arr = (JSONArray) val;
                        if (arr.isEmpty()) continue;
                        // Arrays whose items are all null, empty, "null" or data-less objects are
                        // skipped before any title is written.
                        if (isArrayAllEmpty(arr)) continue;
                        // 记录类数组不输出标题
                        boolean skipTitle = "production_records".equals(key)
                                || "risk_distribution_records".equals(key)
                                || "maintenance_records".equals(key)
                                || "maintenanceRecords".equals(key);
                        if (!skipTitle) addSubTitle(doc, formatLabel(key));

                        if ("steps".equals(key)) {
                            // High-risk step names are looked up in the parent json that contains
                            // "steps", not in the steps array itself.
                            Set<String> riskNames = extractHighRiskStepNamesWord(json);
                            renderStepsAsFlow(doc, arr, riskNames);
                        } else {
                            renderArray(doc, arr, key);
                        }

                    } else {
                        // 标量值：渲染为单行 KV 表
                        String strVal = String.valueOf(val);
                        // Scalars become String.valueOf text, and the literal "null" is treated
                        // like an empty value and skipped.
                        if (strVal.isEmpty() || "null".equals(strVal)) continue;
                        // 摘要类字段先输出对应子标题
                        if ("production_summary".equals(key)) {
                            addSubTitle(doc, ResManager.loadKDString("生产记录", "WordReportGenerator_260", "qmc-pqt-8dcore", new Object[0]));
                        } else if ("maintenance_summary".equals(key)) {
                            addSubTitle(doc, ResManager.loadKDString("维修记录", "WordReportGenerator_261", "qmc-pqt-8dcore", new Object[0]));
                        } else if ("risk_distribution_summary".equals(key)) {
                            addSubTitle(doc, ResManager.loadKDString("风险产品分布", "WordReportGenerator_175", "qmc-pqt-8dcore", new Object[0]));
                        }
                        XWPFTable table = doc.createTable(1, 2);
                        setTableAutoWidth(table, 2);
                        XWPFTableRow row = table.getRow(0);
                        setCellStyled(row, 0, formatLabel(key), true, COLOR_LABEL_BG);
                        setCellStyled(row, 1, translateValue(strVal), false, null);
                        doc.createParagraph();
                    }

                    // 渲染与该字段匹配的附件
                    renderMatchedAttachments(doc, key, subLocMap);

                } catch (Exception e) {
                    logger.warn("渲染字段{}失败: {}", key, e.getMessage());
                }
            }
            // Return here so the merged-mode phases below never run a second pass over the same
            // json.
            return; // preserveOrder=true 直接返回
        }

        // ===== 合并渲染（preserveOrder=false） =====
        // 阶段1: 分类：合并kv标量 vs 分别渲染数组和嵌套对象
        int keyCount = json.keySet().size();
        List<String[]> kvPairs = new ArrayList<>(keyCount);
        List<Map.Entry<String, JSONArray>> arrays = new ArrayList<>(keyCount);
        List<Map.Entry<String, JSONObject>> objects = new ArrayList<>(keyCount);

        for (String key : json.keySet()) {
            Object val = json.get(key);
            if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                // Here arrays are only filtered for emptiness; the all-empty check waits until
                // phase 4.
                if (!arr.isEmpty()) arrays.add(new AbstractMap.SimpleEntry<>(key, arr));
            } else if (val instanceof JSONObject) {
                JSONObject obj = (JSONObject) val;
                if (!obj.isEmpty() && hasAnyData(obj))
                    objects.add(new AbstractMap.SimpleEntry<>(key, obj));
            } else if (val != null) {
                String strVal = String.valueOf(val);
                if (!strVal.isEmpty() && !"null".equals(strVal))
                    kvPairs.add(new String[]{key, strVal});
            }
        }

        // 阶段2: 渲染嵌套对象（子标题+递归渲染）
        for (Map.Entry<String, JSONObject> entry : objects) {
            try {
                if ("fishbone".equals(entry.getKey())) {
                    addSubTitle(doc, formatLabel(entry.getKey()));
                    renderFishbone(doc, entry.getValue());
                    renderFishboneCauseTable(doc, entry.getValue());
                    renderMatchedAttachments(doc, entry.getKey(), subLocMap);
                } else {
                    JSONObject obj = entry.getValue();
                    boolean allSimple = true;
                    for (String k : obj.keySet()) {
                        Object v = obj.get(k);
                        if (v instanceof JSONArray || v instanceof JSONObject) {
                            allSimple = false;
                            break;
                        }
                    }
                    if (allSimple) {
                        addSubTitle(doc, formatLabel(entry.getKey()));
                        addKvTable(doc, obj);
                    } else {
                        addSubTitle(doc, formatLabel(entry.getKey()));
                        renderStepContentWithAttachments(doc, obj, subLocMap, false);
                    }
                    renderMatchedAttachments(doc, entry.getKey(), subLocMap);
                }
            } catch (Exception e) {
                logger.warn("渲染字段{}失败: {}", entry.getKey(), e.getMessage());
                // On failure the object is written as raw JSON text, so its data still appears in
                // the document.
                addParagraph(doc, entry.getValue().toJSONString());
            }
        }

        // 阶段3: 标量字段
        if (!kvPairs.isEmpty()) {
            // All scalars of this level share one table. Example: three pairs give rows 0 and 2
            // unshaded and row 1 with the F5F8FC fill.
            XWPFTable table = doc.createTable(kvPairs.size(), 2);
            setTableAutoWidth(table, 2);
            for (int i = 0; i < kvPairs.size(); i++) {
                XWPFTableRow row = table.getRow(i);
                setCellStyled(row, 0, formatLabel(kvPairs.get(i)[0]), true, COLOR_LABEL_BG);
                setCellStyled(row, 1, translateValue(kvPairs.get(i)[1]), false,
                        (i % 2 == 0) ? null : COLOR_ROW_ALT);
            }
            doc.createParagraph();
        }

        // 阶段4: 渲染数组
        for (Map.Entry<String, JSONArray> entry : arrays) {
            try {
                JSONArray arr = entry.getValue();
                if (isArrayAllEmpty(arr)) continue;
                addSubTitle(doc, formatLabel(entry.getKey()));
                if ("steps".equals(entry.getKey())) {
                    renderStepsAsFlow(doc, arr);
                } else {
                    renderArray(doc, arr, entry.getKey());
                }
                renderMatchedAttachments(doc, entry.getKey(), subLocMap);
            } catch (Exception e) {
                logger.warn("渲染数组{}失败: {}", entry.getKey(), e.getMessage());
            }
        }
    }

    /**
     * 将 subLocation 与字段匹配的附件渲染到文档中，已渲染的附件从映射中移除
     */
    private void renderMatchedAttachments(XWPFDocument doc, String fieldKey,
                                           Map<String, List<AttachmentInfo>> subLocMap) {
        // subLocMap must be mutable because matched entries are removed through the iterator.
        if (subLocMap == null || subLocMap.isEmpty() || fieldKey == null) return;

        String fieldKeyLower = fieldKey.toLowerCase();
        // The formatted label is matched as well, so a sub-location written like the display label
        // can still find its field.
        String fieldLabel = formatLabel(fieldKey).toLowerCase();
        List<AttachmentInfo> matched = new ArrayList<>();
        Iterator<Map.Entry<String, List<AttachmentInfo>>> it = subLocMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<AttachmentInfo>> entry = it.next();
            String subLoc = entry.getKey();
            if (subLoc == null) continue;

            boolean isMatch = false;
            // 1) 映射表匹配（精确，大写）
            Set<String> mappedFields = SUB_LOCATION_FIELD_MAP.get(subLoc.toUpperCase());
            if (mappedFields != null && (mappedFields.contains(fieldKey) || mappedFields.contains(fieldKeyLower))) {
                isMatch = true;
            }
            // 2) 兜底模糊匹配：子位置与字段名或标签互相包含
            if (!isMatch) {
                String subLocLower = subLoc.toLowerCase();
                if (subLocLower.contains(fieldKeyLower) || subLocLower.contains(fieldLabel) ||
                    fieldKeyLower.contains(subLocLower) || fieldLabel.contains(subLocLower)) {
                    isMatch = true;
                }
            }

            if (isMatch) {
                matched.addAll(entry.getValue());
                // Removal means the first field that matches claims the list. Because the same map
                // is passed through recursion, later fields and deeper levels never render it
                // again.
                it.remove(); // 从 subLocMap 中移除，防止重复渲染
            }
        }

        if (!matched.isEmpty()) {
            // Lists from several matching sub-locations are merged and rendered together in one
            // call.
            renderAttachments(doc, matched);
        }
    }

    /** 判断对象是否含有非空值 */
    private boolean hasAnyData(JSONObject obj) {
        // Recursive check: any non-empty array counts as data even if its items are empty, a
        // nested object counts only if it has data itself, and scalars count unless they print as
        // "" or "null".
        for (String k : obj.keySet()) {
            Object v = obj.get(k);
            if (v == null) continue;
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty()) return true;
            if (v instanceof JSONObject && !((JSONObject) v).isEmpty() && hasAnyData((JSONObject) v)) return true;
            if (v instanceof JSONArray || v instanceof JSONObject) continue;
            String s = String.valueOf(v);
            if (!s.isEmpty() && !"null".equals(s)) return true;
        }
        return false;
    }

    private boolean isArrayAllEmpty(JSONArray arr) {
        // Returns true for an empty array. A nested array item always counts as data, because its
        // text form (at least "[]") is never empty or "null".
        for (Object item : arr) {
            if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject) item;
                if (!obj.isEmpty() && hasAnyData(obj)) return false;
            } else if (item != null) {
                String s = String.valueOf(item);
                if (!s.isEmpty() && !"null".equals(s)) return false;
            }
        }
        return true;
    }

    private void addKvTable(XWPFDocument doc, JSONObject obj) {
        // One row per key, including keys whose value is null (shown as a blank cell). Unlike the
        // merged scalar table, nothing is filtered out here.
        String[] keys = obj.keySet().toArray(new String[0]);
        XWPFTable table = doc.createTable(keys.length, 2);
        table.setWidth("100%");
        for (int i = 0; i < keys.length; i++) {
            XWPFTableRow row = table.getRow(i);
            XWPFTableCell labelCell = row.getCell(0);
            labelCell.setColor(COLOR_LABEL_BG);
            setCellText(labelCell, formatLabel(keys[i]), true, null);
            setCellPadding(labelCell);
            labelCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);

            XWPFTableCell valCell = row.getCell(1);
            String val = obj.getString(keys[i]);
            if (i % 2 != 0) valCell.setColor(COLOR_ROW_ALT);
            setCellText(valCell, val != null ? val : "", false, null);
            setCellPadding(valCell);
            valCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        }
        // The trailing empty paragraph keeps the next table or subtitle from joining this table.
        doc.createParagraph();
    }

    /**
     * 步骤流程渲染（不标注高风险步骤）
     */
    private void renderStepsAsFlow(XWPFDocument doc, JSONArray arr) {
        // Passes null as the high-risk name set, so no step is marked as high risk.
        renderStepsAsFlow(doc, arr, null);
    }

    /*
     * Turns JSON data into Word content through Apache POI. It has three jobs: it draws a list of
     * steps as borderless flow tables joined by arrows, it draws a JSON array either as a styled table
     * (with column order and percentage widths worked out by rules) or as numbered paragraphs, and it
     * fills an existing template. For the template, fillTemplate finds each step heading with
     * detectStepIndex, fillStepInTemplate finds the table that follows that heading, and
     * fillTableGeneric writes that step's JSON into it. Cell text, labels, value translation, padding
     * and plain paragraphs are handed to helper methods such as setCellText, formatLabel,
     * extractCellText and translateValue.
     */

    /**
     * 以流程图形式渲染步骤
     * 使用无边框表格，步骤之间以→箭头连接
     */
    private void renderStepsAsFlow(XWPFDocument doc, JSONArray arr, java.util.Set<String> riskStepNames) {
        // 步骤文字（每行5个步骤，折行）
        java.util.List<String> stepTexts = new java.util.ArrayList<>(arr.size());
        // Builds one label per step, as "<seq>.<name>". Example: a third object with no sequence
        // field and processName "Inspect" becomes "30.Inspect".
        for (int idx = 0; idx < arr.size(); idx++) {
            Object item = arr.get(idx);
            String text;
            String seq = null;
            // Several spellings of the sequence field are tried in turn; the first non-null one is
            // used.
            if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject) item;
                // 1. 取序号（兼容多种大小写/分隔）
                seq = obj.getString("sequence");
                if (seq == null) seq = obj.getString("processNumber");
                if (seq == null) seq = obj.getString("process_number");
                if (seq == null) seq = obj.getString("seq");
                if (seq == null) seq = obj.getString("processSeq");
                if (seq == null) seq = obj.getString("process_seq");
                if (seq == null) seq = obj.getString("step_seq");
                // Clearing a "0" here lets the next line replace it with the position-based
                // number, just as if the field were missing.
                if ("0".equals(seq)) seq = null;  // 序号为0视为未设置
                // 序号为空时用步骤顺序自动编号（第一步=10，第二步=20...）
                if (seq == null) { seq = String.valueOf((idx + 1) * 10); }
                // 2. 取名称（兼容多种字段名）
                String name = obj.getString("processName");
                if (name == null) name = obj.getString("name");
                if (name == null) name = obj.getString("title");
                if (name == null) name = obj.getString("step");
                // If no name field is present, the whole object's JSON becomes the step text, so a
                // step is never left blank.
                if (name == null) name = obj.toJSONString();
                text = name;
            } else {
                // Non-object items, such as plain strings or numbers, are shown through
                // String.valueOf and always get position-based numbers.
                text = String.valueOf(item);
                seq = String.valueOf((idx + 1) * 10);  // 字符串类型也自动编号
            }
            text = seq + "." + text;  // 带序号前缀
            stepTexts.add(text);
        }

        // Steps are split into rows of at most five, one table per row. Example: 7 steps give a
        // first table of 5 steps and 9 cells, then a second table of 2 steps and 3 cells.
        int perRow = 5;
        for (int idx = 0; idx < stepTexts.size(); idx += perRow) {
            int count = Math.min(perRow, stepTexts.size() - idx);
            // Step cells and arrow cells alternate, so there is no arrow after the last step in a
            // row.
            int cols = count * 2 - 1;  // 步骤 + 箭头交替
            XWPFTable table = doc.createTable(1, cols);
            setTableAutoWidth(table, cols);

            // 去掉表格所有边框（流程图风格）
            try {
                // Hiding the borders is best effort: any failure is swallowed, and the table is
                // then still drawn with its default borders.
                CTTblPr tblPr = table.getCTTbl().getTblPr();
                if (tblPr == null) tblPr = table.getCTTbl().addNewTblPr();
                if (tblPr.isSetTblBorders()) tblPr.unsetTblBorders();
                CTTblBorders borders = tblPr.addNewTblBorders();
                borders.addNewTop().setVal(STBorder.NONE);
                borders.addNewBottom().setVal(STBorder.NONE);
                borders.addNewLeft().setVal(STBorder.NONE);
                borders.addNewRight().setVal(STBorder.NONE);
                borders.addNewInsideH().setVal(STBorder.NONE);
                borders.addNewInsideV().setVal(STBorder.NONE);
            } catch (Exception ignored) {}

            XWPFTableRow row = table.getRow(0);
            // Even cells hold steps and odd cells hold arrows; the step index is idx + c/2. For
            // example, cell 4 of the second table shows step idx+2, which is the 8th step.
            for (int c = 0; c < cols; c++) {
                XWPFTableCell cell = row.getCell(c);
                if (c % 2 == 0) {
                    // 步骤格
                    String stepText = stepTexts.get(idx + c / 2);
                    // 判断是否为风险步骤
                    boolean isRisk = false;
                    // A step counts as a risk step when its full text, including the sequence
                    // prefix, contains any of the given names. A null or empty set highlights
                    // nothing.
                    if (riskStepNames != null && !riskStepNames.isEmpty()) {
                        for (String rn : riskStepNames) {
                            if (stepText.contains(rn)) { isRisk = true; break; }
                        }
                    }
                    if (isRisk) {
                        cell.setColor("FFEBEE");  // 淡红色底
                        setCellText(cell, stepText, true, "DC3545");
                    } else {
                        cell.setColor("EAF1F8");
                        setCellText(cell, stepText, false, "1F4E79");
                    }
                } else {
                    // 箭头格
                    XWPFParagraph p = cell.getParagraphs().get(0);
                    p.setAlignment(ParagraphAlignment.CENTER);
                    XWPFRun r = p.createRun();
                    r.setText("→");
                    r.setFontSize(12);
                    r.setColor(COLOR_ACCENT);
                }
            }
        }
        // Adds an empty paragraph after the last table, so that following content does not touch
        // the flow.
        doc.createParagraph();  // 段后间距
    }

    /** 渲染数组 */
    private void renderArray(XWPFDocument doc, JSONArray array, String fieldKey) {
        // An empty array adds nothing at all, not even the closing empty paragraph.
        if (array.isEmpty()) return;
        // The type of the first element alone decides between a table and a numbered list, and
        // that choice applies to the whole array.
        Object first = array.get(0);

        if (first instanceof JSONObject) {
            // ── 收集所有列（保持插入顺序）──
            java.util.LinkedHashSet<String> allKeys = new java.util.LinkedHashSet<>(16);
            // Columns are the union of the keys of every row, in first-seen order, so a key that
            // appears only in a later row still gets a column.
            for (int i = 0; i < array.size(); i++) {
                allKeys.addAll(array.getJSONObject(i).keySet());
            }

            // 列排序：优先使用已知表格的列顺序，否则按启发式排序
            java.util.List<String> sortedCols;
            // A null fieldKey skips the lookup and goes straight to the rule-based ordering.
            String[] predefinedOrder = fieldKey != null ? ARRAY_COLUMN_ORDER.get(fieldKey) : null;
            if (predefinedOrder != null) {
                sortedCols = new java.util.ArrayList<>(allKeys.size());
                java.util.Set<String> placed = new java.util.HashSet<>();
                // 先放预定义顺序的列
                for (String col : predefinedOrder) {
                    // Preset columns are added only if they appear in the data; the placed set
                    // drops a column that the preset lists more than once.
                    if (allKeys.contains(col) && placed.add(col)) {
                        sortedCols.add(col);
                    }
                }
                // 再放未出现在预定义顺序中的列
                for (String k : allKeys) {
                    if (!placed.contains(k)) sortedCols.add(k);
                }
            } else {
                // 启发式排序：ID列优先 → 有数据的列优先 → 空列末尾
                java.util.List<String> idCols = new java.util.ArrayList<>(4);
                java.util.List<String> otherCols = new java.util.ArrayList<>(allKeys.size());
                for (String k : allKeys) {
                    // ID columns are matched case-insensitively and keep the order in which they
                    // were first seen.
                    if (ID_KEYS.contains(k.toLowerCase())) idCols.add(k);
                    else otherCols.add(k);
                }
                // 非空列排在空列前面
                otherCols.sort((a, b) -> {
                    boolean aHas = false, bHas = false;
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject row = array.getJSONObject(i);
                        String va = row.getString(a), vb = row.getString(b);
                        if (va != null && !va.isEmpty() && !"null".equals(va)) aHas = true;
                        if (vb != null && !vb.isEmpty() && !"null".equals(vb)) bHas = true;
                    }
                    if (aHas == bHas) return 0;
                    return aHas ? -1 : 1;
                });
                sortedCols = new java.util.ArrayList<>(allKeys.size());
                sortedCols.addAll(idCols);
                sortedCols.addAll(otherCols);
            }
            String[] columns = sortedCols.toArray(new String[0]);

            // 如果没有真实的序号列（no/index/id/number），自动添加行号列
            boolean hasIdCol = false;
            // A real ID column counts only if some row gives it a non-empty value. Example: if the
            // rows have only "name" and "value", no ID column is found, and the columns become
            // _row_no, name, value.
            for (String col : columns) {
                if (ID_KEYS.contains(col.toLowerCase()) && !"_row_no".equals(col)) {
                    for (int i = 0; i < array.size(); i++) {
                        String v = array.getJSONObject(i).getString(col);
                        if (v != null && !v.isEmpty() && !"null".equals(v)) {
                            hasIdCol = true; break;
                        }
                    }
                    if (hasIdCol) break;
                }
            }
            if (!hasIdCol) {
                String[] newCols = new String[columns.length + 1];
                newCols[0] = "_row_no";
                System.arraycopy(columns, 0, newCols, 1, columns.length);
                columns = newCols;
            }

            // 预计算每列最大字符数
            int[] maxLens = new int[columns.length];
            // Measures the widest text in each column in characters, header label included. These
            // figures are used only to share out the spare width further down.
            for (int c = 0; c < columns.length; c++) {
                int headerLen = formatLabel(columns[c]).length();
                maxLens[c] = headerLen;
                for (int i = 0; i < array.size(); i++) {
                    String v = extractCellText(array.getJSONObject(i), columns[c]);
                    maxLens[c] = Math.max(maxLens[c], v.length());
                }
                // 截断上限：ID列按表头宽度，其余列覆盖表头+内容，最多80
                String _colKey = columns[c].toLowerCase();
                // ID columns other than why_level ignore their content and take max(header length,
                // 2), so long codes do not draw extra width. All other columns are capped at 80
                // characters, so one long cell cannot take over the table.
                if (ID_KEYS.contains(_colKey) && !"why_level".equals(_colKey)) {
                    maxLens[c] = Math.max(headerLen, 2);  // ID列紧凑
                } else {
                    maxLens[c] = Math.max(maxLens[c], headerLen);
                    maxLens[c] = Math.min(maxLens[c], 80);
                }
            }

            XWPFTable table = doc.createTable(array.size() + 1, columns.length);
            setTableAutoWidth(table, columns.length);

            // 设置列宽（百分比宽度）
            // 先计算基于字符数+竖排列的最小宽度，再分配剩余空间
            if (columns.length > 0) {
                int[] finalWidths = new int[columns.length];
                // Width is given in the OOXML pct unit, fiftieths of a percent, so 5000 means the
                // full table width.
                int totalBudget = 5000;  // 表格总宽度（pct单位，5000=100%）
                int totalMinW = 0;

                for (int c = 0; c < columns.length; c++) {
                    int headerLen = formatLabel(columns[c]).length();
                    String colKey = columns[c].toLowerCase();
                    // 紧凑列：短编码、分数、日期、效果评估等，限制最大宽度
                    boolean isCompactCol = ID_KEYS.contains(colKey)
                            || "_row_no".equals(colKey)
                            || colKey.equals("score")
                            || colKey.equals("recommendation")
                            || colKey.equals("executor")
                            || colKey.equals("responsible")
                            || colKey.equals("responsible_person")
                            || colKey.equals("status")
                            || colKey.equals("is_effective")
                            || colKey.equals("effect")
                            || colKey.equals("feasibility")
                            || colKey.contains("validation_result")
                            || colKey.equals("validationresult")
                            || colKey.contains("verification_result")
                            || colKey.contains("verification_status")
                            || colKey.contains("validation_status")
                            || colKey.contains("date")
                            || colKey.equals("before")
                            || colKey.equals("after")
                            || colKey.equals("before_improvement")
                            || colKey.equals("after_improvement");

                    // 竖排列（短列，固定窄宽度）
                    boolean isVerticalCol = colKey.equals("status")
                            || colKey.contains("validation_result")
                            || colKey.equals("validationresult")
                            || colKey.contains("verification_result")
                            || colKey.contains("verification_status")
                            || colKey.contains("validation_status")
                            || colKey.equals("is_effective")
                            || colKey.equals("executor")
                            || colKey.equals("responsible")
                            || colKey.equals("responsible_person")
                            || colKey.equals("score")
                            || colKey.equals("recommendation")
                            || colKey.equals("effect")
                            || colKey.equals("feasibility");

                    // The minimum width is chosen in this order: vertical columns, then why_level
                    // (which would otherwise fall into the compact branch through ID_KEYS), then
                    // compact columns, then all others. Example: a compact header of 2 characters
                    // gets 2*200+80 = 480, and a plain header of 4 characters gets 4*250+150 =
                    // 1150.
                    if (isVerticalCol) {
                        // 竖排列：固定宽度160
                        finalWidths[c] = 160;
                    } else if ("why_level".equals(colKey)) {
                        finalWidths[c] = 600;   // 下钻层级列给够宽度
                    } else if (isCompactCol) {
                        finalWidths[c] = (headerLen * 200) + 80;   // 每个汉字200+padding 80
                    } else {
                        finalWidths[c] = (headerLen * 250) + 150;
                    }
                    totalMinW += finalWidths[c];
                }

                // 按内容比例分配剩余宽度到宽列，避免空列占太宽
                if (totalMinW < totalBudget) {
                    // Space left over is shared out in proportion to weighted content length.
                    // Example: with 2000 left and weights 60 and 20, the columns gain 1500 and
                    // 500. Integer truncation can leave the total a few units under 5000.
                    int remaining = totalBudget - totalMinW;
                    // 只给内容宽度较大的列分配额外空间（按 maxLens 比例）
                    int[] weightedLens = new int[columns.length];
                    int totalWeighted = 0;
                    for (int c = 0; c < columns.length; c++) {
                        String colKey = columns[c].toLowerCase();
                        // 长文本列（措施内容/描述/改善效果/难度等）权重×3
                        boolean isWideCol = colKey.contains("measure")
                                || colKey.contains("action")
                                || colKey.contains("description")
                                || colKey.contains("effectiveness")
                                || colKey.contains("difficulty")
                                || colKey.contains("cycle")
                                || colKey.contains("plan")
                                || colKey.contains("reason")
                                || colKey.contains("content")
                                || colKey.contains("detail");
                        // 窄列（短/值/评估结果/日期/编码）权重=0，不分配额外空间
                        boolean isNarrowCol = ID_KEYS.contains(colKey)
                                || "_row_no".equals(colKey)
                                || colKey.equals("score")
                                || colKey.equals("recommendation")
                                || colKey.equals("executor")
                                || colKey.equals("responsible")
                                || colKey.equals("responsible_person")
                                || colKey.equals("status")
                                || colKey.contains("validation_result")
                                || colKey.equals("validationresult")
                                || colKey.contains("verification_result")
                                || colKey.contains("verification_status")
                                || colKey.contains("verification_date")
                                || colKey.contains("validation_status")
                                || colKey.equals("is_effective")
                                || colKey.equals("effect")
                                || colKey.equals("feasibility")
                                || colKey.contains("date")
                                || colKey.equals("before")
                                || colKey.equals("after")
                                || colKey.equals("before_improvement")
                                || colKey.equals("after_improvement");
                        // 长文字/备注列（字数不定但通常较宽）
                        boolean isRemarkWide = colKey.equals("remark")
                                || colKey.equals("note")
                                || colKey.equals("notes")
                                || colKey.equals("comment");
                        // Narrow is tested first, so a key such as "action_date" gets weight 0
                        // even though it contains "action".
                        if (isNarrowCol) {
                            weightedLens[c] = 0;
                        } else if (isWideCol || isRemarkWide) {
                            weightedLens[c] = maxLens[c] * 3;
                        } else {
                            weightedLens[c] = maxLens[c];
                        }
                        totalWeighted += weightedLens[c];
                    }
                    // If every column has weight 0, the spare space is not given to any column,
                    // and the widths stay at their minimums.
                    if (totalWeighted > 0) {
                        for (int c = 0; c < columns.length; c++) {
                            int extra = (int) ((double) remaining * weightedLens[c] / totalWeighted);
                            finalWidths[c] += extra;
                        }
                    }
                    // 如果没有可分配的列，不分配额外空间
                } else {
                    // 表格太宽：等比缩放
                    for (int c = 0; c < columns.length; c++) {
                        // When the minimums exceed the budget, every width is scaled by the same
                        // factor. Example: minimums that add up to 10000 are all halved, so the
                        // total fits 5000.
                        finalWidths[c] = (int) ((double) totalBudget * finalWidths[c] / totalMinW);
                    }
                }

                // 设置每个单元格的 tcW（百分比宽度）
                for (int c = 0; c < columns.length; c++) {
                    // The width is written on every cell of the column, header included. The size
                    // check skips a row that has fewer cells than the column index.
                    for (int r = 0; r < table.getNumberOfRows(); r++) {
                        XWPFTableRow row = table.getRow(r);
                        if (c < row.getTableCells().size()) {
                            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                                    row.getCell(c).getCTTc().addNewTcPr();
                            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth tw =
                                    tcPr.addNewTcW();
                            tw.setW(java.math.BigInteger.valueOf(finalWidths[c]));
                            tw.setType(STTblWidth.PCT);
                        }
                    }
                }
            }

            // 表头
            XWPFTableRow headerRow = table.getRow(0);
            // The header cells show the label from formatLabel in bold white on a dark fill,
            // centred vertically.
            for (int c = 0; c < columns.length; c++) {
                XWPFTableCell cell = headerRow.getCell(c);
                cell.setColor(COLOR_HEADER_BG);
                setCellText(cell, formatLabel(columns[c]), true, COLOR_HEADER_TEXT);
                setCellPadding(cell);
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }

            // 数据行
            for (int i = 0; i < array.size(); i++) {
                JSONObject row = array.getJSONObject(i);
                XWPFTableRow tableRow = table.getRow(i + 1);
                for (int c = 0; c < columns.length; c++) {
                    String val;
                    // _row_no 占位列：生成行号
                    if ("_row_no".equals(columns[c])) {
                        val = String.valueOf(i + 1);
                    } else if ("why_level".equals(columns[c])) {
                        // 下钻层级列：不翻译和清理
                        val = extractCellText(row, columns[c]);
                    } else {
                        // ID columns keep only digits (for example "NO.12" becomes "12"); all
                        // other columns go through translateValue. why_level, handled above,
                        // escapes both steps.
                        val = extractCellText(row, columns[c]);
                        // ID列只保留数字，其余列翻译已知值
                        if (ID_KEYS.contains(columns[c].toLowerCase()) && val != null) {
                            val = val.replaceAll("[^0-9]", "");
                        } else {
                            val = translateValue(val);
                        }
                    }
                    XWPFTableCell cell = tableRow.getCell(c);
                    if (cell != null) {
                        // 斑马纹
                        if (i % 2 != 0) cell.setColor(COLOR_ROW_ALT);
                        setCellText(cell, val != null ? val : "", false, null);
                        setCellPadding(cell);
                        // 垂直居中
                        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                    }
                }
            }
        } else {
            // 简单值列表
            for (int i = 0; i < array.size(); i++) {
                // Each item becomes a paragraph numbered from 1, for example "1. text", using the
                // first non-empty TEXT_KEYS field for an object.
                Object item = array.get(i);
                String text;
                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    // 尝试常见文本字段
                    text = null;
                    for (String tk : TEXT_KEYS) {
                        text = obj.getString(tk);
                        if (text != null && !text.isEmpty()) break;
                    }
                    if (text == null || text.isEmpty()) {
                        // 兜底：完整JSON
                        text = obj.toJSONString();
                    }
                } else {
                    text = String.valueOf(item);
                }
                addParagraph(doc, (i + 1) + ". " + text);
            }
        }
        // A closing empty paragraph separates the array from the content that follows.
        doc.createParagraph();
    }

    /** 设置表格为自适应宽度 */
    private void setTableAutoWidth(XWPFTable table, int colCount) {
        // Sets the table to full width and to autofit layout, creating the table-properties
        // element first if the table does not have one yet.
        table.setWidth("100%");
        CTTblPr tblPr = table.getCTTbl().getTblPr();
        if (tblPr == null) tblPr = table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = tblPr.addNewTblLayout();
        layout.setType(STTblLayoutType.AUTOFIT);
    }

    private void fillTemplate(XWPFDocument doc, List<String> stepJsonList) {
        // Walks the paragraphs in order; the position i is passed on and later matched back to a
        // body element. Because step numbers run from 1 to 8, stepJsonList is indexed by step
        // number, and index 0 is never used.
        List<XWPFParagraph> paragraphs = doc.getParagraphs();
        for (int i = 0; i < paragraphs.size(); i++) {
            String text = paragraphs.get(i).getText().trim();
            if (text.isEmpty()) continue;
            int stepIndex = detectStepIndex(text);
            // A heading is skipped when it is not a step heading or when the list has no entry for
            // that step, so a short list only leaves the later steps unfilled.
            if (stepIndex < 0 || stepIndex >= stepJsonList.size()) continue;
            String data = stepJsonList.get(stepIndex);
            // Entries that are null, "{}" or "null" are treated as having no data, and the
            // template is left as it is for that step.
            if (data == null || "{}".equals(data) || "null".equals(data)) continue;
            try {
                JSONObject json = JSONObject.parseObject(data);
                fillStepInTemplate(doc, i, stepIndex, json);
            } catch (Exception e) {
                logger.warn("模板填充D{}失败: {}", stepIndex, e.getMessage());
            }
        }
    }

    private int detectStepIndex(String text) {
        // Returns a step number from 1 to 8 when the text starts with "D1" to "D8" (ignoring case)
        // or contains that step's localised heading text. The checks run in order and the first
        // match wins; otherwise it returns -1.
        String u = text.toUpperCase();
        if (u.startsWith("D1") || u.contains(ResManager.loadKDString("成立团队", "WordReportGenerator_168", "qmc-pqt-8dcore", new Object[0])))
            return 1;
        if (u.startsWith("D2") || u.contains(ResManager.loadKDString("问题描述", "WordReportGenerator_134", "qmc-pqt-8dcore", new Object[0])))
            return 2;
        if (u.startsWith("D3") || u.contains(ResManager.loadKDString("临时措施", "WordReportGenerator_169", "qmc-pqt-8dcore", new Object[0])))
            return 3;
        if (u.startsWith("D4") || u.contains(ResManager.loadKDString("根本原因", "WordReportGenerator_69", "qmc-pqt-8dcore", new Object[0])))
            return 4;
        if (u.startsWith("D5") || u.contains(ResManager.loadKDString("永久纠正", "WordReportGenerator_170", "qmc-pqt-8dcore", new Object[0])))
            return 5;
        if (u.startsWith("D6") || u.contains(ResManager.loadKDString("措施验证", "WordReportGenerator_171", "qmc-pqt-8dcore", new Object[0])))
            return 6;
        if (u.startsWith("D7") || u.contains(ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0])))
            return 7;
        if (u.startsWith("D8") || u.contains(ResManager.loadKDString("结案", "WordReportGenerator_172", "qmc-pqt-8dcore", new Object[0])))
            return 8;
        return -1;
    }

    /**
     * paragraphIndex counts paragraphs only, so the loop counts paragraphs alone to find the
     * matching position in the body list, which also holds tables.
     */
    private void fillStepInTemplate(XWPFDocument doc, int paragraphIndex, int stepIndex, JSONObject json) {
        // 找到对应的body element位置
        List<IBodyElement> elements = doc.getBodyElements();
        int bodyIndex = -1;
        int paraCount = 0;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) instanceof XWPFParagraph) {
                if (paraCount == paragraphIndex) { bodyIndex = i; break; }
                paraCount++;
            }
        }
        if (bodyIndex < 0) return;

        // 在标题后面找到下一个表格，填充数据
        for (int i = bodyIndex + 1; i < elements.size(); i++) {
            IBodyElement el = elements.get(i);
            if (el instanceof XWPFParagraph) {
                // 如果遇到另一个步骤标题，停止查找
                String nextText = ((XWPFParagraph) el).getText().trim();
                if (detectStepIndex(nextText) >= 0 && detectStepIndex(nextText) != stepIndex) break;
            }
            if (el instanceof XWPFTable) {
                fillTableGeneric((XWPFTable) el, json);
                break;
            }
        }
    }

    /** 通用表格填充：第一列标签，第二列值，或按对象数组结构逐行填 */
    private void fillTableGeneric(XWPFTable table, JSONObject json) {
        // 检查数据中是否有对象数组字段，如果有则按矩阵方式填
        for (String key : json.keySet()) {
            Object val = json.get(key);
            if (val instanceof JSONArray && !((JSONArray) val).isEmpty()
                    && ((JSONArray) val).get(0) instanceof JSONObject) {
                JSONArray arr = (JSONArray) val;
                JSONObject first = arr.getJSONObject(0);
                // Column order comes only from the keys of the first element; keys that appear
                // only in later elements are not written.
                String[] cols = first.keySet().toArray(new String[0]);
                // 从第2行开始填充（第1行假定为表头）
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject row = arr.getJSONObject(i);
                    // Data starts at row 1 because row 0 is kept as the header. Rows are added
                    // when the template is too short, and cells past a row's existing cell count
                    // are skipped.
                    int rowIdx = i + 1; // 跳过表头
                    while (table.getNumberOfRows() <= rowIdx) {
                        table.createRow();
                    }
                    XWPFTableRow tableRow = table.getRow(rowIdx);
                    for (int c = 0; c < cols.length && c < tableRow.getTableCells().size(); c++) {
                        setCellText(tableRow.getCell(c), row.getString(cols[c]), false, null);
                    }
                }
                return;
            }
        }

        // 兜底：第一列→第二列
        String[] keys = json.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length && i < table.getNumberOfRows(); i++) {
            XWPFTableRow row = table.getRow(i);
            if (row.getTableCells().size() >= 2) {
                setCellText(row.getCell(0), formatLabel(keys[i]), true, null);
                String v = json.getString(keys[i]);
                setCellText(row.getCell(1), v != null ? v : "", false, null);
            }
        }
    }

    /*
     * Builds parts of a Word report with Apache POI and reshapes a fastjson report object before it is
     * rendered. The styling helpers each add one paragraph to the document, or rewrite one table cell,
     * in a fixed font taken from FONT. The preprocessing methods change the JSON in place. They merge
     * the leader into the team, parse stringified JSON, flatten nested wrappers into top-level keys,
     * drop bookkeeping keys and detect the analysis method. The reorder helpers then rebuild key
     * order, which sticks only when the object keeps insertion order. The methods depend on each
     * other's output, so the order of calls matters: high-risk step names are read from the top-level
     * key that flattenProcessRoute writes.
     */

    // ========== 公共工具 ==========

    /** 章节标题（带下划线） */
    private void addSectionTitle(XWPFDocument doc, String text) {
        XWPFParagraph p = doc.createParagraph();
        p.setAlignment(ParagraphAlignment.LEFT);
        // Spacing is in twentieths of a point: 400 gives 20pt above the title and 200 gives 10pt
        // below it.
        p.setSpacingBefore(400);
        p.setSpacingAfter(200);
        // A bottom paragraph border draws a line across the full text width, which is how the
        // underline is made; the text itself is not underlined.
        p.setBorderBottom(Borders.SINGLE);
        XWPFRun run = p.createRun();
        run.setText(text);
        run.setBold(true);
        run.setFontFamily(FONT);
        run.setFontSize(14);
        // Colors are six-digit hex RGB with no leading '#', the form Word's color attribute
        // expects.
        run.setColor(COLOR_TITLE);
    }

    /** 子标题 */
    private void addSubTitle(XWPFDocument doc, String text) {
        // Uses smaller spacing (10pt before, 5pt after) and no border, so subtitles sit visually
        // under the bordered section titles.
        XWPFParagraph p = doc.createParagraph();
        p.setSpacingBefore(200);
        p.setSpacingAfter(100);
        XWPFRun run = p.createRun();
        run.setText(text);
        run.setBold(true);
        run.setFontFamily(FONT);
        run.setFontSize(11);
        run.setColor(COLOR_ACCENT);
    }

    /** 正文段落 */
    private void addParagraph(XWPFDocument doc, String text) {
        // A null text adds no paragraph at all, while an empty string still adds an empty 10pt
        // paragraph.
        if (text == null) return;
        XWPFParagraph p = doc.createParagraph();
        p.setSpacingBefore(50);
        p.setSpacingAfter(50);
        XWPFRun run = p.createRun();
        run.setText(text);
        run.setFontFamily(FONT);
        run.setFontSize(10);
        // Bold is set to false explicitly, so the run cannot pick up bold from any inherited
        // style.
        run.setBold(false);
    }

    /** 带样式的单元格（背景色 + 文字） */
    private void setCellStyled(XWPFTableRow row, int col, String text, boolean bold, String bgColor) {
        // A column index at or past the row's cell count is silently ignored, so callers may pass
        // rows with fewer cells than the header.
        if (row == null || col >= row.getTableCells().size()) return;
        XWPFTableCell cell = row.getCell(col);
        // A null bgColor keeps whatever shading the cell already has.
        if (bgColor != null) {
            cell.setColor(bgColor);
        }
        // Passing a null font color leaves the text in the default color; only the background is
        // styled here.
        setCellText(cell, text, bold, null);
        setCellPadding(cell);
    }

    /**
     * 设置单元格文本（支持\n分行）
     */
    private void setCellText(XWPFTableCell cell, String text, boolean bold, String fontColor) {
        if (text == null) text = "";
        // Writes into the cell's first paragraph, so the cell must already hold at least one;
        // get(0) throws on a cell with no paragraphs.
        XWPFParagraph p = cell.getParagraphs().get(0);
        p.setAlignment(ParagraphAlignment.LEFT);
        p.setSpacingBefore(40);
        p.setSpacingAfter(40);

        // 清除默认run
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }

        // Each line becomes its own run, with a break after every line except the last: "a\nb"
        // gives run "a", a break, then run "b". split drops trailing empty strings, so "a\n"
        // renders as a single line, and "" still yields one empty run.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            XWPFRun run = p.createRun();
            run.setText(lines[i]);
            run.setFontFamily(FONT);
            run.setFontSize(9);
            run.setBold(bold);
            if (fontColor != null) run.setColor(fontColor);
            if (i < lines.length - 1) run.addBreak();
        }
    }

    /**
     * 设置单元格内边距
     */
    private void setCellPadding(XWPFTableCell cell) {
        // Any failure while editing the cell properties is swallowed, which leaves the cell with
        // its existing or default margins.
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar = tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();
            CTTblWidth[] widths = new CTTblWidth[]{
                    mar.isSetTop() ? mar.getTop() : mar.addNewTop(),
                    mar.isSetBottom() ? mar.getBottom() : mar.addNewBottom(),
                    mar.isSetLeft() ? mar.getLeft() : mar.addNewLeft(),
                    mar.isSetRight() ? mar.getRight() : mar.addNewRight()
            };
            for (CTTblWidth w : widths) {
                // All four margins are set to 60 DXA (twentieths of a point), which is 3pt;
                // existing margin elements are reused rather than duplicated.
                w.setW(BigInteger.valueOf(60));
                w.setType(STTblWidth.DXA);
            }
        } catch (Exception e) {
        }
    }

    /** 从表格row对象中提取指定列的文本值，处理JSONObject/Array转字符串 */
    private static String extractCellText(JSONObject row, String key) {
        // The text is chosen in priority order. First comes the first non-empty TEXT_KEYS value,
        // then "score", then a join of all scalar values. For example, {"score":"3","owner":"A"}
        // gives "3", and {"owner":"A","n":2} gives "A, 2" in the map's key order.
        Object val = row.get(key);
        if (val == null) return "";
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            for (String tk : TEXT_KEYS) {
                String tv = obj.getString(tk);
                if (tv != null && !tv.isEmpty()) return tv;
            }
            // Unlike the text keys, "score" is returned even when it is an empty string, because
            // only null moves on to the join fallback.
            String score = obj.getString("score");
            if (score != null) return score;
            // 兜底：拼接多个key的值
            StringBuilder sb = new StringBuilder();
            for (String k : obj.keySet()) {
                Object v = obj.get(k);
                // Nested objects and arrays are left out of the fallback join, so an object that
                // holds only nested values yields "".
                if (v != null && !(v instanceof JSONObject) && !(v instanceof JSONArray)) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(v);
                }
            }
            return sb.toString();
        }
        // Array items are joined with "; ". An object item with no text key is written as its
        // JSON, so [{"text":"x"},5,{"k":1}] gives "x; 5; {"k":1}".
        if (val instanceof JSONArray) {
            JSONArray arr = (JSONArray) val;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                if (sb.length() > 0) sb.append("; ");
                Object item = arr.get(i);
                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    String text = null;
                    for (String tk : TEXT_KEYS) {
                        text = obj.getString(tk);
                        // If no key matches, text holds the last key's null or empty value, and
                        // the check on the next line then falls back to the object's JSON.
                        if (text != null && !text.isEmpty()) break;
                    }
                    sb.append(text != null && !text.isEmpty() ? text : obj.toJSONString());
                } else {
                    sb.append(String.valueOf(item));
                }
            }
            return sb.toString();
        }
        String s = String.valueOf(val);
        // A non-null value whose string form is the literal "null" is treated as empty, so it
        // never prints as the word null in a cell.
        return "null".equals(s) ? "" : s;
    }

    /**
     * 预处理：负责人(leaderId)合入团队成员列表
     * 兼容 leaderId / leader_id / leaderid 多种key
     */
    private static void mergeLeaderIntoTeam(JSONObject json) {
        // The three spellings are checked in this order, and the first non-null one wins.
        Object leaderIdObj = json.get("leaderId");
        if (leaderIdObj == null) leaderIdObj = json.get("leader_id");
        if (leaderIdObj == null) leaderIdObj = json.get("leaderid");
        if (leaderIdObj == null) return;
        // The leader id is compared as a string, so a numeric 2 and a string "2" match the same
        // member.
        String leaderId = String.valueOf(leaderIdObj);

        JSONArray team = json.getJSONArray("team");
        if (team == null) team = json.getJSONArray("team_members");
        if (team != null) {
            for (int j = 0; j < team.size(); j++) {
                JSONObject member = team.getJSONObject(j);
                if (member == null) continue;
                String memberId = member.getString("id");
                // A member with no id is identified by its 1-based position in the array.
                if (memberId == null) memberId = String.valueOf(j + 1);
                String memberName = member.getString("name");
                // A member matches on its own id, or on its 1-based position only when it has no
                // id.
                if (leaderId.equals(memberId)) {
                    // The localized leader suffix is skipped when the name already contains the
                    // leader marker, so repeated preprocessing does not stack it. A null name is
                    // left unchanged, but the search still stops at that member.
                    if (memberName != null && !memberName.contains(ResManager.loadKDString("组长", "WordReportGenerator_338", "qmc-pqt-8dcore"))) {
                        member.put("name", ResManager.loadKDString("%s（组长）", "WordReportGenerator_339", "qmc-pqt-8dcore", memberName));
                    }
                    break;
                }
            }
        }
        // All leader keys are removed even when no member matched, so the leader id never appears
        // as a field of its own.
        json.remove("leaderId");
        json.remove("leader_id");
        json.remove("leaderid");
    }

    /**
     * 预处理：根因汇总按 发生→流出→体系失效 固定排序
     */
    private void reorderRootCauseSummary(JSONObject json) {
        JSONObject summary = json.getJSONObject("root_cause_summary");
        if (summary == null || summary.isEmpty()) return;
        // The new object is backed by a LinkedHashMap so that the fixed category order survives.
        // For example, {system_failure, custom, occurrence} becomes occurrence, system_failure,
        // custom.
        JSONObject ordered = new JSONObject(new LinkedHashMap<>());
        for (String key : ROOT_CAUSE_ORDER) {
            if (summary.containsKey(key)) ordered.put(key, summary.get(key));
        }
        // 非标准类别附在末尾
        for (String key : summary.keySet()) {
            if (!ordered.containsKey(key)) ordered.put(key, summary.get(key));
        }
        json.put("root_cause_summary", ordered);
    }

    /**
     * 预处理：analysis_method 移到非数组字段之后、数组字段之前
     */
    private void reorderAnalysisMethod(JSONObject json) {
        String methodKey = null;
        Object methodVal = null;
        for (String k : new String[]{"analysis_method", "analysisMethod"}) {
            if (json.containsKey(k)) { methodKey = k; methodVal = json.get(k); break; }
        }
        // A key that is present but holds a null value returns early, and that key is left in
        // place.
        if (methodKey == null || methodVal == null) return;
        // The method key is removed before the rebuild so that the scalar pass cannot copy it into
        // an early slot.
        json.remove(methodKey);
        // 重建key顺序：非数组字段在前，随后是分析方法，数组字段在后
        JSONObject reordered = new JSONObject(new LinkedHashMap<>());
        // The keys are rebuilt in order: {a:1, list:[..], analysis_method:"5Why", b:2} becomes a,
        // b, analysis_method, list. Nested objects count as non-array values and stay in the first
        // group.
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (!(v instanceof JSONArray)) {
                reordered.put(k, v);
            }
        }
        reordered.put(methodKey, methodVal);
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (v instanceof JSONArray) reordered.put(k, v);
        }
        // Clearing and refilling the same instance keeps the caller's reference valid, but the new
        // order holds only if json keeps insertion order.
        json.clear();
        json.putAll(reordered);
    }

    // ========== 通用预处理 ==========

    /**
     * 尝试将 JSON 字符串中看起来像 JSON 的字符串值解析为对象
     */
    private void parseStringValues(JSONObject json) {
        // The loop iterates over a copy of the keys because values are replaced during the loop.
        // Only top-level values are examined; nested strings are not parsed.
        for (String key : new ArrayList<>(json.keySet())) {
            Object val = json.get(key);
            if (!(val instanceof String)) continue;
            String str = ((String) val).trim();
            // Only strings that begin with '{' or '[' after trimming are tried. A parse failure
            // leaves the original string unchanged.
            if (!(str.startsWith("{") || str.startsWith("["))) continue;
            try {
                Object parsed = JSON.parse(str);
                if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                    json.put(key, parsed);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The production_records wrapper is replaced by its bare records array under the same key, and
     * its summary moves to production_summary as {summary: ...}. An empty records array or summary
     * is dropped instead of copied.
     */
    private void flattenRiskDistribution(JSONObject json) {
        JSONObject prodObj = json.getJSONObject("production_records");
        if (prodObj != null && !prodObj.isEmpty()) {
            JSONArray prodRecords = prodObj.getJSONArray("records");
            String prodSummary = prodObj.getString("summary");
            json.remove("production_records");
            if (prodRecords != null && !prodRecords.isEmpty()) {
                json.put("production_records", prodRecords);
            }
            if (prodSummary != null && !prodSummary.isEmpty()) {
                JSONObject ps = new JSONObject(new LinkedHashMap<>());
                ps.put("summary", prodSummary);
                json.put("production_summary", ps);
            }
        }

        // The snake_case key is preferred, and the camelCase key is used only when the snake_case
        // one is absent.
        String rdKey = json.containsKey("risk_distribution") ? "risk_distribution" : "riskDistribution";
        JSONObject riskDist = json.getJSONObject(rdKey);
        // This fallback parses a risk distribution that arrived as a JSON string, and a malformed
        // string leaves riskDist null.
        if (riskDist == null && json.containsKey(rdKey)) {
            Object rdVal = json.get(rdKey);
            if (rdVal instanceof String) {
                try { riskDist = JSONObject.parseObject((String) rdVal); } catch (Exception ignored) {}
            }
        }
        if (riskDist != null && !riskDist.isEmpty()) {
            JSONArray rdRecords = riskDist.getJSONArray("records");
            String rdSummary = riskDist.getString("summary");
            // Both spellings are removed, so a report holding both ends up with only the flattened
            // risk_distribution_records and risk_distribution_summary keys.
            json.remove("risk_distribution");
            json.remove("riskDistribution");
            if (rdRecords != null && !rdRecords.isEmpty()) {
                json.put("risk_distribution_records", rdRecords);
            }
            if (rdSummary != null && !rdSummary.isEmpty()) {
                JSONObject rs = new JSONObject(new LinkedHashMap<>());
                rs.put("summary", rdSummary);
                json.put("risk_distribution_summary", rs);
            }
        }

        // These four keys are removed on every call, even when no production or risk data is
        // present, so they never reach the report.
        json.remove("status");
        json.remove("modifyTrace");
        json.remove("invalidInstructions");
        json.remove("attachments");
    }


    /**
     * The schema's fields map internal keys to display names. With fields [{key:"k1",name:"Line"}]
     * and values {k1:"L3"}, the section becomes {"Line":"L3"} under the localized other-info key.
     * Empty values and fields missing key or name are skipped.
     */
    private static void flattenOtherInfo(JSONObject json) {
        JSONObject otherInfo = json.getJSONObject("other_info");
        if (otherInfo == null) otherInfo = json.getJSONObject("otherInfo");
        if (otherInfo == null) return;
        JSONObject schema = otherInfo.getJSONObject("schema");
        JSONObject values = otherInfo.getJSONObject("values");
        if (schema != null && values != null) {
            JSONArray fields = schema.getJSONArray("fields");
            // When the schema has no fields, the whole section is removed rather than rendered
            // empty.
            if (fields == null || fields.isEmpty()) {
                json.remove("other_info");
                json.remove("otherInfo");
                return;
            }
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
                json.put(ResManager.loadKDString("其他信息", "WordReportGenerator_other_info", "qmc-pqt-8dcore"), flat);
            }
        } else {
            json.remove("other_info");
            json.remove("otherInfo");
        }
    }

    /**
     * Each record's values are mapped through the schema's field names, and empty values are
     * dropped. The result is then stored under the single key validation_data, whatever spelling
     * it arrived under.
     */
    private static void flattenValidationData(JSONObject json) {
        JSONObject vData = json.getJSONObject("validation_data");
        if (vData == null) vData = json.getJSONObject("verificationData");
        if (vData == null) vData = json.getJSONObject("verification_data");
        if (vData == null) return;
        JSONObject schema = vData.getJSONObject("schema");
        JSONArray records = vData.getJSONArray("records");
        if (schema != null && records != null && !records.isEmpty()) {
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
                    // The single-record case is decided by the raw array size. One record
                    // therefore becomes the section itself, while several become numbered
                    // sub-objects.
                    if (records.size() == 1) {
                        validationSection = row;
                    } else {
                        // Numbering uses the original index plus one, so skipped or empty records
                        // leave gaps: with three records and an empty second one, the keys are #1
                        // and #3. MessageFormat groups large numbers, so index 999 prints as
                        // "1,000".
                        validationSection.put(MessageFormat.format(ResManager.loadKDString("验证记录 #{0}", "WordReportGenerator_validation_record", "qmc-pqt-8dcore"), r + 1), row);
                    }
                }
            }
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
            // If every row came out empty, no validation key is written back at all.
            if (!validationSection.isEmpty()) {
                json.put("validation_data", validationSection);
            }
        } else {
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
        }
    }

    /**
     * 根据存在的字段自动推断分析方法（5Why/鱼骨图/FTA）
     */
    private void autoDetectAnalysisMethod(JSONObject json) {
        // With five_why and fta present, the result is "5Why + FTA", always in the order 5Why,
        // fishbone, FTA.
        List<String> methods = new ArrayList<>();
        if (json.containsKey("five_why") || json.containsKey("fiveWhy")) {
            methods.add("5Why");
        }
        if (json.containsKey("fishbone")) {
            methods.add(ResManager.loadKDString("鱼骨图", "WordReportGenerator_262", "qmc-pqt-8dcore"));
        }
        if (json.containsKey("fta") || json.containsKey("fault_tree")) {
            methods.add("FTA");
        }
        if (!methods.isEmpty()) {
            // Any existing method value is overwritten. The snake_case key is reused when present;
            // otherwise the camelCase key is created, which reorderAnalysisMethod also recognizes.
            String methodKey = json.containsKey("analysis_method") ? "analysis_method" : "analysisMethod";
            json.put(methodKey, String.join(" + ", methods));
        }
    }

    /**
     * 处理 process_route：提取 steps 和 high_risk_steps 到顶层
     * 兼容 process_route / processRoute 多种key
     */
    private void flattenProcessRoute(JSONObject json) {
        String prKey = json.containsKey("process_route") ? "process_route" : "processRoute";
        JSONObject pr = json.getJSONObject(prKey);
        // A missing or empty route returns before the removal below, so an empty process_route key
        // stays in the object.
        if (pr == null || pr.isEmpty()) return;
        JSONArray steps = pr.getJSONArray("steps");
        if (steps != null && !steps.isEmpty()) {
            // A route's steps overwrite any top-level steps already present, and an empty steps
            // array leaves the existing value alone.
            json.put("steps", steps);
        }
        JSONArray hrs = pr.getJSONArray("high_risk_steps");
        if (hrs == null) hrs = pr.getJSONArray("highRiskSteps");
        if (hrs != null && !hrs.isEmpty()) {
            json.put("high_risk_steps", hrs);
        }
        // Both spellings are removed, so the route data survives only as the top-level steps and
        // high_risk_steps keys.
        json.remove("process_route");
        json.remove("processRoute");
    }

    /**
     * 从 high_risk_steps 数组中提取步骤名称集合
     * 兼容 risk_step_name / name 两种key
     */
    private Set<String> extractHighRiskStepNamesWord(JSONObject json) {
        // The names are read from the top-level key, so they are found only after
        // flattenProcessRoute has lifted high_risk_steps out of the route. Duplicate names
        // collapse in the set, and the set has no defined order.
        Set<String> names = new HashSet<>(8);
        JSONArray riskArr = json.getJSONArray("high_risk_steps");
        if (riskArr == null) riskArr = json.getJSONArray("highRiskSteps");
        if (riskArr == null) return names;
        for (int i = 0; i < riskArr.size(); i++) {
            JSONObject item = riskArr.getJSONObject(i);
            if (item == null) continue;
            String name = item.getString("risk_step_name");
            // The fallback to "name" happens only when risk_step_name is null. An empty
            // risk_step_name is skipped without trying "name".
            if (name == null) name = item.getString("name");
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * 按字段分组优先级重排 JSON 对象的 key 顺序
     * @param json 待重排的对象
     * @param fieldOrder 字段分组列表，每组字段列表按优先级排列
     */
    private void reorderBySubLocation(JSONObject json, String[][] fieldOrder) {
        // Listed fields come first in group order, and then unlisted keys follow in their existing
        // order. With groups {{"b","a"},{"c"}} and keys a, x, b, the result is b, a, x. A field
        // listed in several groups is placed at its first occurrence.
        List<String> orderedKeys = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        for (String[] group : fieldOrder) {
            for (String fieldName : group) {
                if (json.containsKey(fieldName) && !placed.contains(fieldName)) {
                    orderedKeys.add(fieldName);
                    placed.add(fieldName);
                }
            }
        }
        for (String k : json.keySet()) {
            if (!placed.contains(k)) orderedKeys.add(k);
        }
        // The values are copied into an ordered snapshot before clear(), because clearing json
        // would otherwise lose them.
        LinkedHashMap<String, Object> temp = new LinkedHashMap<>();
        for (String k : orderedKeys) {
            temp.put(k, json.get(k));
        }
        // The rewritten order lasts only if json keeps insertion order; a hash-backed object keeps
        // the same keys in an arbitrary order.
        json.clear();
        for (Map.Entry<String, Object> e : temp.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
    }

    /*
     * Builds parts of an 8D report as a docx document with Apache POI: a three-column table of
     * fishbone causes, and fishbone and fault-tree diagrams emitted as VML fragments inside a
     * WordprocessingML run. The diagrams take two steps:
     * renderFishbone and renderFtaWord only store their JSON in pendingFishbone or pendingFta and
     * append a placeholder paragraph, while buildFishboneVml and buildFtaVml turn that JSON into
     * graphics. Each pending field holds one object, so a second render call replaces the first.
     * Static maps tie report field names, in snake and camel case, to column orders, D4 display groups
     * and sub-location codes. Tree input always has the same shape: nodes with a name that falls back
     * to id, and a children array.
     */

    // ==================== 鱼骨图 ====================

    /**
     * 鱼骨图原因表格（类别 / 子问题 / 子原因）
     */
    private void renderFishboneCauseTable(XWPFDocument doc, JSONObject fishbone) {
        // Returns without adding anything when there are no categories, so no empty table or
        // header reaches the document.
        JSONArray categories = fishbone.getJSONArray("children");
        if (categories == null || categories.isEmpty()) return;

        List<String[]> rows = new ArrayList<String[]>();
        for (int ci = 0; ci < categories.size(); ci++) {
            JSONObject cat = categories.getJSONObject(ci);
            if (cat == null) continue;
            String catName = cat.getString("name");
            // Unlike causes and sub-causes, a category falls back to id only when its name is
            // null. An empty name is kept as it is.
            if (catName == null) catName = cat.getString("id");
            catName = extractChineseNameWord(catName);

            JSONArray causes = cat.getJSONArray("children");
            // A category without a children array adds no rows, so it never appears in the table.
            if (causes == null) continue;
            for (int j = 0; j < causes.size(); j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String cName = cause.getString("name");
                if (cName == null || cName.isEmpty()) cName = cause.getString("id");
                // A cause with neither a name nor an id is dropped together with its sub-causes.
                if (cName == null || cName.isEmpty()) continue;

                // 子原因按行拼接
                StringBuilder details = new StringBuilder();
                JSONArray children = cause.getJSONArray("children");
                if (children != null) {
                    for (int k = 0; k < children.size(); k++) {
                        JSONObject d = children.getJSONObject(k);
                        if (d == null) continue;
                        String dName = d.getString("name");
                        if (dName == null || dName.isEmpty()) dName = d.getString("id");
                        if (dName != null && !dName.isEmpty()) {
                            if (details.length() > 0) details.append("\n");
                            details.append(dName);
                        }
                    }
                }
                // There is one row per cause, and the category name repeats on every row of its
                // causes. For example, a category with causes A and B, where A has sub-causes x
                // and y, gives rows {cat, A, "x\ny"} and {cat, B, ""}.
                rows.add(new String[]{catName != null ? catName : "", cName, details.toString()});
            }
        }
        // This check also covers categories that exist but have no usable causes.
        if (rows.isEmpty()) {
            return;
        }

        // The extra row is the header, so data row i is written to table row i + 1.
        XWPFTable table = doc.createTable(rows.size() + 1, 3);
        table.setWidth("100%");

        // 列宽：15% / 35% / 50%
        for (int r = 0; r < table.getNumberOfRows(); r++) {
            XWPFTableRow row = table.getRow(r);
            for (int c = 0; c < 3; c++) {
                CTTcPr tcPr = row.getCell(c).getCTTc().addNewTcPr();
                CTTblWidth tw = tcPr.addNewTcW();
                // With type PCT, widths are in fiftieths of a percent, so 5000 is the full width.
                // Here 750/1750/2500 gives 15/35/50 percent and adds up to exactly 5000.
                tw.setW(BigInteger.valueOf(c == 0 ? 750 : (c == 1 ? 1750 : 2500)));
                tw.setType(STTblWidth.PCT);
            }
        }

        XWPFTableRow headerRow = table.getRow(0);
        String h0 = ResManager.loadKDString("类别", "WordReportGenerator_329", "qmc-pqt-8dcore", new Object[0]);
        String h1 = ResManager.loadKDString("子问题", "WordReportGenerator_330", "qmc-pqt-8dcore", new Object[0]);
        String h2 = ResManager.loadKDString("子原因", "WordReportGenerator_331", "qmc-pqt-8dcore", new Object[0]);
        headerRow.getCell(0).setColor(COLOR_HEADER_BG);
        setCellText(headerRow.getCell(0), h0, true, COLOR_HEADER_TEXT);
        headerRow.getCell(1).setColor(COLOR_HEADER_BG);
        setCellText(headerRow.getCell(1), h1, true, COLOR_HEADER_TEXT);
        headerRow.getCell(2).setColor(COLOR_HEADER_BG);
        setCellText(headerRow.getCell(2), h2, true, COLOR_HEADER_TEXT);

        for (int i = 0; i < rows.size(); i++) {
            XWPFTableRow row = table.getRow(i + 1);
            for (int c = 0; c < 3; c++) {
                XWPFTableCell cell = row.getCell(c);
                // Shading goes on odd data indices, which are the second, fourth, … data rows
                // (table rows 2, 4, …), so the first data row under the header is left plain.
                if (i % 2 != 0) cell.setColor(COLOR_ROW_ALT);
                setCellText(cell, rows.get(i)[c] != null ? rows.get(i)[c] : "", false, null);
                setCellPadding(cell);
            }
        }
    }

    /**
     * 记录待渲染的鱼骨图，并写入白色极小字号的占位符
     */
    private void renderFishbone(XWPFDocument doc, JSONObject fishbone) {
        if (fishbone == null || fishbone.isEmpty()) return;
        // Only one fishbone can be pending. A later call overwrites this reference, and an empty
        // or null input leaves any earlier one untouched.
        pendingFishbone = fishbone;
        XWPFParagraph p = doc.createParagraph();
        XWPFRun run = p.createRun();
        // The run text is a fixed marker string, so whatever later swaps in the image has to
        // search for this exact text.
        run.setText(FISHBONE_PLACEHOLDER);
        run.setFontSize(1);
        run.setColor("FFFFFF");
    }

    /**
     * 使用 AWT 绘制鱼骨图并导出 PNG
     */
    private byte[] drawFishboneImage(JSONObject fishbone) {
        String problem = fishbone.getString("name");
        // The head text uses the root's name, falls back to its id, and becomes "" if both are
        // missing.
        if (problem == null || problem.isEmpty()) problem = fishbone.getString("id");

        JSONArray categories = fishbone.getJSONArray("children");
        // Returns null, so no image is produced, when the root has no categories. It also returns
        // null when PNG encoding fails.
        if (categories == null || categories.isEmpty()) return null;

        int totalCats = categories.size();
        int W = 1800;
        int H = 1100;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, W, H);

        Font labelFont = new Font("Microsoft YaHei", Font.BOLD, 22);
        Font causeFont = new Font("Microsoft YaHei", Font.BOLD, 16);
        Font detailFont = new Font("Microsoft YaHei", Font.PLAIN, 13);
        Font headFont = new Font("Microsoft YaHei", Font.BOLD, 18);

        int boneY = H / 2;
        int boneLeft = 80;
        // The bone spans x = 80 to 1420, leaving 380 px on the right for the head box. boneY is
        // 550, the vertical middle of the 1800×1100 canvas.
        int boneRight = W - 380;
        int topZoneY = 60;
        int botZoneEnd = H - 60;
        Color[] catColors = {new Color(231, 76, 60), new Color(243, 156, 18), new Color(39, 174, 96),
            new Color(142, 68, 173), new Color(41, 128, 185), new Color(22, 160, 133)};

        // 主骨
        g.setColor(new Color(28, 78, 128));
        g.setStroke(new BasicStroke(4.0F));
        g.drawLine(boneLeft, boneY, boneRight, boneY);

        // 鱼头（问题）
        String headText = problem != null ? problem : "";
        // Both the ASCII and the full-width colon prefixes are five characters long, so
        // substring(5) removes the whole prefix in either case.
        if (headText.startsWith("Root:")) headText = headText.substring(5).trim();
        if (headText.startsWith("Root：")) headText = headText.substring(5).trim();
        // With W = 1800 and boneRight = 1420, the head box is 360 px wide at x = 1430, centred on
        // the bone at y = 510 to 590.
        int headW = W - boneRight - 20;
        int headH = 80;
        int headX = boneRight + 10;
        int headY = boneY - headH / 2;
        g.setColor(new Color(204, 0, 0));
        g.fillRoundRect(headX, headY, headW, headH, 12, 12);
        g.setFont(headFont);
        g.setColor(Color.WHITE);
        drawCenteredText(g, headText, headX, headY, headW, headH);

        // 偶数序号类别在上方，奇数在下方
        List<Integer> topIdxs = new ArrayList<Integer>();
        List<Integer> botIdxs = new ArrayList<Integer>();
        // Even indices go above the bone and odd indices below, so each side gets about half of
        // the categories. With 5 categories, the top has 0, 2, 4 and the bottom has 1, 3.
        for (int i = 0; i < totalCats; i++) {
            if (i % 2 == 0) topIdxs.add(i);
            else botIdxs.add(i);
        }

        for (int ci = 0; ci < totalCats; ci++) {
            JSONObject cat = categories.getJSONObject(ci);
            // A null category is skipped, but it keeps its slot in topIdxs or botIdxs, which
            // leaves a gap along the bone.
            if (cat == null) continue;
            String catName = cat.getString("name");
            if (catName == null || catName.isEmpty()) catName = cat.getString("id");
            catName = extractChineseNameWord(catName);
            JSONArray causes = cat.getJSONArray("children");
            // Colours repeat by index modulo six, so a seventh category reuses the first colour.
            Color catColor = catColors[ci % catColors.length];

            boolean isTop = ci % 2 == 0;
            int posInSide = isTop ? topIdxs.indexOf(ci) : botIdxs.indexOf(ci);
            int sideCount = isTop ? topIdxs.size() : botIdxs.size();
            // Each side's categories are spaced at odd multiples of 1/(2·sideCount) along the
            // bone. With three top categories, the span is 1340 and connectX is 80 + 1340·1/6 =
            // 303, then 80 + 1340·3/6 = 750, then 80 + 1340·5/6 = 1196.
            int connectX = boneLeft + (boneRight - boneLeft) * (posInSide * 2 + 1) / (sideCount * 2);
            int branchEndX = connectX - 80;
            // Each branch slants 80 px back toward the tail and ends at y = 90 above the bone or y
            // = 1010 below it.
            int branchEndY = isTop ? topZoneY + 30 : botZoneEnd - 30;

            // 类别分支
            g.setColor(catColor);
            g.setStroke(new BasicStroke(2.0F));
            g.drawLine(connectX, boneY, branchEndX, branchEndY);

            // 类别标签
            g.setFont(labelFont);
            FontMetrics lfm = g.getFontMetrics();
            int labelW = lfm.stringWidth(catName) + 20;
            int labelH = 30;
            int labelX = branchEndX - labelW / 2;
            // Top labels sit at y = 55, and bottom labels at 1040 − 30 + 5 = 1015, so both stay
            // inside the canvas.
            int labelY = isTop ? topZoneY - 5 : botZoneEnd - labelH + 5;
            g.setColor(catColor);
            g.fillRoundRect(labelX, labelY, labelW, labelH, 8, 8);
            g.setColor(Color.WHITE);
            drawCenteredText(g, catName, labelX, labelY, labelW, labelH);

            if (causes == null || causes.isEmpty()) continue;

            // 每个类别最多绘制4个原因，均匀分布在分支上
            int maxCauses = Math.min(causes.size(), 4);
            // Only the first four causes and the first two sub-causes of each are drawn. Anything
            // beyond that appears only in the cause table.
            for (int j = 0; j < maxCauses; j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String cName = cause.getString("name");
                if (cName == null || cName.isEmpty()) cName = cause.getString("id");
                if (cName == null || cName.isEmpty()) continue;

                // Causes are spread evenly between the bone and the branch end. With four causes,
                // t is 0.2, 0.4, 0.6 and 0.8, and t never reaches 0 or 1.
                double t = (double) (j + 1) / (maxCauses + 1);
                int ptX = (int) (connectX + t * (branchEndX - connectX));
                int ptY = (int) (boneY + t * (branchEndY - boneY));

                g.setColor(catColor);
                g.setStroke(new BasicStroke(1.0F));
                int tickLen = 80;
                // The horizontal tick runs 80 px left from its point on the branch and is clamped
                // so it starts at x ≥ 5.
                int tickLeftX = Math.max(ptX - tickLen, 5);
                g.drawLine(tickLeftX, ptY, ptX, ptY);

                g.setFont(causeFont);
                FontMetrics cfm = g.getFontMetrics();
                g.setColor(new Color(51, 51, 51));
                int textW = cfm.stringWidth(cName);
                int textX = tickLeftX - textW - 5;
                // The cause text is right-aligned to the tick's left end. When it would run off
                // the left edge, it is pinned at x = 2 and may then overlap the tick.
                if (textX < 2) textX = 2;
                g.drawString(cName, textX, ptY + cfm.getAscent() / 2 - 2);

                // 子原因最多绘制2条
                JSONArray details = cause.getJSONArray("children");
                if (details != null && !details.isEmpty()) {
                    g.setFont(detailFont);
                    FontMetrics dfm = g.getFontMetrics();
                    g.setColor(new Color(120, 120, 120));
                    // Sub-cause lines stack away from the bone, upward for top categories and
                    // downward for bottom ones. They start 16 px from the tick and step 15 px, and
                    // they start at the cause text's x.
                    int dy = isTop ? ptY - 16 : ptY + 16;
                    for (int k = 0; k < Math.min(details.size(), 2); k++) {
                        JSONObject d = details.getJSONObject(k);
                        if (d == null) continue;
                        String dName = d.getString("name");
                        if (dName == null || dName.isEmpty()) dName = d.getString("id");
                        if (dName != null && !dName.isEmpty()) {
                            String dt = "- " + dName;
                            g.drawString(dt, textX, dy + dfm.getAscent() / 2);
                            dy += isTop ? -15 : 15;
                        }
                    }
                }
            }
        }
        // The graphics context is released once drawing is done, before the image is encoded.
        g.dispose();

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The PNG is written to an in-memory buffer. Any exception is logged and turned into a
            // null result.
            ImageIO.write(img, "PNG", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("鱼骨图PNG生成失败", e);
            return null;
        }
    }

    /**
     * 在矩形内居中绘制文字，超宽时按字符数折行
     */
    private void drawCenteredText(Graphics2D g, String text, int x, int y, int w, int h) {
        FontMetrics fm = g.getFontMetrics();
        int textW = fm.stringWidth(text);
        // The 8 px margin keeps text from touching the box edges. Text that fits is centred both
        // ways using the font's height and ascent.
        if (textW <= w - 8) {
            int tx = x + (w - textW) / 2;
            int ty = y + (h - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(text, tx, ty);
            return;
        }
        int lineH = fm.getHeight();
        // Characters per line are estimated from the average character width. For example, 40
        // characters measuring 600 px in a 360-wide box give 352·40/600 = 23, so the lines hold 23
        // and 17 characters. The split counts characters rather than measured widths, and it is at
        // least 1 per line.
        int maxChars = Math.max(1, (w - 8) * text.length() / textW);
        int estimatedLines = (text.length() + maxChars - 1) / maxChars;
        List<String> lines = new ArrayList<String>(estimatedLines);
        for (int i = 0; i < text.length(); i += maxChars) {
            lines.add(text.substring(i, Math.min(i + maxChars, text.length())));
        }
        int totalH = lines.size() * lineH;
        // The block of lines is centred vertically as a whole, and each line is centred
        // horizontally on its own.
        int startY = y + (h - totalH) / 2 + fm.getAscent();
        for (String line : lines) {
            int lw = fm.stringWidth(line);
            g.drawString(line, x + (w - lw) / 2, startY);
            startY += lineH;
        }
    }

    // ==================== 故障树FTA ====================

    /**
     * 记录待渲染的故障树，并写入白色极小字号的占位符
     */
    private void renderFtaWord(XWPFDocument doc, JSONObject fta) {
        if (fta == null || fta.isEmpty()) return;
        // Like the fishbone, only one tree can be pending, and null or empty input leaves the
        // previous one in place.
        pendingFta = fta;
        XWPFParagraph p = doc.createParagraph();
        XWPFRun run = p.createRun();
        run.setText(FTA_PLACEHOLDER);
        run.setFontSize(1);
        run.setColor("FFFFFF");
    }

    /**
     * 生成故障树的 VML 图形片段
     */
    private String buildFtaVml(JSONObject fta) {
        parseStringValues(fta);

        JSONObject tree = fta.getJSONObject("tree");
        // This covers a "tree" key whose value is a JSON string while getJSONObject gave null. A
        // string that fails to parse is ignored.
        if (tree == null && fta.containsKey("tree")) {
            Object treeVal = fta.get("tree");
            if (treeVal instanceof String) {
                try {
                    tree = JSONObject.parseObject((String) treeVal);
                } catch (Exception ex) { /* 解析失败时使用 fta 本身 */ }
            }
        }
        // When there is no usable "tree", the fta object itself is treated as the root node.
        if (tree == null) tree = fta;
        parseStringValues(tree);

        String topName = tree.getString("name");
        // The top event label comes from the root's name, then from fta's top_event, and otherwise
        // is "".
        if (topName == null) topName = fta.getString("top_event");
        if (topName == null) topName = "";
        String gateType = tree.getString("gateType");
        JSONArray children = tree.getJSONArray("children");

        int W = 468;
        int totalLeaves = Math.max(countFtaLeaves(tree), 1);
        // Leaf slot width is 448 divided by the leaf count, clamped to 40..110. One to four leaves
        // give 110, 8 leaves give 56, and 20 leaves give 40, so a wide tree can extend past 468.
        // minGap is a tenth of the slot and at least 4.
        int leafSlotW = Math.min(110, Math.max(40, (W - 20) / totalLeaves));
        int minGap = Math.max(4, leafSlotW / 10);
        int treeRenderH = calcFtaRenderHeight(tree, 0, leafSlotW);
        // The canvas is at least 300 tall, and otherwise 80 more than the computed tree height.
        int H = Math.max(treeRenderH + 80, 300);

        StringBuilder vml = new StringBuilder();
        vml.append("<w:r><w:rPr><w:noProof/></w:rPr><w:pict>");
        // coordsize equals the size in points, so one coordinate unit inside the group is one
        // point.
        vml.append(String.format("<v:group style=\"width:%dpt;height:%dpt\" coordsize=\"%d,%d\"", W, H, W, H));
        vml.append(" xmlns:v=\"urn:schemas-microsoft-com:vml\">");

        // 顶事件框
        int charW = 9;
        // Box width assumes 9 units per character plus 24, limited to 140..348. A 20-character
        // name gives 204 wide, one line and height 30. A 50-character name gives 348 wide,
        // ceil(450/336) = 2 lines and height 42.
        int topW = Math.min(topName.length() * charW + 24, W - 120);
        topW = Math.max(topW, 140);
        int topLines = Math.max((int) Math.ceil((double) (topName.length() * charW) / (topW - 12)), 1);
        int topH = Math.max(topLines * 14 + 14, 30);
        int topX = W / 2 - topW / 2;
        addVmlStrokedRoundRect(vml, topX, 8, topW, topH, "#FFFFFF", "#BFBFBF", topName, "16", "333333");

        int topBottom = 8 + topH;
        int centerX = W / 2;
        // The gate and children are drawn only when there are children and a gateType. Otherwise
        // only the top box and the legend appear.
        if (children != null && !children.isEmpty() && gateType != null) {
            int gateH = 22;
            // With topH = 30, the connector runs from y = 38 to the gate at 46. The gate's bottom
            // line is at 78, and children start at y = 84.
            int gateY = topBottom + 8;
            addVmlLine(vml, centerX, topBottom, centerX, gateY, "#BFBFBF", "1pt");
            addVmlGateWithArrow(vml, centerX, gateY, gateH, gateType);
            int gateBottom = gateY + gateH + 10;
            int childrenY = gateBottom + 6;
            addVmlLine(vml, centerX, gateBottom, centerX, childrenY, "#BFBFBF", "1pt");
            renderFtaVmlChildren(vml, children, centerX, childrenY, 0, W, leafSlotW, minGap);
        }

        // 右上角图例
        int legendW = 105;
        int legendH = 46;
        // The legend is anchored 2 units from the right edge and 3 from the top. It is appended
        // after the tree, so it follows the tree shapes in the group's markup.
        int legendX = W - legendW - 2;
        int legendY = 3;
        addVmlStrokedRoundRect(vml, legendX, legendY, legendW, legendH, "#FAFAFA", "#E0E0E0", "", "10", "333333");
        addVmlTextBox(vml, legendX + 4, legendY + 5, legendW - 8, 14,
            ResManager.loadKDString("OR  = 任一触发", "WordReportGenerator_332", "qmc-pqt-8dcore", new Object[0]), "13");
        addVmlTextBox(vml, legendX + 4, legendY + 24, legendW - 8, 14,
            ResManager.loadKDString("AND = 全部触发", "WordReportGenerator_333", "qmc-pqt-8dcore", new Object[0]), "13");

        // The closing tags match the run, pict and group opened above, so the result is one
        // self-contained run fragment.
        vml.append("</v:group></w:pict></w:r>");
        return vml.toString();
    }

    /*
     * Builds Word VML drawing markup as text for fault-tree and fishbone diagrams, appending each
     * shape to a shared StringBuilder with absolute coordinates in points. For fault trees, the
     * measuring helpers count leaves, depth, height and width from the JSON children and gateType
     * fields. renderFtaVmlChildren then splits the horizontal space by leaf count and draws connector
     * lines, node boxes, gate ovals and arrows, recursing one level per gate. Badge helpers map
     * severity-like values to colors and draw small circles. buildFishboneVml lays out a spine, a head
     * box and alternating category branches inside one VML group.
     */

    // ====== 结构树渲染辅助方法（VML渲染） ======

    /**
     * 递归计算FTA树总叶子节点数
     */
    private int countFtaLeaves(JSONObject node) {
        // A null child still takes one leaf slot, so every sibling gets some width and totals stay
        // at least 1.
        if (node == null) return 1;
        com.alibaba.fastjson.JSONArray children = node.getJSONArray("children");
        String gate = node.getString("gateType");
        // A node with children but no gateType is treated as a leaf, matching the render code,
        // which only descends when a gate is present.
        if (children == null || children.isEmpty() || gate == null) return 1;
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            count += countFtaLeaves(child);
        }
        // Children always add at least 1 each, so this floor only matters for an empty loop.
        return Math.max(count, 1);
    }

    /**
     * 计算FTA子树渲染所需的总垂直高度
     */
    private int calcFtaRenderHeight(JSONObject node, int depth, int nodeW) {
        if (node == null) return 0;
        String name = node.getString("name");
        if (name == null) name = node.getString("id");
        if (name == null) name = "";
        // The line count wraps the estimated text width over the box width minus padding. For
        // example, nodeW 100 and textW 150 give usableW 90, 2 lines and nodeH 46.
        int textW = estimateVmlTextWidth(name, 7, 4);
        int usableW = Math.max(nodeW - 10, 16);
        int lines = Math.max((int)Math.ceil((double)textW / usableW), 1);
        int nodeH = lines * 17 + 12;
        nodeH = Math.max(nodeH, 32);
        String category = node.getString("category");
        // This reserves 18 for the category label, while renderFtaVmlChildren advances 16 for the
        // same label, so the estimate leaves slightly more room than the drawing uses.
        int catH = (category != null && !category.isEmpty()) ? 18 : 0;
        com.alibaba.fastjson.JSONArray children = node.getJSONArray("children");
        String gate = node.getString("gateType");
        if (children == null || children.isEmpty() || gate == null) {
            // A leaf adds 30 below its box, which matches the gate height (20) plus arrow height
            // (10). Continuing the example gives 46 + 30 = 76.
            return nodeH + catH + 20 + 10;
        }
        // 有子节点：自身高度 + 门高度 + 分支连线 + 最大子树高度
        int maxChildH = 0;
        for (int i = 0; i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            int childH = calcFtaRenderHeight(child, depth + 1, nodeW);
            maxChildH = Math.max(maxChildH, childH);
        }
        // The constants mirror the drawing order in renderFtaVmlChildren: a 6 gap to the gate, a
        // 20 gate, a 10 arrow, a 4 stub to the fork line and the 5 drop into each child box. Only
        // the tallest child subtree counts, because siblings sit side by side.
        return nodeH + catH + 6 + 20 + 10 + 4 + 5 + maxChildH;
    }

    /**
     * 递归计算树的最大深度
     */
    private int calcFtaTreeDepth(JSONObject node, int currentDepth) {
        // The depth check stops descent, so starting at 0 the result never exceeds 6 however deep
        // the JSON goes.
        if (node == null || currentDepth > 5) return currentDepth;
        com.alibaba.fastjson.JSONArray children = node.getJSONArray("children");
        String gate = node.getString("gateType");
        if (children == null || children.isEmpty() || gate == null) return currentDepth;
        // Having drawable children already means one level more than the current depth, even if
        // every child is null.
        int maxDepth = currentDepth + 1;
        for (int i = 0; i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            if (child != null) {
                maxDepth = Math.max(maxDepth, calcFtaTreeDepth(child, currentDepth + 1));
            }
        }
        return maxDepth;
    }

    /**
     * 递归计算子树所需的水平宽度
     * 如果节点有自己的子节点（深度未达限制），使用子树总宽度，否则使用节点自身宽度
     */
    private int calcFtaSubtreeWidth(com.alibaba.fastjson.JSONArray children, int depth, int nodeW, int gap) {
        // Past depth 4 the renderer stops drawing, so deeper levels are measured as a single node
        // width.
        if (children == null || children.isEmpty() || depth > 4) return nodeW;
        int count = children.size();
        int totalW = 0;
        for (int i = 0; i < count; i++) {
            JSONObject child = children.getJSONObject(i);
            if (child == null) { totalW += nodeW; continue; }
            // 实际节点宽度（根据文字自适应）
            String name = child.getString("name");
            if (name == null) name = child.getString("id");
            // Box width is the text estimate plus 8 padding, clamped to the range 30 to nodeW. For
            // example, an estimate of 50 gives 58, and a nameless node falls back to nodeW.
            int textW = name != null ? estimateVmlTextWidth(name, 7, 4) + 8 : nodeW;
            int actualNodeW = Math.max(textW, 30);
            actualNodeW = Math.min(actualNodeW, nodeW);
            com.alibaba.fastjson.JSONArray grandChildren = child.getJSONArray("children");
            String childGate = child.getString("gateType");
            // The subtree only widens the slot when it is wider than the node itself, and the
            // condition matches the render recursion (gate present, depth below 4).
            if (grandChildren != null && !grandChildren.isEmpty() && childGate != null && depth < 4) {
                int subW = calcFtaSubtreeWidth(grandChildren, depth + 1, nodeW, gap);
                totalW += Math.max(subW, actualNodeW);
            } else {
                totalW += actualNodeW;
            }
            // Gaps go only between siblings, so n children add n-1 gaps.
            if (i < count - 1) totalW += gap;
        }
        return totalW;
    }

    /**
     * 递归渲染FTA树节点到VML（使用roundrect+textbox，竖线+水平分叉线连接）
     * 连线风格：竖线从父节点中心向下，到达水平分叉线，
     * 再由水平分叉线向下分出多个子分支竖线
     */
    private void renderFtaVmlChildren(StringBuilder vml, com.alibaba.fastjson.JSONArray children, int parentCenterX, int topY, int depth, int coordW, int leafSlotW, int minGap) {
        // parentCenterX and topY locate the horizontal fork line. coordW is the width the parent
        // gives to this level, and it shrinks to each child's subtreeWidths value on recursion.
        if (children == null || children.isEmpty() || depth > 4) return;

        int count = children.size();
        // depth≤1 用13，更深用12（半磅单位）
        String fontSize = depth <= 1 ? "13" : "12";

        // 收集节点名称和叶子数
        String[] nodeNames = new String[count];
        int[] childLeafCounts = new int[count];
        int totalLeaves = 0;
        for (int i = 0; i < count; i++) {
            JSONObject child = children.getJSONObject(i);
            String name = "";
            if (child != null) {
                name = child.getString("name");
                if (name == null) name = child.getString("id");
                if (name == null) name = "";
            }
            nodeNames[i] = name;
            // Every count is at least 1, so totalLeaves is at least count and the proportional
            // division below never divides by zero.
            childLeafCounts[i] = countFtaLeaves(child);
            totalLeaves += childLeafCounts[i];
        }

        // === 按子树叶子数加权比例分配水平空间 ===
        int availableW = coordW - 10; // 总可用宽度
        int totalGap = (count - 1) * minGap;
        int distributableW = availableW - totalGap;

        // 每个兄弟节点的子树占用宽度（按叶子数比例）
        int[] subtreeWidths = new int[count];
        int usedW = 0;
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                // The last sibling takes whatever is left, so rounding losses land on it. Its
                // result can be small or negative before the leafSlotW floor lifts it.
                subtreeWidths[i] = distributableW - usedW;
            } else {
                subtreeWidths[i] = (int)((double)childLeafCounts[i] / totalLeaves * distributableW);
            }
            // The leafSlotW floor can push the sum past availableW, which the scaling step below
            // handles.
            subtreeWidths[i] = Math.max(subtreeWidths[i], leafSlotW);
            usedW += subtreeWidths[i];
        }

        // 容错：如果所有子树最小宽计算后超出可用宽度，则按比例缩小
        int totalW = 0;
        for (int i = 0; i < count; i++) {
            totalW += subtreeWidths[i];
            if (i < count - 1) totalW += minGap;
        }
        if (totalW > availableW) {
            // 按比例缩小
            double scale = (double)availableW / totalW;
            totalW = 0;
            for (int i = 0; i < count; i++) {
                subtreeWidths[i] = Math.max((int)(subtreeWidths[i] * scale), 28);
                totalW += subtreeWidths[i];
                if (i < count - 1) totalW += minGap;
            }
        }

        // 居中整个区域在 parentCenterX 下方
        int startX = parentCenterX - totalW / 2;
        if (startX < 3) startX = 3;

        // 计算每个节点的中心X坐标
        int[] nodeCenterXs = new int[count];
        int curX = startX;
        for (int i = 0; i < count; i++) {
            nodeCenterXs[i] = curX + subtreeWidths[i] / 2;
            curX += subtreeWidths[i] + minGap;
        }

        // 各节点宽度
        int[] nodeWidths = new int[count];
        for (int i = 0; i < count; i++) {
            // Subtracting minGap leaves visible space between neighbouring boxes inside each slot,
            // with a floor of 20. In the example the box widths are 99, 209 and 100.
            nodeWidths[i] = subtreeWidths[i] - minGap;
            nodeWidths[i] = Math.max(nodeWidths[i], 20);
        }

        // ====== 绘制水平分叉线（T型标准格式） ======
        if (count > 1) {
            // The fork line runs only between the outermost centres. A single child gets just its
            // own vertical drop.
            addVmlLine(vml, nodeCenterXs[0], topY, nodeCenterXs[count - 1], topY, "#BFBFBF", "1pt");
        }

        // ====== 渲染子节点 ======
        for (int i = 0; i < count; i++) {
            JSONObject child = children.getJSONObject(i);
            // Null children keep their reserved slot but draw nothing, so the fork line may end
            // above an empty space.
            if (child == null) continue;
            String name = nodeNames[i];
            String childGate = child.getString("gateType");
            com.alibaba.fastjson.JSONArray grandChildren = child.getJSONArray("children");
            String category = child.getString("category");

            int nw = nodeWidths[i];
            int nx = nodeCenterXs[i] - nw / 2;

            // 竖线（从水平分叉线向下到此子节点顶部）
            addVmlLine(vml, nodeCenterXs[i], topY, nodeCenterXs[i], topY + 5, "#BFBFBF", "1pt");

            // 子节点圆角矩形（白底描边），高度自适应内容
            int textW = estimateVmlTextWidth(name, 7, 4);
            int usableNodeW = Math.max(nw - 10, 16);
            // This uses the same wrap formula as calcFtaRenderHeight, here applied to the actual
            // box width rather than nodeW.
            int lines = Math.max((int)Math.ceil((double)textW / usableNodeW), 1);
            int nodeH = lines * 17 + 12;
            nodeH = Math.max(nodeH, 32);
            addVmlStrokedRoundRect(vml, nx, topY + 5, nw, nodeH, "#FFFFFF", "#BFBFBF", name, fontSize, "333333");

            // 类别标签（如果有，在矩形下方）
            int catH = 0;
            if (category != null && !category.isEmpty()) {
                // The category text goes through translateValue before display, and it sits in a
                // 14-high box right under the node.
                String catText = translateValue(category);
                addVmlTextBox(vml, nx, topY + 5 + nodeH, nw, 14, catText, "11");
                catH = 16;
            }

            // 递归：如果此子节点有子节点和门类型（未达深度限制），
            // 从节点框底部画一条竖线到门椭圆，再由门向下进入子树
            if (grandChildren != null && !grandChildren.isEmpty() && childGate != null && depth < 4) {
                int nodeBottom = topY + 5 + nodeH;
                // 门位置Y = 节点框底 + 类别高度 + 6pt间距
                int gateY = nodeBottom + catH + 6;
                int gateH = 20;
                // 从节点框底部画一条竖线到门上方
                addVmlLine(vml, nodeCenterXs[i], nodeBottom, nodeCenterXs[i], gateY, "#BFBFBF", "1pt");
                // 绘制门图形 + 箭头
                addVmlGateWithArrow(vml, nodeCenterXs[i], gateY, gateH, childGate);
                // 门底部Y = 门框上缘 + 20 + 箭头10
                int gateBottom = gateY + gateH + 10;
                // 分支起点Y = 门底部 + 4pt间距，分支水平线从该Y水平画到各子节点中心
                int nextChildY = gateBottom + 4;
                // 从门底部画竖线到水平分叉线
                addVmlLine(vml, nodeCenterXs[i], gateBottom, nodeCenterXs[i], nextChildY, "#BFBFBF", "1pt");
                // The child's slot width becomes the next level's coordW, so grandchildren are
                // spread only within their parent's share.
                renderFtaVmlChildren(vml, grandChildren, nodeCenterXs[i], nextChildY, depth + 1, subtreeWidths[i], leafSlotW, minGap);
            }
        }
    }

    /**
     * 绘制门椭圆（逻辑门节点），标签为门类型，VOTING 显示为 k/n
     * @param y    椭圆顶部Y
     * @param size 椭圆高度
     */
    private static void addVmlGate(StringBuilder vml, int centerX, int y, int size, String gateType) {
        // Only the exact uppercase "VOTING" is relabelled. Any other gate type, including null, is
        // shown as given, after escapeVmlXml.
        boolean isVoting = "VOTING".equals(gateType);
        String label = gateType;
        if (isVoting) {
            label = "k/n";
        }
        // The gate width is fixed at 40 whatever the label length, centred on centerX.
        int gateW = 40;
        int gateH = size;
        int gateX = centerX - gateW / 2;
        String escaped = escapeVmlXml(label);

        // 椭圆
        vml.append(String.format("<v:oval style=\"position:absolute;left:%d;top:%d;width:%d;height:%d\" fillcolor=\"#F0F0F0\" strokecolor=\"#999999\" strokeweight=\"1pt\">",
                gateX, y, gateW, gateH));
        vml.append("<v:textbox style=\"mso-fit-shape-to-text:f\" inset=\"0,0,0,0\">");
        vml.append("<w:txbxContent xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        vml.append("<w:p><w:pPr><w:jc w:val=\"center\"/><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"240\" w:lineRule=\"auto\"/></w:pPr>");
        vml.append("<w:r><w:rPr><w:rFonts w:ascii=\"Arial\" w:hAnsi=\"Arial\"/>");
        // A size of 18 half-points gives 9pt bold Arial.
        vml.append("<w:sz w:val=\"18\"/><w:szCs w:val=\"18\"/><w:b/><w:noProof/></w:rPr>");
        vml.append("<w:t>").append(escaped).append("</w:t>");
        vml.append("</w:r></w:p></w:txbxContent></v:textbox>");
        vml.append("</v:oval>");
    }

    /**
     * 门图形 + 门框下方的箭头（▽）
     */
    private static void addVmlGateWithArrow(StringBuilder vml, int centerX, int y, int size, String gateType) {
        addVmlGate(vml, centerX, y, size, gateType);

        // 箭头（textbox 模式：文本框紧接门框下方）
        int arrowY = y + size;
        int arrowW = 14;
        int arrowH = 10;
        int arrowX = centerX - arrowW / 2;
        vml.append(String.format("<v:rect style=\"position:absolute;left:%d;top:%d;width:%d;height:%d\" filled=\"f\" stroked=\"f\">",
                arrowX, arrowY, arrowW, arrowH));
        vml.append("<v:textbox style=\"mso-fit-shape-to-text:f\" inset=\"0,0,0,0\">");
        vml.append("<w:txbxContent xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        vml.append("<w:p><w:pPr><w:jc w:val=\"center\"/><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"200\" w:lineRule=\"auto\"/></w:pPr>");
        vml.append("<w:r><w:rPr><w:rFonts w:ascii=\"Arial\" w:hAnsi=\"Arial\"/>");
        vml.append("<w:sz w:val=\"16\"/><w:szCs w:val=\"16\"/><w:color w:val=\"999999\"/></w:rPr>");
        // This is a character reference for a downward white triangle, drawn as text in grey.
        vml.append("<w:t>&#x25BD;</w:t>");
        vml.append("</w:r></w:p></w:txbxContent></v:textbox>");
        vml.append("</v:rect>");
    }

    /**
     * Draws a rounded rectangle at a top-left corner. The text and its textbox are emitted only
     * when text is non-empty, so an empty name gives a bare box.
     */
    private static void addVmlStrokedRoundRect(StringBuilder vml, int x, int y, int w, int h, String fill, String strokeColor, String text, String fontSize, String fontColor) {
        // The doubled percent sign in the format string produces the literal "8%" arc size.
        vml.append(String.format("<v:roundrect style=\"position:absolute;left:%d;top:%d;width:%d;height:%d\" arcsize=\"8%%\" fillcolor=\"%s\" strokecolor=\"%s\" strokeweight=\"1pt\">",
                x, y, w, h, fill, strokeColor));
        if (text != null && !text.isEmpty()) {
            String escaped = escapeVmlXml(text);
            vml.append("<v:textbox style=\"mso-fit-shape-to-text:f\" inset=\"4pt,4pt,4pt,4pt\">");
            vml.append("<w:txbxContent xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
            vml.append("<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>");
            vml.append("<w:r><w:rPr>");
            vml.append("<w:rFonts w:eastAsia=\"Microsoft YaHei\" w:hint=\"eastAsia\"/>");
            vml.append("<w:sz w:val=\"").append(fontSize).append("\"/>");
            vml.append("<w:szCs w:val=\"").append(fontSize).append("\"/>");
            vml.append("<w:color w:val=\"").append(fontColor).append("\"/>");
            vml.append("</w:rPr>");
            // The preserve attribute keeps leading and trailing spaces of the escaped text.
            vml.append("<w:t xml:space=\"preserve\">").append(escaped).append("</w:t>");
            vml.append("</w:r></w:p></w:txbxContent></v:textbox>");
        }
        vml.append("</v:roundrect>");
    }

    /**
     * 在 VML 画布中绘制彩色圆点徽章
     * @param cx 中心X
     * @param cy 中心Y
     * @param radius 圆点半径
     * @param fillColor 填充色（#RRGGBB）
     * @param text 徽章文字
     * @param fontColor 字体颜色
     */
    private static void addVmlColorBadge(StringBuilder vml, int cx, int cy, int radius, String fillColor, String text, String fontColor) {
        // Converts the centre point and radius to the top-left corner and the diameter that the
        // oval style needs.
        int x = cx - radius;
        int y = cy - radius;
        int d = radius * 2;
        String escaped = escapeVmlXml(text);
        vml.append(String.format("<v:oval style=\"position:absolute;left:%d;top:%d;width:%d;height:%d\" fillcolor=\"%s\" stroked=\"f\">",
                x, y, d, d, fillColor));
        vml.append("<v:textbox style=\"mso-fit-shape-to-text:f\" inset=\"0,0,0,0\">");
        vml.append("<w:txbxContent xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        vml.append("<w:p><w:pPr><w:jc w:val=\"center\"/><w:spacing w:before=\"0\" w:after=\"0\" w:line=\"200\" w:lineRule=\"auto\"/></w:pPr>");
        vml.append("<w:r><w:rPr>");
        vml.append("<w:rFonts w:eastAsia=\"Microsoft YaHei\" w:hint=\"eastAsia\"/>");
        // Badge text is fixed at 6pt bold regardless of the radius.
        vml.append("<w:sz w:val=\"12\"/><w:szCs w:val=\"12\"/>");
        vml.append("<w:color w:val=\"").append(fontColor).append("\"/>");
        vml.append("<w:b/>");
        vml.append("</w:rPr>");
        vml.append("<w:t>").append(escaped).append("</w:t>");
        vml.append("</w:r></w:p></w:txbxContent></v:textbox>");
        vml.append("</v:oval>");
    }

    /**
     * 在 FTA 节点树中渲染彩色徽章
     * 基于 severity(S) / occurrence(O) / detection(D) / probability / risk_level / rpn / tags 字段
     */
    private void renderFtaColorBadges(StringBuilder vml, JSONObject node, int centerX, int badgeY, int nodeW) {
        if (node == null) return;
        // 收集所有待显示的徽章标签
        List<String[]> badges = new ArrayList<>();

        // 1. severity → S 徽章
        addBadgeIfPresent(badges, node, "severity", "S");
        // 2. occurrence → O 徽章
        addBadgeIfPresent(badges, node, "occurrence", "O");
        // 3. detection → D 徽章
        addBadgeIfPresent(badges, node, "detection", "D");
        // 4. probability → P 徽章
        addBadgeIfPresent(badges, node, "probability", "P");
        // 5. risk_level → R 徽章
        addBadgeIfPresent(badges, node, "risk_level", "R");
        // 6. rpn → RPN 徽章
        addBadgeIfPresent(badges, node, "rpn", "RPN");

        // 7. tags 数组
        if (badges.isEmpty()) {
            com.alibaba.fastjson.JSONArray tags = node.getJSONArray("tags");
            if (tags != null && !tags.isEmpty()) {
                for (int t = 0; t < tags.size(); t++) {
                    Object tagObj = tags.get(t);
                    if (tagObj instanceof JSONObject) {
                        JSONObject tag = (JSONObject) tagObj;
                        String label = tag.getString("label");
                        String color = tag.getString("color");
                        // The tag label falls back from label to name to text. A missing color is
                        // derived from the label through getBadgeColorByValue.
                        if (label == null) label = tag.getString("name");
                        if (label == null) label = tag.getString("text");
                        if (label != null && !label.isEmpty()) {
                            if (color == null) {
                                color = getBadgeColorByValue(label);
                            }
                            badges.add(new String[]{label, color});
                        }
                    } else if (tagObj instanceof String) {
                        String tagStr = (String) tagObj;
                        // A plain string tag is added even when it is empty, unlike object tags.
                        badges.add(new String[]{tagStr, getBadgeColorByValue(tagStr)});
                    }
                }
            }
        }

        if (badges.isEmpty()) return;

        // 绘制徽章（横向排列，居中在 centerX 下方）
        int badgeRadius = 8;
        int badgeGap = 4;
        // For example, 3 badges of radius 8 with gap 4 span 56. Starting at centerX - 28 + 8,
        // their centres fall at centerX - 20, centerX and centerX + 20.
        int totalBadgeW = badges.size() * (badgeRadius * 2) + (badges.size() - 1) * badgeGap;
        int startBadgeX = centerX - totalBadgeW / 2 + badgeRadius;

        for (int b = 0; b < badges.size(); b++) {
            String[] badge = badges.get(b);
            String text = badge[0];
            String color = badge[1];
            int bx = startBadgeX + b * (badgeRadius * 2 + badgeGap);
            // badgeY is the top of the row, and the radius is added to get each circle's centre.
            addVmlColorBadge(vml, bx, badgeY + badgeRadius, badgeRadius, color, text, "FFFFFF");
        }
    }

    /**
     * 如果节点字段有值，添加对应徽章到列表
     */
    private void addBadgeIfPresent(List<String[]> badges, JSONObject node, String field, String prefix) {
        String value = node.getString(field);
        // Missing and empty fields add nothing, so the badge list may stay empty.
        if (value == null || value.isEmpty()) return;
        // 将数值转为简短标签
        String displayText = translateValue(value);
        if (displayText.equals(value)) {
            // 无翻译时校验是否为数字
            try { Integer.parseInt(value); displayText = value.toString(); } catch (NumberFormatException ignored) {}
        }
        // 截断长文本只取前两个字符
        if (displayText.length() > 2) {
            displayText = displayText.substring(0, 2);
        }
        // The color comes from the raw field value, not the shortened display text.
        String color = getBadgeColorByValue(value);
        badges.add(new String[]{displayText, color});
    }

    /**
     * 根据值内容返回徽章颜色
     * 高=红 #E74C3C，中高=深橙 #E67E22，中=橙 #F39C12，低=蓝 #3498DB，可忽略/极低=绿 #27AE60
     */
    private static String getBadgeColorByValue(String value) {
        if (value == null) return "#999999";
        // Checks run in order and the first match wins. The keyword texts come from
        // ResManager.loadKDString, so what matches follows the resource entry for each key.
        String v = value.toLowerCase().trim();
        // 高 / 严重 / Critical
        if (v.contains(ResManager.loadKDString("高", "WordReportGenerator_295", "qmc-pqt-8dcore", new Object[0])) || v.contains("high") || v.contains(ResManager.loadKDString("严重", "WordReportGenerator_334", "qmc-pqt-8dcore", new Object[0])) || v.contains("critical")) {
            return "#E74C3C";
        }
        // 中高 / Medium-High
        else if (v.contains(ResManager.loadKDString("中高", "WordReportGenerator_335", "qmc-pqt-8dcore", new Object[0])) || v.contains("medium-high")) {
            return "#E67E22";
        }
        // 中 / Medium / Moderate
        else if (v.contains(ResManager.loadKDString("中", "WordReportGenerator_296", "qmc-pqt-8dcore", new Object[0])) || v.contains("medium") || v.contains("moderate")) {
            return "#F39C12";
        }
        // 低 / Low
        else if (v.contains(ResManager.loadKDString("低", "WordReportGenerator_297", "qmc-pqt-8dcore", new Object[0])) || v.contains("low")) {
            return "#3498DB";
        }
        // 可忽略 / 极低 / Minor
        else if (v.contains(ResManager.loadKDString("可", "WordReportGenerator_336", "qmc-pqt-8dcore", new Object[0])) || v.contains("negligible") || v.contains(ResManager.loadKDString("极", "WordReportGenerator_337", "qmc-pqt-8dcore", new Object[0])) || v.contains("minor")) {
            return "#27AE60";
        } else {
            // 数字型：如果纯数字，根据大小判断
            try {
                // Applies only when no keyword matched and the trimmed value is an integer. For
                // example, 1 to 3 give blue, 5 gives orange, 7 or 8 give dark orange, and 9 or
                // more give red.
                int num = Integer.parseInt(v);
                if (num <= 3) return "#3498DB";      // 低→蓝
                if (num <= 6) return "#F39C12";      // 中→橙
                if (num <= 8) return "#E67E22";      // 中高→深橙
                return "#E74C3C";                    // 高→红
            } catch (NumberFormatException ignored) {}
        }
        // Non-numeric text that matches no keyword gets grey #95A5A6, while a null value gets
        // #999999 above.
        return "#95A5A6";
    }

    // ====== 鱼骨图渲染辅助方法 ======

    /**
     * 构建一个鱼骨图的VML内容（内嵌到Word文档中）
     */
    private String buildFishboneVml(JSONObject fishbone) {
        String problem = fishbone.getString("name");
        // The head text falls back from name to id. If both are missing, the head box gets an
        // empty string.
        if (problem == null || problem.isEmpty()) {
            problem = fishbone.getString("id");
        }
        JSONArray categories = fishbone.getJSONArray("children");
        // With no categories, nothing at all is emitted, not even an empty group.
        if (categories == null || categories.isEmpty()) return "";

        int totalCats = categories.size();
        String[] colors = FISHBONE_COLORS;

        // 布局参数（逻辑坐标）
        int coordW = 468;   // 6.5 inch * 72 pt/inch
        // coordsize equals the group size in pt, so one logical unit is one point in every
        // coordinate below.
        int coordH = 280;
        int boneY = 140;    // 主骨中线 Y
        int boneLeft = 50;  // 主骨起点 X
        int boneRight = 350; // 主骨终点 X（右侧为问题框预留空间）
        int topY = 15;      // 上骨线 Y
        int botY = 250;     // 下骨线 Y

        StringBuilder v = new StringBuilder();
        // 居中对齐 VML group
        v.append("<w:r><w:rPr><w:noProof/></w:rPr><w:pict>");
        // The auto left and right margins centre the group horizontally.
        v.append(String.format("<v:group style=\"width:%dpt;height:%dpt;margin-left:auto;margin-right:auto\" coordsize=\"%d,%d\"",
                coordW, coordH, coordW, coordH));
        v.append(" xmlns:v=\"urn:schemas-microsoft-com:vml\">");

        // 主骨
        addVmlLine(v, boneLeft, boneY, boneRight, boneY, "#1C4E80", "3pt");
        // 问题框
        String headText = problem != null ? problem : "";
        // 去除前缀 "Root:" 或 "Root："（全角冒号）
        if (headText.startsWith("Root:")) {
            // "Root:" is five characters, so substring(5) removes exactly the prefix before
            // trimming.
            headText = headText.substring(5).trim();
        }
        // The escape is the full-width colon, which is also one character, so the same substring
        // length applies.
        if (headText.startsWith("Root\uff1a")) {
            headText = headText.substring(5).trim();
        }
        // 问题框位于 boneRight+5，扩展到画布右边约10pt
        int headW = coordW - boneRight - 10;
        int headH = 40;
        addVmlRoundRect(v, boneRight + 5, boneY - headH / 2, headW, headH, "#CC0000", headText, "14", "FFFFFF");

        // 类别分支（交替上下）
        List<Integer> topIdxs = new ArrayList<>();
        List<Integer> botIdxs = new ArrayList<>();
        for (int i = 0; i < totalCats; i++) {
            // Even-indexed categories go above the spine and odd ones below. Each side receives
            // its own count and position, so the branches are spaced per side.
            if (i % 2 == 0) topIdxs.add(i);
            else botIdxs.add(i);
        }

        // 上面分支
        for (int ti = 0; ti < topIdxs.size(); ti++) {
            int ci = topIdxs.get(ti);
            // The color uses the category's overall index ci, not its position on its side, so
            // neighbouring top and bottom branches get different colors.
            renderFishboneBranchVml(v, categories.getJSONObject(ci), colors[ci % colors.length],
                boneLeft, boneRight, boneY, topY, topIdxs.size(), ti, true);
        }
        // 下面分支
        for (int bi = 0; bi < botIdxs.size(); bi++) {
            int ci = botIdxs.get(bi);
            renderFishboneBranchVml(v, categories.getJSONObject(ci), colors[ci % colors.length],
                boneLeft, boneRight, boneY, botY, botIdxs.size(), bi, false);
        }

        // Closes the group, pict and run opened above. The returned string is a complete run ready
        // to insert into a paragraph.
        v.append("</v:group></w:pict></w:r>");
        return v.toString();
    }

    /*
     * Produces the Word (DOCX) form of an 8D report. The first part turns fishbone data into VML
     * shapes: lines, rounded boxes and text boxes, with widths estimated from character counts. The
     * drawings are added by unzipping the DOCX in memory and replacing the paragraph that holds a
     * placeholder in word/document.xml with a centred paragraph carrying the VML. The second part
     * prepares the report JSON: it reorders five_why, adds a "Why " prefix to levels, strips fields
     * from team members, and turns keys into English labels through labelMap, which must be filled
     * before any label is formatted.
     */

    // ==================== 鱼骨图 VML 绘制方法 ====================

    /** 渲染鱼骨图的单个分支并生成VML */
    private void renderFishboneBranchVml(StringBuilder vml, JSONObject cat, String color,
                                          int boneLeft, int boneRight, int boneY, int edgeY,
                                          int branchCount, int branchIdx, boolean isTop) {
        // A null category draws nothing, which leaves its slot empty instead of shifting the other
        // branches along.
        if (cat == null) return;
        String catName = cat.getString("name");
        // The name falls back to the id. If both are null, the box is drawn empty at the minimum
        // width.
        if (catName == null || catName.isEmpty()) catName = cat.getString("id");
        catName = extractChineseNameWord(catName);
        JSONArray causes = cat.getJSONArray("children");

        // 计算分支在鱼骨上的连接点
        int connectX = boneLeft + (boneRight - boneLeft) * (branchIdx * 2 + 1) / (branchCount * 2);
        int branchSlope = 30; // 水平偏移，形成斜杠

        // 斜杠方向：上分支向左上，下分支向左下
        int endX = connectX - branchSlope;
        // Top branches end 10 units below edgeY and bottom branches 10 units above it (VML y grows
        // downward), so the slash stops short of the edge line.
        int endY = isTop ? edgeY + 10 : edgeY - 10;

        // 画斜杠
        addVmlLine(vml, connectX, boneY, endX, endY, color, "2pt");

        // 在斜杠端点渲染分类名称
        int catTextW = estimateVmlTextWidth(catName, 12, 7);
        // The width is 12 per non-ASCII char plus 7 per ASCII char, plus 16 padding, with a floor
        // of 40. "机" gives 12+16=28, raised to 40; "Machine" gives 49+16=65.
        int catW = Math.max(catTextW + 16, 40);
        int catH = 22;
        int catX = endX - catW / 2; // 居中于斜杠端点
        // A top box ends 3 units past edgeY (edgeY-22+3 plus a height of 22), and a bottom box
        // starts 3 units before edgeY, so the box overlaps the slash end.
        int catY = isTop ? (edgeY - catH + 3) : (edgeY - 3);
        addVmlRoundRect(vml, catX, catY, catW, catH, color, catName, "18", "FFFFFF");

        // 在斜杠上渲染原因标签（最多3个）
        if (causes != null && !causes.isEmpty()) {
            // Only the first three causes are drawn; any further children are ignored.
            int maxCauses = Math.min(causes.size(), 3);
            for (int j = 0; j < maxCauses; j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String cName = cause.getString("name");
                if (cName == null || cName.isEmpty()) cName = cause.getString("id");
                if (cName != null && !cName.isEmpty()) {
                    // 原因点位于斜杠上
                    double t = (double)(j + 1) / (maxCauses + 1);
                    int ptX = (int)(connectX + t * (endX - connectX));
                    int ptY = (int)(boneY + t * (endY - boneY));

                    // 画水平小线
                    int tickLen = 80; // 水平线长度
                    // The tick's left end is clamped to 2, so near the left edge the tick is
                    // shorter than 80.
                    int tickLeftX = Math.max(ptX - tickLen, 2);
                    addVmlLine(vml, tickLeftX, ptY, ptX, ptY, color, "0.75pt");

                    // 原因名称文字框
                    int boxW = 80;
                    int boxH = 24; // 单行文字高度
                    // 上分支的文字放在水平线上方，下分支的放在下方
                    int textX = tickLeftX;
                    // Text sits 2 units above the tick on top branches and 2 units below it on
                    // bottom branches, so it never covers the line.
                    int textY = isTop ? (ptY - boxH - 2) : (ptY + 2);
                    // Cause names go through neither extractChineseNameWord nor truncation; a long
                    // name simply wraps inside the fixed 80x24 box.
                    addVmlTextBox(vml, textX, textY, boxW, boxH, cName, "12");
                }
            }
        }
    }

    // ==================== VML 辅助方法 ====================

    /**
     * 估算VML文本宽度（磅）
     */
    private static int estimateVmlTextWidth(String text, int cjkCharW, int asciiCharW) {
        // Any UTF-16 char above 127 counts as wide, accented Latin letters included, and a
        // surrogate pair counts twice. Null or empty text measures 0.
        if (text == null || text.isEmpty()) return 0;
        int w = 0;
        for (char c : text.toCharArray()) {
            w += (c > 127 ? cjkCharW : asciiCharW);
        }
        return w;
    }

    /**
     * 截断文本使其适应指定宽度（磅），超出加"..."
     */
    private static String truncateToFit(String text, int maxWidthPt, int cjkCharW, int asciiCharW) {
        if (text == null || text.isEmpty()) return "";
        int w = 0;
        // Room for "..." is reserved at three ASCII widths on every char, so text is cut as soon
        // as the running width plus the ellipsis exceeds the limit. With limit 30, CJK 12 and
        // ASCII 7, a CJK first char gives 12+21=33, so the result is "..." alone; "ab" gives
        // "a...".
        int ellipsisW = asciiCharW * 3;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            w += (c > 127 ? cjkCharW : asciiCharW);
            if (w + ellipsisW > maxWidthPt) {
                return text.substring(0, i) + "...";
            }
        }
        return text;
    }

    /**
     * 从可能包含英文原名的名称中只提取中文名称
     * 例如："机械（Machine）" -> "机械"
     * 不含中文时，将常见的英文分类名映射为人/机/料/法/环/测
     */
    private static String extractChineseNameWord(String name) {
        if (name == null || name.isEmpty()) return "";
        java.lang.StringBuilder zh = new java.lang.StringBuilder();
        for (char c : name.toCharArray()) {
            // Every non-ASCII char is kept except full-width parentheses, so "机械（Machine）" becomes
            // "机械". In mixed text all ASCII is dropped, digits and spaces included.
            if (c > 127 && c != '（' && c != '）' && c != '(' && c != ')') {
                zh.append(c);
            }
        }
        if (zh.length() > 0) return zh.toString();
        // English mapping is tried only when no non-ASCII char exists. The text is lowercased and
        // trimmed, then matched as a whole word or as a prefix followed by a space or "(":
        // "Machine (M)" maps to 机. An unmatched name is returned untrimmed.
        String lower = name.toLowerCase().trim();
        // Each result is loaded through ResManager, so it can be localized; the Chinese literal is
        // the default.
        if (lower.equals("man") || lower.startsWith("man ") || lower.startsWith("man(") || lower.equals("manpower") || lower.equals("people")) return ResManager.loadKDString("人", "WordReportGenerator_263", "qmc-pqt-8dcore", new Object[0]);
        if (lower.equals("machine") || lower.startsWith("machine ") || lower.startsWith("machine(") || lower.equals("equipment")) return ResManager.loadKDString("机", "WordReportGenerator_264", "qmc-pqt-8dcore", new Object[0]);
        if (lower.equals("material") || lower.startsWith("material ") || lower.startsWith("material(") || lower.equals("materials")) return ResManager.loadKDString("料", "WordReportGenerator_265", "qmc-pqt-8dcore", new Object[0]);
        if (lower.equals("method") || lower.startsWith("method ") || lower.startsWith("method(") || lower.equals("methods") || lower.equals("process")) return ResManager.loadKDString("法", "WordReportGenerator_266", "qmc-pqt-8dcore", new Object[0]);
        if (lower.equals("environment") || lower.startsWith("environment ") || lower.startsWith("environment(") || lower.equals("milieu")) return ResManager.loadKDString("环", "WordReportGenerator_267", "qmc-pqt-8dcore", new Object[0]);
        if (lower.equals("measurement") || lower.startsWith("measurement ") || lower.startsWith("measurement(") || lower.equals("measure")) return ResManager.loadKDString("测", "WordReportGenerator_268", "qmc-pqt-8dcore", new Object[0]);
        return name;
    }

    /**
     * VML直线
     */
    private static void addVmlLine(StringBuilder vml, int x1, int y1, int x2, int y2, String color, String weight) {
        // Colour and weight are inserted without escaping, so callers must pass values that are
        // safe inside an attribute.
        vml.append(String.format("<v:line from=\"%d,%d\" to=\"%d,%d\" strokecolor=\"%s\" strokeweight=\"%s\"/>",
                x1, y1, x2, y2, color, weight));
    }

    /**
     * VML圆角矩形，可带居中加粗文字
     */
    private static void addVmlRoundRect(StringBuilder vml, int x, int y, int w, int h,
                                          String fill, String text, String fontSize, String fontColor) {
        // "%%" in the format yields a literal "%", giving an arc size of 10%. The shape has no
        // stroke, so only the fill outlines it.
        vml.append(String.format("<v:roundrect style=\"position:absolute;left:%d;top:%d;width:%d;height:%d\" arcsize=\"10%%\" fillcolor=\"%s\" stroked=\"f\">",
                x, y, w, h, fill));
        // Null or empty text leaves a plain filled shape with no textbox element.
        if (text != null && !text.isEmpty()) {
            String escaped = escapeVmlXml(text);
            // mso-fit-shape-to-text:f 表示形状不随文本调整大小
            vml.append("<v:textbox style=\"mso-fit-shape-to-text:f\" inset=\"4pt,4pt,4pt,4pt\">");
            // The namespace is declared inline so the fragment stays valid wherever it is spliced
            // into the document XML.
            vml.append("<w:txbxContent xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
            // 文字居中对齐
            vml.append("<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>");
            vml.append("<w:r><w:rPr>");
            vml.append("<w:rFonts w:eastAsia=\"Microsoft YaHei\" w:hint=\"eastAsia\"/>");
            // w:sz is in half-points, so "18" means 9pt. szCs gets the same value so
            // complex-script runs match.
            vml.append("<w:sz w:val=\"").append(fontSize).append("\"/>");
            vml.append("<w:szCs w:val=\"").append(fontSize).append("\"/>");
            vml.append("<w:color w:val=\"").append(fontColor).append("\"/>");
            vml.append("<w:b/>");
            vml.append("</w:rPr>");
            vml.append("<w:t xml:space=\"preserve\">").append(escaped).append("</w:t>");
            vml.append("</w:r></w:p></w:txbxContent></v:textbox>");
        }
        vml.append("</v:roundrect>");
    }

    /**
     * VML无填充无边框文本框
     */
    private static void addVmlTextBox(StringBuilder vml, int x, int y, int w, int h, String text, String fontSize) {
        // Null text becomes an empty run. With no fill and no stroke, only the text is visible.
        String escaped = escapeVmlXml(text);
        vml.append(String.format("<v:rect style=\"position:absolute;left:%d;top:%d;width:%d;height:%d\" filled=\"f\" stroked=\"f\">",
                x, y, w, h));
        // mso-fit-shape-to-text:f 表示形状不随文本调整大小
        vml.append("<v:textbox style=\"mso-fit-shape-to-text:f\" inset=\"2pt,1pt,2pt,1pt\">");
        vml.append("<w:txbxContent xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        // 不设置对齐，使用默认左对齐
        vml.append("<w:p><w:r><w:rPr>");
        vml.append("<w:rFonts w:eastAsia=\"Microsoft YaHei\" w:hint=\"eastAsia\"/>");
        vml.append("<w:sz w:val=\"").append(fontSize).append("\"/>");
        vml.append("<w:szCs w:val=\"").append(fontSize).append("\"/>");
        vml.append("</w:rPr>");
        vml.append("<w:t xml:space=\"preserve\">").append(escaped).append("</w:t>");
        vml.append("</w:r></w:p></w:txbxContent></v:textbox>");
        vml.append("</v:rect>");
    }

    /**
     * VML多行文本框
     * 第一行加粗，后续行使用较小字号和灰色
     */
    private static void addVmlMultiLineTextBox(StringBuilder vml, int x, int y, int w, int h, String text, String fontSize) {
        // 按换行符拆分为多行
        String[] lines = text.split("\n");
        vml.append(String.format("<v:rect style=\"position:absolute;left:%d;top:%d;width:%d;height:%d\" filled=\"f\" stroked=\"f\">",
                x, y, w, h));
        // mso-fit-shape-to-text:f 表示形状不随文本调整大小
        vml.append("<v:textbox style=\"mso-fit-shape-to-text:f\" inset=\"0pt,0pt,0pt,0pt\">");
        vml.append("<w:txbxContent xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
        for (int i = 0; i < lines.length; i++) {
            String escaped = escapeVmlXml(lines[i]);
            vml.append("<w:p><w:r><w:rPr>");
            vml.append("<w:rFonts w:eastAsia=\"Microsoft YaHei\" w:hint=\"eastAsia\"/>");
            if (i == 0) {
                // 第一行：指定字号、加粗
                vml.append("<w:sz w:val=\"").append(fontSize).append("\"/>");
                vml.append("<w:szCs w:val=\"").append(fontSize).append("\"/>");
                vml.append("<w:b/>");
            } else {
                // 后续行：小字号、灰色
                int subSize = Math.max(Integer.parseInt(fontSize) - 3, 12);
                vml.append("<w:sz w:val=\"").append(subSize).append("\"/>");
                vml.append("<w:szCs w:val=\"").append(subSize).append("\"/>");
                vml.append("<w:color w:val=\"888888\"/>");
            }
            vml.append("</w:rPr>");
            vml.append("<w:t xml:space=\"preserve\">").append(escaped).append("</w:t>");
            vml.append("</w:r></w:p>");
        }
        vml.append("</w:txbxContent></v:textbox>");
        vml.append("</v:rect>");
    }

    /**
     * VML XML转义
     */
    private static String escapeVmlXml(String text) {
        // Escaping &, <, > and " is enough for element text and double-quoted attributes. Null
        // becomes "".
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.toString();
    }

    // ==================== VML 注入方法 ====================

    /**
     * 将VML鱼骨图注入DOCX字节数组，替换 %%FISHBONE_PLACEHOLDER%% 占位段落
     *
     * @param docxBytes 原始DOCX字节
     * @param fishbone  鱼骨图JSON
     * @return 注入VML后的DOCX字节
     */
    private byte[] injectFishboneVml(byte[] docxBytes, JSONObject fishbone) {
        // With no data, or an empty drawing, the same array is returned, so the placeholder text
        // stays visible in the document.
        if (fishbone == null || fishbone.isEmpty()) return docxBytes;
        String vmlXml = buildFishboneVml(fishbone);
        if (vmlXml.isEmpty()) return docxBytes;

        // This centred paragraph replaces the whole placeholder paragraph, so no empty or leftover
        // paragraph remains.
        String replacementParagraph = "<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>" + vmlXml + "</w:p>";

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(docxBytes);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            ZipInputStream zis = new ZipInputStream(bais);
            ZipOutputStream zos = new ZipOutputStream(result);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Only the entry name is copied, so the output uses ZipOutputStream's default
                // DEFLATED method with new timestamps. Entry order is kept.
                zos.putNextEntry(new ZipEntry(entry.getName()));
                if ("word/document.xml".equals(entry.getName())) {
                    ByteArrayOutputStream xmlBaos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = zis.read(buf)) != -1) xmlBaos.write(buf, 0, len);
                    String xml = xmlBaos.toString("UTF-8");
                    int idx = xml.indexOf(FISHBONE_PLACEHOLDER);
                    if (idx >= 0) {
                        // The search tries "<w:p>" first and falls back to "<w:p " for paragraphs
                        // with attributes. "<w:pPr>" matches neither pattern.
                        int pStart = xml.lastIndexOf("<w:p>", idx);
                        if (pStart < 0) pStart = xml.lastIndexOf("<w:p ", idx);
                        // Only the first placeholder occurrence and its nearest closing tag are
                        // replaced.
                        int pEnd = xml.indexOf("</w:p>", idx);
                        // If either boundary is missing, the XML is written back unchanged.
                        if (pStart >= 0 && pEnd >= 0) {
                            pEnd += "</w:p>".length();
                            xml = xml.substring(0, pStart) + replacementParagraph + xml.substring(pEnd);
                        }
                    }
                    zos.write(xml.getBytes("UTF-8"));
                } else {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = zis.read(buf)) != -1) zos.write(buf, 0, len);
                }
                zos.closeEntry();
            }
            // Closing the ZipOutputStream writes the central directory, so toByteArray must come
            // after it or the archive is incomplete.
            zis.close();
            zos.close();
            return result.toByteArray();
        } catch (Exception e) {
            logger.error("VML鱼骨图注入失败", e);
            return docxBytes;
        }
    }

    /**
     * 将VML故障树注入DOCX字节数组，替换 %%FTA_PLACEHOLDER%% 占位段落
     *
     * @param docxBytes 原始DOCX字节
     * @param fta       故障树JSON
     * @return 注入VML后的DOCX字节
     */
    private byte[] injectFtaVml(byte[] docxBytes, JSONObject fta) {
        // Works the same way as the fishbone injection but looks for the fault-tree placeholder;
        // it returns the input unchanged when there is nothing to draw.
        if (fta == null || fta.isEmpty()) return docxBytes;
        String vmlXml = buildFtaVml(fta);
        if (vmlXml.isEmpty()) return docxBytes;

        String replacementParagraph = "<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>" + vmlXml + "</w:p>";

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(docxBytes);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            ZipInputStream zis = new ZipInputStream(bais);
            ZipOutputStream zos = new ZipOutputStream(result);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                zos.putNextEntry(new ZipEntry(entry.getName()));
                if ("word/document.xml".equals(entry.getName())) {
                    ByteArrayOutputStream xmlBaos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = zis.read(buf)) != -1) xmlBaos.write(buf, 0, len);
                    String xml = xmlBaos.toString("UTF-8");
                    int idx = xml.indexOf(FTA_PLACEHOLDER);
                    if (idx >= 0) {
                        int pStart = xml.lastIndexOf("<w:p>", idx);
                        if (pStart < 0) pStart = xml.lastIndexOf("<w:p ", idx);
                        int pEnd = xml.indexOf("</w:p>", idx);
                        if (pStart >= 0 && pEnd >= 0) {
                            pEnd += "</w:p>".length();
                            xml = xml.substring(0, pStart) + replacementParagraph + xml.substring(pEnd);
                        }
                    }
                    zos.write(xml.getBytes("UTF-8"));
                } else {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = zis.read(buf)) != -1) zos.write(buf, 0, len);
                }
                zos.closeEntry();
            }
            zis.close();
            zos.close();
            return result.toByteArray();
        } catch (Exception e) {
            logger.error("VML故障树注入失败", e);
            return docxBytes;
        }
    }

    /** 按FIVE_WHY_ORDER重排five_why中的各项，并为why_level值补充"Why "前缀 */
    private void reorderAndCleanFiveWhy(JSONObject json) {
        // A missing or empty five_why leaves the JSON untouched.
        JSONObject fiveWhy = json.getJSONObject("five_why");
        if (fiveWhy == null || fiveWhy.isEmpty()) return;
        // 先按预定顺序放入，再追加其余key
        JSONObject ordered = new JSONObject(new LinkedHashMap<String, Object>());
        for (String key : FIVE_WHY_ORDER) {
            if (fiveWhy.containsKey(key)) {
                ordered.put(key, fiveWhy.get(key));
            }
        }
        for (String key : fiveWhy.keySet()) {
            if (!ordered.containsKey(key)) {
                ordered.put(key, fiveWhy.get(key));
            }
        }
        // Calling put on an existing key does not change the structure of the LinkedHashMap, so
        // rewriting values while iterating is allowed.
        for (Map.Entry<String, Object> entry : ordered.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) value;
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.containsKey("why_level")) {
                        Object val = jsonObject.get("why_level");
                        // 仅格式化，不替换或删除字段
                        if (val != null && !"".equals(val) && !"null".equals(String.valueOf(val))) {
                            String strVal = String.valueOf(val);
                            if (!strVal.startsWith("Why ")) {
                                jsonObject.put("why_level", "Why " + strVal);
                            }
                        }
                    }
                }
            }
            ordered.put(entry.getKey(), value);
        }
        // The original five_why is replaced by the reordered object.
        json.put("five_why", ordered);
    }

    /** 从JSONArray中移除指定字段（返回新数组和新对象，不修改源对象） */
    private JSONArray removeFieldsFromArray(JSONArray arr, Set<String> fields) {
        // Non-object items are copied as they are. Objects are shallow-copied without the listed
        // keys, matched case-sensitively, so nested values are still shared.
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.size(); i++) {
            Object item = arr.get(i);
            if (!(item instanceof JSONObject)) {
                result.add(item);
                continue;
            }
            JSONObject src = (JSONObject) item;
            JSONObject copy = new JSONObject(new LinkedHashMap<String, Object>());
            for (String k : src.keySet()) {
                if (!fields.contains(k)) {
                    copy.put(k, src.get(k));
                }
            }
            result.add(copy);
        }
        return result;
    }

    /** 从JSONArray中移除指定单个字段（返回新数组和新对象，不修改源对象） */
    private JSONArray removeFieldFromArray(JSONArray arr, String field) {
        // Same as removeFieldsFromArray but for one key, compared exactly.
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.size(); i++) {
            Object item = arr.get(i);
            if (!(item instanceof JSONObject)) {
                result.add(item);
                continue;
            }
            JSONObject src = (JSONObject) item;
            JSONObject copy = new JSONObject(new LinkedHashMap<String, Object>());
            for (String k : src.keySet()) {
                if (!field.equals(k)) {
                    copy.put(k, src.get(k));
                }
            }
            result.add(copy);
        }
        return result;
    }

    /** 从团队成员数组中移除TEAM_REMOVE_KEYS中的字段（不区分大小写，且只移除直接子级的key）
     *  用新建的数组替换json中的原数组，空成员被跳过 */
    private void removeFieldsFromTeamArray(JSONObject json, String teamKey) {
        JSONArray team = json.getJSONArray(teamKey);
        if (team == null || team.isEmpty()) return;
        JSONArray cleaned = new JSONArray();
        for (int i = 0; i < team.size(); i++) {
            JSONObject src = team.getJSONObject(i);
            // Null members are dropped, so the cleaned array can be shorter than the source and
            // indexes shift.
            if (src == null) continue;
            JSONObject copy = new JSONObject(new LinkedHashMap<String, Object>());
            for (String k : src.keySet()) {
                // Lowercasing the key lets "ID" or "Id" be removed when the set holds "id".
                if (!TEAM_REMOVE_KEYS.contains(k.toLowerCase())) {
                    copy.put(k, src.get(k));
                }
            }
            cleaned.add(copy);
        }
        // A new array replaces the old one under the same key; the source member objects are not
        // modified.
        json.put(teamKey, cleaned);
    }

    /** 格式化标签
     *  优先查英文映射表（labelMap），未找到则按分词首字母大写生成，
     *  如 client_impact → Client Impact */
    private String formatLabel(String key) {
        if (key == null) return "";
        // 先查英文映射
        String label = labelMap.get(key);
        if (label != null) return label;
        // 驼峰转蛇形再查一次（如 clientImpact → client_impact）
        String snake = key.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
        label = labelMap.get(snake);
        if (label != null) return label;
        // 兜底：下划线/连字符 → 空格 + 首字母大写
        StringBuilder sb = new StringBuilder();
        // The fallback splits the original key on "_" or "-" and uppercases only the first letter
        // of each part: "client_impact" becomes "Client Impact", while "clientImpact" stays
        // unsplit as "ClientImpact". Empty parts are skipped, so "a__b" becomes "A B".
        for (String part : key.split("[_\\-]")) {
            if (!part.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) sb.append(part.substring(1));
            }
        }
        return sb.toString();
    }

    @Override
    public ReportFormatEnum getSupportedFormat() {
        return ReportFormatEnum.WORD;
    }

    @Override
    public String getDefaultTemplatePath() {
        // This template path is the default returned for Word reports.
        return TEMPLATE_PATH;
    }
}
