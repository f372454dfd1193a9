/*
 * Produces the Word (DOCX) form of an 8D report. The first part turns fishbone data into VML
 * shapes: lines, rounded boxes and text boxes, with widths estimated from character counts. The
 * drawings are added by unzipping the DOCX in memory and replacing the paragraph that holds a
 * placeholder in word/document.xml with a centred paragraph carrying the VML. The second part
 * prepares the report JSON: it reorders five_why, adds a "Why " prefix to levels, strips fields
 * from team members, and turns keys into English labels through labelMap, which must be filled
 * before any label is formatted.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.enums.ReportFormatEnum;

/**
 * 8D报告Word生成器
 */
public class WordReportGenerator implements ReportGenerator {

    /**
     * Used only by the two injection methods, which log the failure and then fall back to the
     * unmodified document bytes.
     */
    private static final Log logger = LogFactory.getLog(WordReportGenerator.class);

    /** five_why 子项的输出顺序 */
    private static final String[] FIVE_WHY_ORDER = {"occurrence_causes", "occurrence_cause", "escape_causes", "escape_cause", "system_failure_causes", "system_failure_cause"};

    /** 团队成员需删除的字段（不区分大小写） */
    private static final Set<String> TEAM_REMOVE_KEYS;

    /** 英文标签映射：驼峰/蛇形key -> 英文显示名，用于Word报告字段标签生成 */
    private Map<String, String> labelMap;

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
                    int idx = xml.indexOf("%%FISHBONE_PLACEHOLDER%%");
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
                    int idx = xml.indexOf("%%FTA_PLACEHOLDER%%");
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
        return "/template/word/8d_report_template.docx";
    }
}
