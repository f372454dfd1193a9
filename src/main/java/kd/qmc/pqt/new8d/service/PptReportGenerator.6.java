/*
 * Draws fault trees and step flows onto PowerPoint slides with Apache POI, and holds helpers for
 * text width, truncation and short category names, plus ones that reshape fastjson payloads before
 * they are drawn. A fault tree is drawn by renderFtaPpt, which places the top event and its gate,
 * then hands the children to renderFtaChildren. That method calls calcFtaSubtreeWidthPpt to size
 * each subtree and calls itself for at most three levels, using drawGate and drawVerticalLine for
 * connectors. renderStepsAsFlow and renderFtaPpt share the SlideCtx cursor: they call ctx.ensure
 * with the height they need, then move curY down with advance or by setting it.
 */
package kd.qmc.pqt.new8d.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFConnectorShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;

/**
 * PowerPoint report generator. Lays out fault-tree diagrams, flow-style step
 * sequences and text measurement helpers, and tidies JSON payloads before they
 * are drawn.
 */
public class PptReportGenerator implements ReportGenerator {

    /**
     * Shared palette: C_ACCENT colours category labels, the legend-free step arrows and the "→"
     * runs. C_TITLE is the text of normal flow steps. C_WHITE and C_TEXT are the fill and the
     * outline or text of tree nodes. The two risk colours mark highlighted steps.
     */
    private static final Color C_ACCENT = new Color(0x29, 0x80, 0xB9);
    private static final Color C_TITLE = new Color(0x1F, 0x4E, 0x79);
    private static final Color C_WHITE = Color.WHITE;
    private static final Color C_TEXT = new Color(0x33, 0x33, 0x33);
    private static final Color C_RISK_BG = new Color(0xFF, 0xEB, 0xEB);
    private static final Color C_RISK_BORDER = new Color(0xDC, 0x35, 0x45);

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
        ctx.advance(26);

        // 计算树可视区域
        int topBoxW = 220;
        int topBoxH = 42;
        // Centres the top box on a 960-wide slide: (960 - 220) / 2 = 370, so the box spans x 370
        // to 590.
        int topBoxX = (960 - topBoxW) / 2; // 居中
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

    /**
     * 8D根因汇总固定排序：发生原因 → 流出原因 → 为何流出/系统失效 按键顺序重排，确保输出顺序稳定
     */
    private static final String[] ROOT_CAUSE_ORDER = {"occurrence", "leakage", "system_failure"};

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

    /** 团队成员需移除的无用字段集合 */
    private static final java.util.Set<String> TEAM_REMOVE_KEYS;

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
        int perRow = (int)((880.0 + arrowW) / (boxW + arrowW));
        if (perRow < 1)
            perRow = 1;
        // Rows round up. For example, 7 steps give (7 + 5) / 6 = 2 rows, flowH = 2 * 36 = 72 and
        // needH = 26 + 72 + 6 = 104, which covers the sub-label and a margin.
        int totalRows = (stepTexts.size() + perRow - 1) / perRow;
        int flowH = totalRows * (boxH + gapY);
        int needH = 26 + flowH + 6;

        XSLFSlide sl = ctx.ensure(needH);
        addSubLabel(sl, label, ctx.curY);
        ctx.advance(26);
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
        // The sub-label's 26 was already advanced, so only the flow height is added. The 6-unit
        // margin in needH is not added to the cursor.
        ctx.advance(flowH);
    }

}
