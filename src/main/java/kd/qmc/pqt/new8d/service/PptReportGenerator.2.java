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
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;

/**
 * PPT 报告生成器
 *
 * 支持两种模式：
 * 1. 有模板：基于模板填充
 * 2. 无模板：代码构建 PPT
 */
public class PptReportGenerator implements ReportGenerator {

	private static final Log logger = LogFactory.getLog(PptReportGenerator.class);

	// ========== 样式常量 ==========
	private static final Color C_ACCENT = new Color(41, 128, 185);
	/**
	 * C_TITLE colours only the heading drawn by SlideCtx.ensure; C_ACCENT fills the bar under that
	 * heading, the cover line and the contents numbers.
	 */
	private static final Color C_TITLE = new Color(31, 78, 121);
	private static final Color C_WHITE = Color.WHITE;
	private static final Color C_TEXT = new Color(51, 51, 51);
	// ========== 多语言支持 ==========
	private String[] titles;
	/**
	 * Read by zh with the raw key first and then its snake_case form; a key found in neither falls
	 * back to a title-cased rendering.
	 */
	private Map<String, String> labelMap;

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
				r.setFontFamily("Microsoft YaHei");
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
				ppt.setPageSize(new Dimension(960, 540));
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

}
