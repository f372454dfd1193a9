package kd.qmc.pqt.core.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.model.agent.FileInfo;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

public final class WordToPDFUtils {

	private static final Log LOG = LogFactory.getLog(WordToPDFUtils.class);

	private static final int A4_WIDTH_PX = 794;                 // A4宽度（px）
	private static final int A4_HEIGHT_PX = 1123;               // A4高度（px）
	private static final int ZOOM = 2;                           // 渲染放大倍数
	private static final int DEFAULT_LINE_HEIGHT = 30;          // 默认行高
	private static final int TABLE_ROW_HEIGHT = 22;
	private static final int MARGIN_LEFT = 60;
	private static final int MARGIN_RIGHT = 60;
	private static final int MARGIN_TOP = 60;
	private static final int PARAGRAPH_SPACING = 4;             // 段落间额外间距（px）
	private static final int EMPTY_PARAGRAPH_SPACING = 12;      // 空段落间距（px，约1个空行）
	private static final int TABLE_SPACING = 10;                // 表格前后间距
	private static final int CELL_PADDING = 4;                  // 表格单元格内边距

	private static final int EMU_PER_PX = 9525;
	private static final double TWIP_PER_PX = 15.0;


	private WordToPDFUtils() {
	}

	public static String doWordToPDF(FileInfo fileInfo) {
		String urlString = fileInfo.getFileUrl();

		if (urlString == null || urlString.trim().isEmpty()) {
			LOG.info("URL must not be empty");
			return null;
		}

		try {
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);

			try (InputStream is = connection.getInputStream()) {
				String outputPath = getOutputPDFPath(fileInfo.getName(), "");
				return convertDocxToPDF(is, outputPath);
			}
		} catch (Exception e) {
			LOG.error("Error occurred during network file conversion: {}", e.getMessage(), e);
			return null;
		}
	}


	private static String convertDocxToPDF(InputStream is, String outputPath) throws IOException {
		try (XWPFDocument document = new XWPFDocument(is);
			 PDDocument pdfDocument = new PDDocument()) {
			List<BufferedImage> pageImages = renderDocumentToImages(document);
			LOG.info("Word document rendered {} pages in total", pageImages.size());
			for (int i = 0; i < pageImages.size(); i++) {
				LOG.info("Writing page {} to PDF...", i + 1);
				BufferedImage pageImage = pageImages.get(i);
				PDPage page = new PDPage(PDRectangle.A4);
				pdfDocument.addPage(page);
				embedImageToPage(pdfDocument, page, pageImage, i);
			}
			pdfDocument.save(outputPath);
			LOG.info("PDF conversion complete! Output path: {}", outputPath);
			return outputPath;
		}
	}


	private static List<BufferedImage> renderDocumentToImages(XWPFDocument document) {
		List<BufferedImage> pages = new ArrayList<>(10);
		int width = A4_WIDTH_PX * ZOOM;
		int pageHeight = A4_HEIGHT_PX * ZOOM;

		int estimatedTotalHeight = estimateDocumentHeight(document);
		BufferedImage fullCanvas = new BufferedImage(width, estimatedTotalHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = fullCanvas.createGraphics();
		try {
			setupRenderingHints(g2d);
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, width, estimatedTotalHeight);
			g2d.scale(ZOOM, ZOOM);

			int yOffset = renderDocumentContent(g2d, document, A4_WIDTH_PX);
			LOG.info("Document content rendered, actual height approx {} px (before zoom)", yOffset);

			int actualContentHeight = yOffset * ZOOM;
			if (actualContentHeight > estimatedTotalHeight) {
				LOG.info("Actual content exceeds estimated height, recreating canvas");
				g2d.dispose();
				fullCanvas = new BufferedImage(width, actualContentHeight, BufferedImage.TYPE_INT_RGB);
				g2d = fullCanvas.createGraphics();
				setupRenderingHints(g2d);
				g2d.setColor(Color.WHITE);
				g2d.fillRect(0, 0, width, actualContentHeight);
				g2d.scale(ZOOM, ZOOM);
				yOffset = renderDocumentContent(g2d, document, A4_WIDTH_PX);
				estimatedTotalHeight = actualContentHeight;
			}
			estimatedTotalHeight = Math.max(pageHeight, yOffset * ZOOM);
		} finally {
			g2d.dispose();
		}

		int totalPages = (int) Math.ceil((double) estimatedTotalHeight / pageHeight);
		for (int page = 0; page < totalPages; page++) {
			int srcY = page * pageHeight;
			int srcHeight = Math.min(pageHeight, estimatedTotalHeight - srcY);
			if (srcHeight <= 0) break;

			BufferedImage pageImg = new BufferedImage(width, pageHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D pg = pageImg.createGraphics();
			try {
				pg.setColor(Color.WHITE);
				pg.fillRect(0, 0, width, pageHeight);
				pg.drawImage(fullCanvas,
						0, 0, width, srcHeight,
						0, srcY, width, srcY + srcHeight,
						null);
			} finally {
				pg.dispose();
			}
			pages.add(pageImg);
		}

		return pages;
	}

	/**
	 * 估算文档渲染后的总高度（px，ZOOM 后）。
	 * 遍历段落和表格，累加每个元素的高度，包括段落行距、图片高度、表格行高和元素间距，
	 * 以及额外的页边余量。
	 */
	private static int estimateDocumentHeight(XWPFDocument document) {
		int pageHeight = A4_HEIGHT_PX * ZOOM;
		int estimatedHeight = 0;

		for (IBodyElement element : document.getBodyElements()) {
			if (element instanceof XWPFParagraph) {
				XWPFParagraph para = (XWPFParagraph) element;

				int picHeight = getParagraphPictureHeight(para);
				if (picHeight > 0) {
					estimatedHeight += (picHeight * ZOOM) + (PARAGRAPH_SPACING * ZOOM);
				} else {
					String text = para.getText();
					if (text != null && !text.isEmpty()) {
						int fontSize = getFontSizeFromParagraph(para);
						int lineHeight = fontSize + PARAGRAPH_SPACING;
						int textWidth = A4_WIDTH_PX - MARGIN_LEFT - MARGIN_RIGHT;
						int lineCount = Math.max(1, (text.length() * fontSize / textWidth) + 1);
						estimatedHeight += (lineCount * lineHeight) * ZOOM;
					} else {
						estimatedHeight += EMPTY_PARAGRAPH_SPACING * ZOOM;
					}
				}
			} else if (element instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) element;
				for (XWPFTableRow row : table.getRows()) {
					estimatedHeight += (estimateRowHeight(row) * ZOOM);
				}
				estimatedHeight += (TABLE_SPACING * ZOOM);
			}
		}

		estimatedHeight += 520;
		return Math.max(pageHeight, estimatedHeight);
	}

	private static int estimateRowHeight(XWPFTableRow row) {
		int maxH = TABLE_ROW_HEIGHT;
		for (XWPFTableCell cell : row.getTableCells()) {
			for (XWPFParagraph para : cell.getParagraphs()) {
				int picH = getParagraphPictureHeight(para);
				if (picH > 0) {
					maxH = Math.max(maxH, picH + (CELL_PADDING * 2));
				}
			}
		}
		return maxH;
	}

	private static int getParagraphPictureHeight(XWPFParagraph para) {
		for (XWPFRun run : para.getRuns()) {
			List<XWPFPicture> pics = run.getEmbeddedPictures();
			if (pics != null && !pics.isEmpty()) {
				XWPFPicture pic = pics.get(0);
				int[] dim = getPictureDimensions(pic, 0);
				return dim[1];
			}
		}
		return 0;
	}

	static int getFontSizeFromParagraph(XWPFParagraph paragraph) {
		for (XWPFRun run : paragraph.getRuns()) {
			int sz = run.getFontSize();
			if (sz > 0) return sz;
		}
		String style = paragraph.getStyle();
		if (style != null) {
			if (style.startsWith("Heading") || style.startsWith("heading") || style.contains("1")) return 18;
			if (style.contains("2")) return 15;
			if (style.contains("3")) return 13;
		}
		return 11;
	}

	/**
	 * 渲染整个文档的内容到 Graphics2D 上下文。
	 * 遍历文档的 body 元素（段落和表格），逐个渲染，并处理分页。
	 *
	 * @return 文档内容总高度（px）
	 */
	private static int renderDocumentContent(Graphics2D g2d, XWPFDocument document, int pageWidth) {
		int contentWidth = pageWidth - MARGIN_LEFT - MARGIN_RIGHT;
		int y = MARGIN_TOP;

		for (IBodyElement element : document.getBodyElements()) {
			if (element instanceof XWPFParagraph) {
				y = renderParagraph(g2d, (XWPFParagraph) element, y, MARGIN_LEFT, contentWidth, false, A4_HEIGHT_PX);
			} else if (element instanceof XWPFTable) {
				y = renderTable(g2d, (XWPFTable) element, y, MARGIN_LEFT, contentWidth, A4_HEIGHT_PX);
				y += TABLE_SPACING;
			}
		}

		return y;
	}

	/**
	 * @param pageHeight A4高度像素（逻辑坐标），传0则不分页
	 * @return 下一个可用的 Y 坐标
	 */
	private static int renderParagraph(Graphics2D g2d, XWPFParagraph paragraph, int startY, int marginLeft, int contentWidth, boolean forceWhiteText, int pageHeight) {
		List<XWPFRun> runs = paragraph.getRuns();

		// 检查段落是否有实际文本内容
		boolean hasText = false;
		for (XWPFRun run : runs) {
			String t = getRunFullText(run);
			if (!t.isEmpty()) {
				hasText = true;
				break;
			}
		}

		int y = startY;
		for (XWPFRun run : runs) {
			List<XWPFPicture> pictures = run.getEmbeddedPictures();
			if (pictures != null && !pictures.isEmpty()) {
				for (XWPFPicture picture : pictures) {
					if (pageHeight > 0) {
						int[] dim = getPictureDimensions(picture, contentWidth);
						int picH = Math.min(dim[1], pageHeight - MARGIN_TOP - MARGIN_RIGHT);
						int pageBottomY = ((y / pageHeight) + 1) * pageHeight - MARGIN_RIGHT;
						if (y + picH > pageBottomY) {
							y = ((y / pageHeight) + 1) * pageHeight + MARGIN_TOP;
						}
					}
					y = renderPicture(g2d, picture, y, marginLeft, contentWidth, pageHeight);
				}
			}
		}

		if (!hasText) {
			if (y == startY) {
				return startY + EMPTY_PARAGRAPH_SPACING;
			}
			return y + PARAGRAPH_SPACING;
		}

		ParagraphAlignment alignment = paragraph.getAlignment();

		List<RunSegment> segments = new ArrayList<>(10);
		for (XWPFRun run : runs) {
			String text = getRunFullText(run);
			if (text.isEmpty()) {
				continue;
			}
			int fontSize = run.getFontSize() > 0 ? run.getFontSize() : getFontSizeFromParagraph(paragraph);
			boolean bold = run.isBold();
			boolean italic = run.isItalic();
			Color color = forceWhiteText ? Color.WHITE : parseRunColor(run);
			String fontName = run.getFontFamily();
			if (fontName == null || fontName.trim().isEmpty()) {
				fontName = ResManager.loadKDString("微软雅黑", "WordToPDFUtils_10", "qmc-pqt-8dcore", new Object[0]);
			}

			segments.add(new RunSegment(text, fontSize, bold, italic, color, fontName));
		}

		if (segments.isEmpty()) {
			return (y == startY) ? (startY + EMPTY_PARAGRAPH_SPACING) : (y + PARAGRAPH_SPACING);
		}

		y = renderRunSegments(g2d, segments, y, marginLeft, contentWidth, alignment, pageHeight);
		return y + PARAGRAPH_SPACING;
	}

	private static int renderPicture(Graphics2D g2d, XWPFPicture picture, int startY, int marginLeft, int contentWidth, int pageHeight) {
		try {
			XWPFPictureData pictureData = picture.getPictureData();
			if (pictureData == null) {
				return startY;
			}

			byte[] data = pictureData.getData();
			if (data == null || data.length == 0) {
				return startY;
			}

			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) {
				return startY;
			}

			int[] dim = getPictureDimensions(picture, contentWidth);
			int drawW = dim[0];
			int drawH = dim[1];

			if (pageHeight > 0) {
				int maxDrawH = pageHeight - MARGIN_TOP - MARGIN_RIGHT;
				if (drawH > maxDrawH) {
					drawW = (int) ((double) drawW * maxDrawH / drawH);
					drawH = maxDrawH;
				}
			}

			g2d.drawImage(img, marginLeft, startY, marginLeft + drawW, startY + drawH,
					0, 0, img.getWidth(), img.getHeight(), null);

			return startY + drawH;
		} catch (Exception e) {
			LOG.warn("Failed to render picture: {}", e.getMessage());
			return startY;
		}
	}

	private static final class RunSegment {
		final String text;
		final int fontSize;
		final boolean bold;
		final boolean italic;
		final Color color;
		final String fontName;

		RunSegment(String text, int fontSize, boolean bold, boolean italic, Color color, String fontName) {
			this.text = text;
			this.fontSize = fontSize;
			this.bold = bold;
			this.italic = italic;
			this.color = color;
			this.fontName = fontName;
		}
	}

	/** 带样式的单个字符，字符级布局时逐字符携带字体和颜色 */
	private static final class StyledChar {
		final String ch;
		final Font font;
		final Color color;

		StyledChar(String ch, Font font, Color color) {
			this.ch = ch;
			this.font = font;
			this.color = color;
		}
	}

	/**
	 * 获取Run的完整文本。
	 *
	 * <p>使用游标逐个提取 w:t 元素的文本，w:br 元素转换为换行符；
	 * 未提取到内容或出错时回退到 run.getText(0)。
	 *
	 * @param run 段落中的一个 Run
	 * @return Run 的完整文本
	 */
	private static String getRunFullText(XWPFRun run) {
		XmlCursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			cursor = run.getCTR().newCursor();
			if (cursor.toFirstChild()) {
				do {
					XmlObject child = cursor.getObject();
					if (child instanceof CTText) {
						sb.append(((CTText) child).getStringValue());
					} else if (child instanceof CTBr) {
						sb.append('\n');
					}
				} while (cursor.toNextSibling());
			}
			if (sb.length() > 0) {
				return sb.toString();
			}
			String t = run.getText(0);
			return t != null ? t : "";
		} catch (Exception e) {
			String t = run.getText(0);
			return t != null ? t : "";
		} finally {
			if (cursor != null) {
				cursor.dispose();
			}
		}
	}

	private static String normalizeLineBreaks(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("\r\n", "\n")
				.replace("\u000B", "\n")
				.replace("\r", "\n");
	}

	/**
	 * 根据字符选择合适的字体：CJK字符用支持中文的字体，Latin字符用Latin字体。
	 *
	 * <p>Word文档中，Run的字体通常只设置一个（如"微软雅黑"），但实际可能包含中文和英文混合。
	 */
	private static String chooseFontForChar(String ch, String cjkFont, String latinFont) {
		if (ch == null || ch.isEmpty()) {
			return latinFont;
		}
		int cp = ch.codePointAt(0);
		// CJK Unified Ideographs 范围：U+4E00-U+9FFF（核心汉字），
		// U+3400-U+4DBF（扩展A），U+20000-U+2A6DF（扩展B），
		// U+F900-U+FAFF（兼容汉字），U+2F800-U+2FA1F（兼容扩展），
		// U+3000-U+303F（CJK符号和标点），U+FF00-U+FFEF（全角及半角形式）
		boolean isCjk = (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF)
				|| (cp >= 0x20000 && cp <= 0x2A6DF) || (cp >= 0xF900 && cp <= 0xFAFF)
				|| (cp >= 0x2F800 && cp <= 0x2FA1F) || (cp >= 0x3000 && cp <= 0x303F)
				|| (cp >= 0xFF00 && cp <= 0xFFEF);
		return isCjk ? cjkFont : latinFont;
	}

	/**
	 * 将多个RunSegment按字符级别拆分并按可用宽度折行，实现中英文混排时自动切换字体。
	 *
	 * <p>逐字符检测Unicode范围，CJK字符使用CJK字体，Latin字符使用Latin字体。
	 */
	private static List<List<StyledChar>> buildStyledLines(Graphics2D g2d, List<RunSegment> segments, int contentWidth) {
		List<List<StyledChar>> lines = new ArrayList<>(10);
		List<StyledChar> currentLine = new ArrayList<>(10);

		for (RunSegment seg : segments) {
			int segStyle = (seg.bold ? Font.BOLD : 0) | (seg.italic ? Font.ITALIC : 0);
			String latinFontName = (seg.fontName != null && !seg.fontName.trim().isEmpty()
					&& !isCjkFontName(seg.fontName)) ? seg.fontName : "Arial";
			String cjkFontName = (seg.fontName != null && !seg.fontName.trim().isEmpty())
					? seg.fontName : ResManager.loadKDString("微软雅黑", "WordToPDFUtils_10", "qmc-pqt-8dcore", new Object[0]);

			String normalized = normalizeLineBreaks(seg.text);
			String[] parts = normalized.split("(?<=\\n)|(?=\\n)", -1);
			for (String part : parts) {
				if ("\n".equals(part)) {
					lines.add(currentLine);
					currentLine = new ArrayList<>(10);
					continue;
				}

				for (int i = 0; i < part.length(); ) {
					int cp = part.codePointAt(i);
					String ch = new String(Character.toChars(cp));

					// 根据字符类型选择合适的字体：CJK字符用支持中文的字体，Latin字符用Latin字体
					String chosenFontName = chooseFontForChar(ch, cjkFontName, latinFontName);
					Font charFont = new Font(chosenFontName, segStyle, seg.fontSize);
					g2d.setFont(charFont);
					FontMetrics charFm = g2d.getFontMetrics();

					int currentLineWidth = measureLineWidth(g2d, currentLine, charFm, charFm);
					if (currentLineWidth + charFm.stringWidth(ch) > contentWidth && !currentLine.isEmpty()) {
						lines.add(currentLine);
						currentLine = new ArrayList<>(10);
					}
					currentLine.add(new StyledChar(ch, charFont, seg.color));
					i += Character.charCount(cp);
				}
			}
		}
		if (!currentLine.isEmpty()) {
			lines.add(currentLine);
		}
		return lines;
	}

	private static boolean isCjkFontName(String fontName) {
		if (fontName == null) {
			return false;
		}
		String lower = fontName.toLowerCase();
		return lower.contains(ResManager.loadKDString("黑", "WordToPDFUtils_0", "qmc-pqt-8dcore", new Object[0]))
				|| lower.contains(ResManager.loadKDString("宋", "WordToPDFUtils_1", "qmc-pqt-8dcore", new Object[0]))
				|| lower.contains(ResManager.loadKDString("仿宋", "WordToPDFUtils_2", "qmc-pqt-8dcore", new Object[0]))
				|| lower.contains(ResManager.loadKDString("楷", "WordToPDFUtils_3", "qmc-pqt-8dcore", new Object[0]))
				|| lower.contains(ResManager.loadKDString("雅", "WordToPDFUtils_4", "qmc-pqt-8dcore", new Object[0]))
				|| lower.contains(ResManager.loadKDString("微软", "WordToPDFUtils_5", "qmc-pqt-8dcore", new Object[0]))
				|| lower.contains("yahei")
				|| lower.contains("songti")
				|| lower.contains("heiti")
				|| lower.contains("kaiti")
				|| lower.contains("fangsong")
				|| lower.contains("simsun")
				|| lower.contains("simhei")
				|| lower.contains("nsimsun")
				|| lower.contains("stfangsong")
				|| lower.contains("stkaiti")
				|| lower.contains("stsong")
				|| lower.contains("stzhongsong")
				|| lower.contains("stheiti")
				|| lower.contains("pingfang")
				|| lower.contains("hiragino");
	}

	private static int renderRunSegments(Graphics2D g2d, List<RunSegment> segments, int startY, int marginLeft, int contentWidth, ParagraphAlignment alignment, int pageHeight) {
		int y = startY;

		RunSegment first = segments.get(0);
		int baseFontStyle = (first.bold ? Font.BOLD : 0) | (first.italic ? Font.ITALIC : 0);
		Font baseFont = new Font(
				first.fontName != null && !first.fontName.trim().isEmpty() ? first.fontName : ResManager.loadKDString("微软雅黑", "WordToPDFUtils_10", "qmc-pqt-8dcore", new Object[0]), baseFontStyle, first.fontSize);
		g2d.setFont(baseFont);
		FontMetrics baseFm = g2d.getFontMetrics();
		int lineHeight = baseFm.getHeight() + PARAGRAPH_SPACING;

		List<List<StyledChar>> lines = buildStyledLines(g2d, segments, contentWidth);

		g2d.setFont(baseFont); // 重置字体

		for (List<StyledChar> line : lines) {
			if (pageHeight > 0) {
				int pageBottomY = ((y / pageHeight) + 1) * pageHeight - MARGIN_RIGHT;
				if (y + lineHeight > pageBottomY) {
					y = ((y / pageHeight) + 1) * pageHeight + MARGIN_TOP;
				}
			}

			int lineW = 0;
			for (StyledChar sc : line) {
				g2d.setFont(sc.font);
				lineW += g2d.getFontMetrics().stringWidth(sc.ch);
			}

			int drawX;
			if (alignment == ParagraphAlignment.CENTER) {
				drawX = marginLeft + (contentWidth - lineW) / 2;
			} else if (alignment == ParagraphAlignment.RIGHT) {
				drawX = marginLeft + contentWidth - lineW;
			} else {
				drawX = marginLeft;
			}

			for (StyledChar sc : line) {
				g2d.setFont(sc.font);
				g2d.setColor(sc.color);
				FontMetrics fm = g2d.getFontMetrics();
				g2d.drawString(sc.ch, drawX, y + fm.getAscent());
				drawX += fm.stringWidth(sc.ch);
			}
			y += lineHeight;
		}
		g2d.setFont(baseFont);

		return y;
	}

	private static int measureLineWidth(Graphics2D g2d, List<StyledChar> line, FontMetrics baseFm, FontMetrics segFm) {
		int w = 0;
		Font saved = g2d.getFont();
		for (StyledChar sc : line) {
			g2d.setFont(sc.font);
			w += g2d.getFontMetrics().stringWidth(sc.ch);
		}
		g2d.setFont(saved);
		return w;
	}

	private static Color parseRunColor(XWPFRun run) {
		try {
			String colorStr = run.getColor();
			if (colorStr != null && colorStr.length() == 6 && !"auto".equalsIgnoreCase(colorStr)) {
				int r = Integer.parseInt(colorStr.substring(0, 2), 16);
				int g = Integer.parseInt(colorStr.substring(2, 4), 16);
				int b = Integer.parseInt(colorStr.substring(4, 6), 16);
				return new Color(r, g, b);
			}
		} catch (Exception ignored) {
		}
		return Color.BLACK;
	}

	/**
	 * @param pageHeight A4高度像素（逻辑坐标），传0则不分页
	 * @return 下一个可用的 Y 坐标
	 */
	private static int renderTable(Graphics2D g2d, XWPFTable table, int startY, int marginLeft, int contentWidth, int pageHeight) {
		List<XWPFTableRow> rows = table.getRows();
		if (rows.isEmpty()) {
			return startY;
		}

		// 根据单元格数量最多的行确定列数
		XWPFTableRow widestRow = rows.get(0);
		for (XWPFTableRow candidate : rows) {
			if (candidate.getTableCells().size() > widestRow.getTableCells().size()) {
				widestRow = candidate;
			}
		}
		int colCount = widestRow.getTableCells().size();
		if (colCount == 0) {
			return startY;
		}

		// 计算每列宽度：优先用单元格的宽度属性，缺失则平均分配
		int[] colWidths = calculateColumnWidths(widestRow.getTableCells(), colCount, contentWidth);

		// 检测是否纯图片表格（不含文字），若是则不绘制表头蓝色背景
		boolean imageOnlyTable = isImageOnlyTable(rows);

		int y = startY;
		for (int r = 0; r < rows.size(); r++) {
			XWPFTableRow row = rows.get(r);
			List<XWPFTableCell> cells = row.getTableCells();

			int rowH = measureRowHeight(g2d, cells, colWidths, colCount, y, pageHeight);

			// 分页检查：检查当前页剩余空间是否足够容纳本行，若不足则推到下一页
			if (pageHeight > 0) {
				// 当前行所在页的页底部（减去页边距）
				int pageBottomY = ((y / pageHeight) + 1) * pageHeight - MARGIN_RIGHT;
				if (r == 0 && rows.size() > 1) {
					// 第一行：检查前两行之和，保证第一行和第二行在同一页
					int row2H = measureRowHeight(g2d, rows.get(1).getTableCells(), colWidths, colCount, y + rowH, pageHeight);
					if (y + rowH > pageBottomY || y + rowH + row2H > pageBottomY) {
						y = ((y / pageHeight) + 1) * pageHeight + MARGIN_TOP;
						pageBottomY = ((y / pageHeight) + 1) * pageHeight - MARGIN_RIGHT;
					}
				} else if (y + rowH > pageBottomY) {
					y = ((y / pageHeight) + 1) * pageHeight + MARGIN_TOP;
				}
			}

			// 先绘制行背景和边框
			int cellX = marginLeft;

			// 行背景色：表头行使用深色背景（纯图片表格不设置背景色）
			for (int c = 0; c < cells.size() && c < colCount; c++) {
				Color bgColor = getCellBackgroundColor(cells.get(c), r == 0, imageOnlyTable);
				if (bgColor != null) {
					g2d.setColor(bgColor);
					g2d.fillRect(cellX, y, colWidths[c], rowH);
				}
				cellX += colWidths[c];
			}

			// 行边框
			g2d.setColor(Color.GRAY);
			cellX = marginLeft;
			for (int c = 0; c < cells.size() && c < colCount; c++) {
				g2d.drawRect(cellX, y, colWidths[c], rowH);
				cellX += colWidths[c];
			}

			// 绘制单元格内容（从对应列的左边开始）
			cellX = marginLeft;
			for (int c = 0; c < cells.size() && c < colCount; c++) {
				int cw = colWidths[c];
				XWPFTableCell cell = cells.get(c);
				int cellContentY = y + CELL_PADDING;
				int cellContentWidth = cw - CELL_PADDING * 2;

				// 根据单元格背景色决定字体颜色：深色背景用白色字体，否则用黑色字体
				// 注意：不能用 g2d.getColor()判断，因为上面绘制行边框时会改变g2d颜色
				Color cellBg = getCellBackgroundColor(cell, r == 0, imageOnlyTable);
				boolean darkBg = isDarkColor(cellBg);

				for (XWPFParagraph para : cell.getParagraphs()) {
					cellContentY = renderParagraph(g2d, para, cellContentY, cellX + CELL_PADDING, cellContentWidth, darkBg, pageHeight);
				}

				cellX += cw;
			}

			y += rowH;
		}

		return y;
	}

	/**
	 * 判断颜色是否为深色（用于决定单元格内容应使用白色还是黑色字体）。
	 * 按人眼对红绿蓝三色的敏感度加权计算亮度：
	 * brightness = 0.299R + 0.587G + 0.114B。
	 * 亮度 < 128 判定为深色，返回 true。
	 */
	private static boolean isDarkColor(Color color) {
		if (color == null) {
			return false;
		}
		double brightness = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
		return brightness < 128;
	}

	/**
	 * 检测表格是否为纯图片表格（所有单元格内不含有任何文字），若是纯图片表格则不设置表头蓝色背景。
	 */
	private static boolean isImageOnlyTable(List<XWPFTableRow> rows) {
		for (XWPFTableRow row : rows) {
			for (XWPFTableCell cell : row.getTableCells()) {
				for (XWPFParagraph para : cell.getParagraphs()) {
					String text = para.getText();
					if (text != null && !text.trim().isEmpty()) {
						return false; // 存在文字，不是纯图片表格
					}
				}
			}
		}
		return true; // 所有单元格均无文字，纯图片表格
	}

	private static Color getCellBackgroundColor(XWPFTableCell cell, boolean isHeader, boolean imageOnlyTable) {
		// 纯图片表格不设置背景色
		if (imageOnlyTable) {
			return null;
		}

		try {
			// 读取单元格背景色：优先使用表格单元格自身的背景色设置，如果未设置，则默认使用蓝色背景作为表头
			String colorHex = cell.getColor();
			if (colorHex != null && !colorHex.trim().isEmpty() && !"auto".equalsIgnoreCase(colorHex.trim())) {
				if (colorHex.trim().length() == 6) {
					int r = Integer.parseInt(colorHex.substring(0, 2), 16);
					int g = Integer.parseInt(colorHex.substring(2, 4), 16);
					int b = Integer.parseInt(colorHex.substring(4, 6), 16);
					return new Color(r, g, b);
				}
			}
		} catch (Exception ignored) {
		}

		if (isHeader) {
			return new Color(0x44, 0x72, 0xC4);
		}

		return null;
	}

	private static int measureRowHeight(Graphics2D g2d, List<XWPFTableCell> cells,
										int[] colWidths, int colCount, int startY, int pageHeight) {
		// 保存并恢复字体状态，避免段落高度测量时修改 Graphics2D 的字体影响后续渲染
		Font savedFont = g2d.getFont();
		Color savedColor = g2d.getColor();
		int maxBottomY = startY + TABLE_ROW_HEIGHT;
		for (int c = 0; c < cells.size() && c < colCount; c++) {
			int cw = colWidths[c];
			int cellContentWidth = cw - CELL_PADDING * 2;
			int cellY = startY + CELL_PADDING;
			for (XWPFParagraph para : cells.get(c).getParagraphs()) {
				cellY = measureParagraphHeight(g2d, para, cellY, cellContentWidth, pageHeight);
			}
			cellY += CELL_PADDING;
			maxBottomY = Math.max(maxBottomY, cellY);
		}
		g2d.setFont(savedFont);
		g2d.setColor(savedColor);
		return maxBottomY - startY;
	}

	/**
	 * @param pageHeight A4高度像素（逻辑坐标），传0则不分页
	 * @return 渲染后的下一个可用 Y 坐标
	 */
	private static int measureParagraphHeight(Graphics2D g2d, XWPFParagraph paragraph, int startY, int contentWidth, int pageHeight) {
		// 检查是否包含图片
		int totalPicH = 0;
		for (XWPFRun run : paragraph.getRuns()) {
			List<XWPFPicture> pics = run.getEmbeddedPictures();
			if (pics != null && !pics.isEmpty()) {
				for (XWPFPicture pic : pics) {
					int[] dim = getPictureDimensions(pic, contentWidth);
					int picH = dim[1];
					if (pageHeight > 0) {
						int maxDrawH = pageHeight - MARGIN_TOP - MARGIN_RIGHT;
						if (picH > maxDrawH) {
							picH = maxDrawH;
						}
					}
					totalPicH += picH;
				}
			}
		}

		List<RunSegment> segments = new ArrayList<>(10);
		for (XWPFRun run : paragraph.getRuns()) {
			String text = getRunFullText(run);
			if (text.isEmpty()) continue;
			int fontSize = run.getFontSize() > 0 ? run.getFontSize() : getFontSizeFromParagraph(paragraph);
			boolean bold = run.isBold();
			boolean italic = run.isItalic();
			String fontName = run.getFontFamily();
			if (fontName == null || fontName.trim().isEmpty()) {
				fontName = ResManager.loadKDString("微软雅黑", "WordToPDFUtils_10", "qmc-pqt-8dcore", new Object[0]);
			}
			segments.add(new RunSegment(text, fontSize, bold, italic, Color.BLACK, fontName));
		}

		if (segments.isEmpty()) {
			// 无文本内容：有图片时取图片高度，否则使用默认空行高度
			return totalPicH > 0 ? startY + totalPicH + PARAGRAPH_SPACING : startY + EMPTY_PARAGRAPH_SPACING;
		}

		// 使用与 renderRunSegments 一致的逐字符布局逻辑计算行数，确保测量与渲染一致
		RunSegment first = segments.get(0);
		int s = (first.bold ? Font.BOLD : 0) | (first.italic ? Font.ITALIC : 0);
		String firstFontName = (first.fontName != null && !first.fontName.trim().isEmpty())
				? first.fontName : ResManager.loadKDString("微软雅黑", "WordToPDFUtils_10", "qmc-pqt-8dcore", new Object[0]);
		Font baseFont = new Font(firstFontName, s, first.fontSize);
		g2d.setFont(baseFont);
		FontMetrics baseFm = g2d.getFontMetrics();
		int lineHeight = baseFm.getHeight() + PARAGRAPH_SPACING;

		List<List<StyledChar>> lines = buildStyledLines(g2d, segments, contentWidth);
		int lineCount = lines.size();
		return startY + totalPicH + lineCount * lineHeight + PARAGRAPH_SPACING;
	}

	/**
	 * 计算表格每列宽度。
	 * <p>
	 * 优先通过反射调用单元格的 getWidth 读取宽度；
	 * 若所有单元格缺失或解析失败，则按列数平均分配 contentWidth。
	 *
	 * @param widestRowCells 单元格最多的一行的单元格列表，用于读取列宽
	 * @param colCount      总列数
	 * @param contentWidth  正文可用宽度（像素）
	 * @return 每列宽度（像素）数组
	 */
	private static int[] calculateColumnWidths(List<XWPFTableCell> widestRowCells, int colCount, int contentWidth) {
		int[] widths = new int[colCount];
		int[] twips = new int[colCount];
		int totalTwip = 0;
		boolean hasTwip = false;

		for (int i = 0; i < colCount && i < widestRowCells.size(); i++) {
			try {
				Object result = widestRowCells.get(i).getClass().getMethod("getWidth").invoke(widestRowCells.get(i));
				int w = 0;
				if (result instanceof Integer) {
					w = (Integer) result;
				} else if (result instanceof String) {
					String s = ((String) result).trim();
					if (!s.isEmpty()) {
						w = Integer.parseInt(s);
					}
				} else if (result instanceof Number) {
					w = ((Number) result).intValue();
				}
				if (w > 0) {
					twips[i] = w;
					totalTwip += w;
					hasTwip = true;
				}
			} catch (Exception ignored) {
			}
		}

		if (hasTwip && totalTwip > 0) {
			int assigned = 0;
			for (int i = 0; i < colCount; i++) {
				if (i == colCount - 1) {
					// 最后一列取剩余宽度，减少舍入误差
					widths[i] = contentWidth - assigned;
				} else {
					widths[i] = (int) Math.round((double) twips[i] / totalTwip * contentWidth);
					assigned += widths[i];
				}
			}
		} else {
			// 无可用宽度信息，平均分配
			int base = contentWidth / colCount;
			int remainder = contentWidth - base * colCount;
			for (int i = 0; i < colCount; i++) {
				widths[i] = base + (i == 0 ? remainder : 0);
			}
		}

		return widths;
	}

	/**
	 * 获取图片渲染尺寸，返回 {宽度, 高度}。
	 * 若 contentWidth > 0 则按 contentWidth 等比缩放图片，否则按原始尺寸。
	 */
	private static int[] getPictureDimensions(XWPFPicture picture, int contentWidth) {
		try {
			XWPFPictureData pd = picture.getPictureData();
			if (pd != null && pd.getData() != null && pd.getData().length > 0) {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(pd.getData()));
				if (img != null) {
					int srcW = img.getWidth();
					int srcH = img.getHeight();
					if (contentWidth > 0) {
						// 等比缩放：目标宽度为 contentWidth，高度按原始比例计算
						int drawH = srcW > 0 ? (int) ((double) srcH * contentWidth / srcW) : contentWidth;
						return new int[]{contentWidth, drawH};
					}
					return new int[]{srcW, srcH};
				}
			}
		} catch (Exception ignored) {
		}
		int defW = contentWidth > 0 ? contentWidth : 200;
		return new int[]{defW, defW * 3 / 4};
	}

	private static void embedImageToPage(PDDocument pdfDocument, PDPage page, BufferedImage image, int pageIndex) throws IOException {
		PDImageXObject pdImage;
		try {
			pdImage = PDImageXObject.createFromByteArray(pdfDocument, imageToByteArray(image, "PNG"), "word_page_" + pageIndex);
		} catch (Exception e) {
			LOG.warn("Failed to create image via PNG, falling back to LosslessFactory: {}", e.getMessage());
			pdImage = LosslessFactory.createFromImage(pdfDocument, image);
		}

		// 同一文档上的绘图操作串行执行
		synchronized (pdfDocument) {
			try (PDPageContentStream contentStream = new PDPageContentStream(pdfDocument, page)) {
				float pageWidth = page.getMediaBox().getWidth();
				float pageHeight = page.getMediaBox().getHeight();
				contentStream.drawImage(pdImage, 0, 0, pageWidth, pageHeight);
			}
		}
	}

	private static void setupRenderingHints(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	private static String getOutputPDFPath(String sourceFilename, String outputDir) throws IOException {
		String baseFilename = sourceFilename;
		// 去除源文件扩展名（如.docx），提取不带扩展名的文件名用于构造 PDF 文件名
		int extensionIndex = sourceFilename.lastIndexOf('.');
		if (extensionIndex > 0) {
			baseFilename = sourceFilename.substring(0, extensionIndex);
		}

		// 确定输出目录，用于拼接最终文件路径
		String targetDir;
		if (outputDir != null && !outputDir.trim().isEmpty()) {
			targetDir = Paths.get(outputDir).toString();
		} else {
			targetDir = "";
		}

		if (!targetDir.isEmpty()) {
			File dir = new File(targetDir);
			if (!dir.exists()) {
				if (dir.mkdirs()) {
					LOG.info("Output directory created: {}", targetDir);
				} else {
					throw new IOException("Failed to create output directory: " + targetDir);
				}
			}
		}

		Path basePath = Paths.get(targetDir).toAbsolutePath().normalize();
		Path resolvedPath = basePath.resolve(baseFilename + ".pdf").normalize();
		if (!resolvedPath.startsWith(basePath) || resolvedPath.equals(basePath)) {
			throw new IOException("Invalid output file name: " + sourceFilename);
		}

		return targetDir.isEmpty() ? String.format("%s.pdf", baseFilename) : Paths.get(targetDir, baseFilename + ".pdf").toString();
	}

	private static byte[] imageToByteArray(BufferedImage image, String format) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			ImageIO.write(image, format, baos);
			baos.flush();
			return baos.toByteArray();
		}
	}
}
