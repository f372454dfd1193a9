/*
 * Builds Word VML drawing markup as text for fault-tree and fishbone diagrams, appending each
 * shape to a shared StringBuilder with absolute coordinates in points. For fault trees, the
 * measuring helpers count leaves, depth, height and width from the JSON children and gateType
 * fields. renderFtaVmlChildren then splits the horizontal space by leaf count and draws connector
 * lines, node boxes, gate ovals and arrows, recursing one level per gate. Badge helpers map
 * severity-like values to colors and draw small circles. buildFishboneVml lays out a spine, a head
 * box and alternating category branches inside one VML group.
 */
package kd.qmc.pqt.new8d.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds only private helpers: every method returns or appends markup fragments, and the class
 * keeps no state except the FISHBONE_COLORS palette.
 */
public class WordReportGenerator implements ReportGenerator {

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

    private static final String[] FISHBONE_COLORS;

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

}
