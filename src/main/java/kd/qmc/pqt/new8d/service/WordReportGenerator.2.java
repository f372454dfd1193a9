/*
 * Builds an 8D problem-solving report as Word (.docx) bytes from a list of JSON strings, where
 * position i holds the data of step Di. With a template stream the template is loaded and filled.
 * Without one, generateDirect builds the document with Apache POI: a cover title and info table
 * taken from D0 and D2, one titled section per later step after step-specific reshaping of its
 * JSON, that step's attachments as images or a file list, and a closing signature table. The
 * fishbone and FTA fields are per-instance state that is cleared on every call and, when set
 * during building, injected into the bytes after the document is written.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.report.ReportAttachmentAssembler;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Word 报告生成器
 * <p>
 * 支持两种生成模式：
 * <ul>
 *   <li>模板模式：加载 docx 模板并填充数据</li>
 *   <li>直接生成模式：按步骤 JSON 数据直接生成封面、各章节内容、附件与签名表格</li>
 * </ul>
 */
public class WordReportGenerator implements ReportGenerator {

    /**
     * Shared by all instances; messages are logged at warn on recoverable failures so that one bad
     * step or lookup never aborts the whole report.
     */
    private static final Log logger = LogFactory.getLog(WordReportGenerator.class);

    /** 全局字体名称 */
    private final String FONT = ResManager.loadKDString("微软雅黑", "WordReportGenerator_0", "qmc-pqt-8dcore", new Object[0]);

    /** D4 字段展示顺序 */
    private static final String[][] D4_FIELD_ORDER;

    /** 报告章节标题列表，按步骤下标取用 */
    private String[] titles;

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
        run.setColor("1F4E79"); // 深蓝色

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
                        if (partNumber.isEmpty() && productInfo.containsKey("batch_number")) {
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
                        if (department.isEmpty() && defectInfo.containsKey("location")) {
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
            labelCell.setColor("EAF1F8");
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
            labelCell.setColor("EAF1F8");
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
            headerRow.getCell(0).setColor("1F4E79");
            setCellText(headerRow.getCell(0), ResManager.loadKDString("序号", "WordReportGenerator_67", "qmc-pqt-8dcore", new Object[0]), true, "FFFFFF");
            headerRow.getCell(1).setColor("1F4E79");
            setCellText(headerRow.getCell(1), ResManager.loadKDString("文件名", "WordReportGenerator_202", "qmc-pqt-8dcore", new Object[0]), true, "FFFFFF");
            headerRow.getCell(2).setColor("1F4E79");
            setCellText(headerRow.getCell(2), ResManager.loadKDString("说明", "WordReportGenerator_203", "qmc-pqt-8dcore", new Object[0]), true, "FFFFFF");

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
                    row.getCell(0).setColor("F5F8FC");
                    row.getCell(1).setColor("F5F8FC");
                    row.getCell(2).setColor("F5F8FC");
                }
            }

            doc.createParagraph();
        }
    }
}
