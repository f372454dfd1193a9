/*
 * Builds PowerPoint decks with Apache POI from JSON slide descriptions. The stream-based
 * generatePPT fills a template read from a stream, using a list of step JSON strings. The
 * file-based generatePPT reads a root JSON object, loads a template from a URL or file path or
 * starts a blank 16:9 deck, adds an optional AIGC custom property, and writes the result to a
 * path. In every route, each slide object goes through createContentSlide, which places title,
 * subtitle, images, tables and summary down the page with a running Y cursor and uses createTable
 * for styled tables. Template routes assume the cover is at index 0, the content template at index
 * 2 and the thank-you page at index 3.
 */
package kd.qmc.pqt.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFBackground;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public class ReportPPTUtils {
    private static final Log log = LogFactory.getLog(ReportPPTUtils.class);

    private static final int DEFAULT_FONT_SIZE = 12;
    /**
     * Text color for cover titles and for title-row, gray-header and data cell text in tables.
     */
    private static final Color DEFAULT_TEXT_COLOR = Color.BLACK;
    
    /**
     * Default fill for a table's title row, or for its header row when there is no title row. Its
     * equality check in createTable picks dark or white header text.
     */
    private static final Color TABLE_HEADER_BG_COLOR = new Color(242, 242, 242);
    /**
     * Fill for the even-indexed data rows (0, 2, 4, ...) in createTable; TABLE_ROW_BG_COLOR_WHITE
     * fills the odd ones.
     */
    private static final Color TABLE_ROW_BG_COLOR_LIGHT_BLUE = new Color(229, 241, 255);
    private static final Color TABLE_ROW_BG_COLOR_WHITE = new Color(255, 255, 255);
    
    // Logo尺寸
    private static final int LOGO_WIDTH = 100;  // 像素
    /**
     * Size of every logo anchor. Cover logos, content-page logos and addLogoToSlide all use this
     * 100 by 50 box.
     */
    private static final int LOGO_HEIGHT = 50;  // 像素
    
    // 幻灯片尺寸常量
    private static final int SLIDE_WIDTH = 960;
    /**
     * Page size for decks built without a template; 960 by 540 is a 16:9 ratio.
     */
    private static final int SLIDE_HEIGHT = 540;
    
    /**
     * Stream-based entry. It parses the template from inputStream, fills it from stepJsonList,
     * writes it, and flushes outputStream without closing it, so the caller keeps ownership of
     * both streams. Any exception, including JSON parse errors, is rethrown wrapped in a
     * RuntimeException. The slideshow itself is closed by the try-with-resources.
     */
    public static void generatePPT(List<String> stepJsonList, InputStream inputStream, OutputStream outputStream) {
        try (XMLSlideShow ppt = new XMLSlideShow(inputStream)) {
            processTemplate(ppt, stepJsonList);
            ppt.write(outputStream);
            outputStream.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 获取默认字体
     *
     * @return 默认字体名称 - 微软雅黑
     */
    private static String getDefaultFont() {
        // The font name comes from the resource bundle under key ReportPPTUtils_10, so a localized
        // deployment can supply a different family.
        return ResManager.loadKDString("微软雅黑", "ReportPPTUtils_10", "qmc-pqt-8dcore");
    }
    
    /**
     * 获取默认Light字体变体
     *
     * @return 默认Light字体名称 - 微软雅黑 Light
     */
    private static String getDefaultLightFont() {
        // The light variant is the default family name with " Light" appended. It is used only for
        // the large cover title.
        return getDefaultFont() + " Light";
    }
    
    /**
     * Fills a template for the step-list route. Title, report number, author and date come from
     * fixed or context values, not from the JSON, and no logo is added. When the deck has fewer
     * than four slides, nothing is changed and the template is written back as it was.
     */
    private static void processTemplate(XMLSlideShow ppt, List<String> stepJsonList) throws Exception {
        // 获取报告相关信息（编制人从RequestContext获取）
        String title = ResManager.loadKDString("质量8D报告", "ReportPPTUtils_0", "qmc-pqt-8dcore");
        // The report number is a fixed literal, so every report produced through this route shows
        // the same number on its cover.
        String number = "8D_0001";
        // The compiler name is the user of the current platform request, so this method must run
        // inside a request context.
        String userName = RequestContext.get().getUserName();
        String date = getDate();  // 自动生成当前日期
        
        List<XSLFSlide> slides = ppt.getSlides();
        
        // 处理封面（第1页）
        if (slides.size() >= 4) {
            XSLFSlide coverSlide = slides.get(0); // 封面是第1页，索引为0
            // 设置封面标题
            setTitleInCover(coverSlide, title);
            
            // 设置封面中的其他信息
            setReportInfoInCover(coverSlide, number, userName, date);
            
            // 获取内容模板（第3页，索引为2）
            XSLFSlide contentTemplate = slides.get(2); // 内容模板是第3页，索引为2
            
            // 谢谢页是第4页，索引为3
            int thankYouSlideIndex = -1;
            // Inside this branch the deck has at least four slides, so the thank-you index is
            // recorded as 3.
            if (slides.size() > 3) {
                thankYouSlideIndex = 3;
            }
            
            // 获取内容模板的布局
            XSLFSlideLayout layout = null;
            // The layout is captured before the template slide is removed. If reading it throws,
            // the first layout of the first slide master is used instead; if none is found, new
            // slides get POI's default layout.
            try {
                layout = contentTemplate.getSlideLayout();
            } catch (Exception e) {
                // 如果无法获取布局，尝试从幻灯片大师获取默认布局
                if (!ppt.getSlideMasters().isEmpty()) {
                    XSLFSlideLayout[] layouts = ppt.getSlideMasters().get(0).getSlideLayouts();
                    if (layouts != null && layouts.length > 0) {
                        layout = layouts[0];  // 使用第一个可用布局
                    }
                }
            }
            
            // 删除模板页，准备重新排列页面
            if (stepJsonList != null && !stepJsonList.isEmpty()) {
                // 删除内容模板页，准备重新排列
                ppt.removeSlide(2);
                
                // 直接按照stepJsonList顺序创建内容页
                for (String stepJson : stepJsonList) {
                    // 解析每个stepJson为List<String>
                    List<String> pages = JSONObject.parseArray(stepJson, String.class);
                    for (String pageJson : pages) {
                        // 解析每页的JSON
                        JSONObject slideObj = JSONObject.parseObject(pageJson);
                        
                        // 创建新的内容页
                        XSLFSlide newSlide;
                        if (layout != null) {
                            // createSlide appends at the end, so new pages land after the
                            // thank-you page until it is moved.
                            newSlide = ppt.createSlide(layout);
                        } else {
                            newSlide = ppt.createSlide();
                        }
                        
                        // 创建内容页（追加在末尾）
                        createContentSlide(newSlide, null, slideObj);
                    }
                }
                
                // 重新获取所有页
                List<XSLFSlide> updatedSlides = ppt.getSlides();
                
                // 将谢谢页移到正确位置（末尾）
                if (thankYouSlideIndex == 3 && updatedSlides.size() > 2) {
                    // If the move fails, the error is swallowed and the thank-you page simply
                    // stays before the content pages.
                    try {
                        XSLFSlide thankYouSlide = updatedSlides.get(2);
                        int totalSlides = updatedSlides.size();
                        ppt.setSlideOrder(thankYouSlide, totalSlides - 1); // 移到末尾
                    } catch (Exception e) {
                        // 如果移动失败，不影响主流程
                    }
                }
            }
        }
    }

    /**
     * 获取当前日期（格式：yyyy-MM-dd）
     *
     * @return 当前日期字符串
     */
    private static String getDate() {
        // Formats today's date as yyyy-MM-dd in the JVM's default time zone. A new formatter is
        // built on each call because SimpleDateFormat is not thread-safe.
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(currentDate);
    }
    
    /**
     * 从JSON字符串生成PPT（新的流程，支持slides数组）
     *
     * @param jsonStr       JSON字符串，包含title、slides、templateUrl、logoUrl等信息
     * @param outputPath    输出PPT文件路径
     * @param aigcMetadata  AIGC元数据，包含AIGC特定的信息
     */
    public static void generatePPT(String jsonStr, String outputPath, String aigcMetadata) throws Exception {
        // File-based entry. The root JSON carries templateUrl, title, author, logoUrl, slides,
        // onlySlide and, for templates, number, user and date. A null, empty or whitespace-only
        // templateUrl selects the no-template route.
        JSONObject root = JSONObject.parseObject(jsonStr);
        String templateUrl = root.getString("templateUrl");
        
        XMLSlideShow ppt;
        
        // 检查是否有模板 URL
        if (templateUrl != null && !templateUrl.trim().isEmpty()) {
            // 从模板加载
            ByteArrayOutputStream templateBaos = new ByteArrayOutputStream();
            try (InputStream is = getTemplateInputStream(templateUrl)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    templateBaos.write(buf, 0, n);
                }
            }
            // 使用 ByteArrayInputStream 来读取字节数组
            ppt = new XMLSlideShow(new ByteArrayInputStream(templateBaos.toByteArray()));
        } else {
            // 创建新 PPT（不依赖模板）
            ppt = new XMLSlideShow();
            // 设置默认页面大小为 16:9
            ppt.setPageSize(new Dimension(SLIDE_WIDTH, SLIDE_HEIGHT));
        }
        
        // The finally block closes the slideshow even when processing or writing throws. The same
        // templateUrl test is repeated here so that the processing route matches how the deck was
        // loaded.
        try {
            if (templateUrl != null && !templateUrl.trim().isEmpty()) {
                // 使用模板处理
                processTemplate(ppt, jsonStr);
            } else {
                // 创建新的 PPT（不依赖模板）
                processNewPPT(ppt, jsonStr);
            }
            
            // 添加 AIGC 元数据到 PPT 属性中
            addAIGCMetadata(ppt, aigcMetadata);
            
            // 保存PPT
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                ppt.write(out);
                out.flush();
            }
        } finally {
            ppt.close();
        }
    }
    
    /**
     * 从URL或文件路径获取模板输入流
     */
    private static InputStream getTemplateInputStream(String templateUrl) throws Exception {
        if (templateUrl.startsWith("http://") || templateUrl.startsWith("https://")) {
            // 从URL获取模板
            URL url = new URL(templateUrl);
            return url.openStream();
        } else {
            // 从文件路径获取模板
            File file = new File(templateUrl);
            // A missing path or a directory raises FileNotFoundException. Its localized message
            // has templateUrl substituted into the {0} placeholder.
            if (!file.exists() || !file.isFile()) {
                throw new FileNotFoundException(ResManager.loadKDString("模板文件不存在：{0}", "ReportPPTUtils_6", "qmc-pqt-8dcore", templateUrl));
            }
            return Files.newInputStream(file.toPath());
        }
    }
    
    /**
     * 处理基于模板的 PPT 生成
     */
    private static void processTemplate(XMLSlideShow ppt, String jsonStr) throws Exception {
        JSONObject root = JSONObject.parseObject(jsonStr);
        String title = root.getString("title");
        String author = root.getString("author");
        String logoUrl = root.getString("logoUrl");
        JSONArray slidesArray = root.getJSONArray("slides");
        // fastjson's getBooleanValue yields false when onlySlide is absent, so the full cover
        // route is the default.
        boolean onlySlide = root.getBooleanValue("onlySlide"); // 是否仅生成内容页（不含封面和谢谢页）
        
        // 获取所有幻灯片（包括模板中的所有页）
        List<XSLFSlide> slides = ppt.getSlides();
        
        // 如果 onlySlide 为 true，跳过封面和谢谢页处理，只生成内容页
        if (onlySlide) {
            // In content-only mode, a null or empty slides array leaves the template untouched,
            // because the removal loop below is skipped.
            if (slidesArray != null && !slidesArray.isEmpty()) {
                // 获取内容模板的布局
                XSLFSlideLayout layout = null;
                // The layout is taken from the third slide when there is one, so content pages
                // keep the template's look even though every template slide is deleted next.
                if (slides.size() >= 3) {
                    // 优先使用第三页作为布局（索引为2）
                    XSLFSlide contentTemplate = slides.get(2);
                    try {
                        layout = contentTemplate.getSlideLayout();
                    } catch (Exception e) {
                        // 如果获取失败，使用默认布局
                    }
                }
                // 如果第三页不存在或无法获取布局，尝试从幻灯片大师获取默认布局
                if (layout == null && ppt.getSlideMasters().size() > 0) {
                    XSLFSlideLayout[] layouts = ppt.getSlideMasters().get(0).getSlideLayouts();
                    if (layouts != null && layouts.length > 0) {
                        layout = layouts[0];  // 使用第一个可用布局
                    }
                }
                
                // 删除现有的所有页，准备重新排列
                while (slides.size() > 0) {
                    ppt.removeSlide(0);
                }
                
                // 创建新的内容页（不创建封面页和谢谢页）
                for (int i = 0; i < slidesArray.size(); i++) {
                    JSONObject slideObj = slidesArray.getJSONObject(i);
                    
                    // 创建新的内容页
                    XSLFSlide newSlide;
                    if (layout != null) {
                        newSlide = ppt.createSlide(layout);
                    } else {
                        newSlide = ppt.createSlide();
                    }
                    
                    // 在新页上创建内容
                    String safeLogoUrl = logoUrl != null ? logoUrl.trim() : null;
                    createContentSlide(newSlide, safeLogoUrl, slideObj);
                }
            }
            // Returning here skips all cover, thank-you and reordering logic.
            return;
        }
        
        // 处理封面（第1页）
        if (slides.size() >= 4) {
            XSLFSlide coverSlide = slides.get(0); // 封面是第1页，索引为0
            
            // 设置封面标题（如果提供）
            if (title != null && !title.isEmpty()) {
                setTitleInCover(coverSlide, title);
            }
            
            // 添加 logo（如果提供）
            if (logoUrl != null && !logoUrl.isEmpty()) {
                addLogoToSlide(coverSlide, logoUrl);
            }
            
            // 添加 author（如果提供）
            if (author != null && !author.isEmpty()) {
                addAuthorToCover(coverSlide, author);
            }
            
            // 设置封面中的其他信息，从root中直接获取
            String number = root.getString("number");
            String user = root.getString("user");
            String date = root.getString("date");
            setReportInfoInCover(coverSlide, number, user, date);
            
            // 获取内容模板（第3页，索引为2）
            XSLFSlide contentTemplate = slides.get(2); // 内容模板是第3页，索引为2
            
            // 谢谢页是第4页，索引为3
            int thankYouSlideIndex = -1;
            if (slides.size() > 3) {
                thankYouSlideIndex = 3;
            }
            
            // 获取内容模板的布局
            XSLFSlideLayout layout = null;
            try {
                layout = contentTemplate.getSlideLayout();
            } catch (Exception e) {
                // 如果无法获取布局，尝试从幻灯片大师获取默认布局
                if (ppt.getSlideMasters().size() > 0) {
                    XSLFSlideLayout[] layouts = ppt.getSlideMasters().get(0).getSlideLayouts();
                    if (layouts != null && layouts.length > 0) {
                        layout = layouts[0];  // 使用第一个可用布局
                    }
                }
            }
            
            // 删除模板页，准备重新排列页面
            if (slidesArray != null && !slidesArray.isEmpty()) {
                // 删除内容模板页，准备重新排列
                ppt.removeSlide(2);
                
                // 直接按照slidesArray顺序创建内容页
                for (int i = 0; i < slidesArray.size(); i++) {
                    JSONObject slideObj = slidesArray.getJSONObject(i);
                    
                    // 创建新的内容页
                    XSLFSlide newSlide;
                    if (layout != null) {
                        newSlide = ppt.createSlide(layout);
                    } else {
                        newSlide = ppt.createSlide();
                    }
                    
                    // 创建内容页（追加在末尾）
                    String safeLogoUrl = logoUrl != null ? logoUrl.trim() : null;
                    createContentSlide(newSlide, safeLogoUrl, slideObj);
                }
                
                // 重新获取所有页
                List<XSLFSlide> updatedSlides = ppt.getSlides();
                
                // 将谢谢页移到正确位置（末尾）
                if (thankYouSlideIndex == 3 && updatedSlides.size() > 2) {
                    try {
                        // After removing index 2, the thank-you page sits at index 2, so this
                        // picks it up and moves it behind the appended pages.
                        XSLFSlide thankYouSlide = updatedSlides.get(2);
                        int totalSlides = updatedSlides.size();
                        ppt.setSlideOrder(thankYouSlide, totalSlides - 1); // 移到末尾
                    } catch (Exception e) {
                        // 如果移动失败，不影响主流程
                    }
                }
            }
        }
    }
    
    /**
     * 处理无模板的 PPT 生成
     */
    private static void processNewPPT(XMLSlideShow ppt, String jsonStr) throws Exception {
        JSONObject root = JSONObject.parseObject(jsonStr);
        
        String title = root.getString("title");
        String author = root.getString("author");
        String logoUrl = root.getString("logoUrl");
        JSONArray slidesArray = root.getJSONArray("slides");
        boolean onlySlide = root.getBooleanValue("onlySlide"); // 是否仅生成内容页
        
        // 如果 onlySlide 为 true，跳过封面处理
        if (!onlySlide) {
            // 创建封面
            XSLFSlide coverSlide = ppt.createSlide();
            createCoverSlide(coverSlide, title, author, logoUrl);
        }
        
        // 创建内容页
        if (slidesArray != null && !slidesArray.isEmpty()) {
            for (int i = 0; i < slidesArray.size(); i++) {
                JSONObject slideObj = slidesArray.getJSONObject(i);
                XSLFSlide slide = ppt.createSlide();
                // The logo URL is passed untrimmed here, unlike the template route.
                createContentSlide(slide, logoUrl, slideObj);
            }
        }
    }
    
    /**
     * 创建封面幻灯片（用于无模板流程）
     */
    private static void createCoverSlide(XSLFSlide slide, String title, String author, String logoUrl) throws Exception {
        // 获取幻灯片尺寸
        Dimension pageSize = slide.getSlideShow().getPageSize();
        int width = (int) pageSize.getWidth();
        int height = (int) pageSize.getHeight();
        
        // 添加Logo（如果提供）
        if (logoUrl != null && !logoUrl.isEmpty()) {
            try {
                // On a 960-wide page the logo sits at x = 960 - 100 - 30 = 830, y = 20.
                int logoX = width - LOGO_WIDTH - 30; // 右上角位置，留30px边距
                int logoY = 20; // 顶部位置，留20px边距
                
                byte[] logoData = getImageData(logoUrl);
                XMLSlideShow ppt = slide.getSlideShow();
                // The picture type is taken from the URL's extension. An unsupported or missing
                // extension throws inside this try, so the error is logged and the cover is built
                // without a logo.
                XSLFPictureData pictureData = ppt.addPicture(logoData, detectPictureType(logoUrl));
                XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                pictureShape.setAnchor(new Rectangle(logoX, logoY, LOGO_WIDTH, LOGO_HEIGHT));
            } catch (Exception e) {
                log.error(e);
                // Logo添加失败不影响主流程，继续执行
            }
        }
        
        // 添加标题
        if (title != null && !title.isEmpty()) {
            XSLFTextBox titleBox = slide.createTextBox();
            XSLFTextParagraph titlePara = titleBox.addNewTextParagraph();
            XSLFTextRun titleRun = titlePara.addNewTextRun();
            titleRun.setText(title);
            titleRun.setFontFamily(getDefaultLightFont());
            titleRun.setFontSize(60.0);
            titleRun.setBold(true);
            titleRun.setFontColor(DEFAULT_TEXT_COLOR);
            titlePara.setTextAlign(TextParagraph.TextAlign.CENTER);
            
            // 设置标题位置（居中）
            int titleWidth = width - 200;
            int titleX = (width - titleWidth) / 2;
            int titleY = height / 3; // 约在页面 1/3 处
            titleBox.setAnchor(new Rectangle(titleX, titleY, titleWidth, 100));
        }
        
        // 添加作者
        addAuthorToCover(slide, author);
    }
    
    /**
     * 添加作者信息到封面
     */
    private static void addAuthorToCover(XSLFSlide coverSlide, String author) {
        // Adds a full-width centered gray author line. On a 540-high page its box spans y = 474 to
        // 524.
        if (author != null && !author.isEmpty()) {
            XMLSlideShow ppt = coverSlide.getSlideShow();
            int slideWidth = ppt.getPageSize().width;
            int slideHeight = ppt.getPageSize().height;
            
            XSLFTextBox authorBox = coverSlide.createTextBox();
            authorBox.setAnchor(new Rectangle2D.Double(0, slideHeight - 66, slideWidth, 50));
            XSLFTextParagraph authorPara = authorBox.addNewTextParagraph();
            authorPara.setTextAlign(TextParagraph.TextAlign.CENTER);
            XSLFTextRun authorRun = authorPara.addNewTextRun();
            authorRun.setText(author);
            authorRun.setFontSize(14.0);
            authorRun.setFontFamily(getDefaultFont());
            authorRun.setFontColor(Color.GRAY);
        }
    }
    
    /**
     * 设置封面标题
     */
    private static void setTitleInCover(XSLFSlide slide, String title) {
        for (XSLFShape shape : slide.getShapes()) {
            if (shape instanceof XSLFTextShape) {
                XSLFTextShape textShape = (XSLFTextShape) shape;
                String text = textShape.getText();
                
                // 检查是否是标题占位符（包含"报告"）
                if (text.contains(ResManager.loadKDString("报告", "ReportPPTUtils_1", "qmc-pqt-8dcore"))) {
                    // setText discards the placeholder's existing runs, so the style loop below
                    // applies to the runs it creates.
                    textShape.setText(title);
                    // 设置标题字体样式
                    for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                        for (XSLFTextRun run : paragraph.getTextRuns()) {
                            run.setFontFamily(getDefaultLightFont());
                            run.setFontSize(60.0);
                            run.setBold(true);
                            run.setFontColor(DEFAULT_TEXT_COLOR);
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * 设置封面报告信息（报告编号、编制人、报告日期）
     */
    private static void setReportInfoInCover(XSLFSlide slide, String number, String user, String date) {
        for (XSLFShape shape : slide.getShapes()) {
            if (shape instanceof XSLFTextShape) {
                XSLFTextShape textShape = (XSLFTextShape) shape;
                String text = textShape.getText();
                
                // 设置报告编号
                String targetText = ResManager.loadKDString("报告编号：", "ReportPPTUtils_2", "qmc-pqt-8dcore");
                // A shape that contains the number label but gets an empty number falls through to
                // the compiler and date tests. These tests find nothing unless the same shape also
                // holds those labels.
                if (text.contains(targetText) && number != null && !number.isEmpty()) {
                    textShape.setText(targetText + number);
                    for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                        for (XSLFTextRun run : paragraph.getTextRuns()) {
                            run.setFontSize(10.0);
                        }
                    }
                } else {
                    // 设置编制人
                    targetText = ResManager.loadKDString("编制人：", "ReportPPTUtils_3", "qmc-pqt-8dcore");
                    if (text.contains(targetText) && user != null && !user.isEmpty()) {
                        textShape.setText(targetText + user);
                        for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                            for (XSLFTextRun run : paragraph.getTextRuns()) {
                                run.setFontSize(10.0);
                            }
                        }
                    } else {
                        // 设置报告日期
                        targetText = ResManager.loadKDString("报告日期：", "ReportPPTUtils_4", "qmc-pqt-8dcore");
                        if (text.contains(targetText) && date != null && !date.isEmpty()) {
                            textShape.setText(targetText + date);
                            for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                                for (XSLFTextRun run : paragraph.getTextRuns()) {
                                    run.setFontSize(10.0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 创建内容页幻灯片（应用于两个流程）
     * 默认布局顺序：标题 → 副标题 → 图片 → 表格 → 总结
     */
    private static void createContentSlide(XSLFSlide slide, String logoUrl, JSONObject slideObj) throws Exception {
        // 首先删除除背景和图片以外的所有占位符（如"标题"、"文本"等）
        List<XSLFShape> shapesToRemove = new ArrayList<>();
        // Shapes are collected first and removed afterwards, so the slide's shape list is not
        // modified while it is being iterated. Pictures are kept along with the background.
        for (XSLFShape shape : slide.getShapes()) {
            // XSLFBackground和XSLFPictureShape类型的Shape保留
            if (!(shape instanceof XSLFBackground) && 
                !(shape instanceof XSLFPictureShape)) {
                // 这是占位符（如标题占位符、文本占位符等），标记为删除
                shapesToRemove.add(shape);
            }
        }
        
        // 删除所有标记的占位符
        for (XSLFShape shape : shapesToRemove) {
            slide.removeShape(shape);
        }
        
        // 添加Logo（logoUrl为空时不添加）
        if (logoUrl != null && !logoUrl.isEmpty()) {
            try {
                // 获取幻灯片尺寸
                Dimension pageSize = slide.getSlideShow().getPageSize();
                int width = (int) pageSize.getWidth();
                int logoX = width - LOGO_WIDTH - 30; // 右上角位置，留30px边距
                int logoY = 20; // 顶部位置，留20px边距
                
                byte[] logoData = getImageData(logoUrl);
                XMLSlideShow ppt = slide.getSlideShow();
                XSLFPictureData pictureData = ppt.addPicture(logoData, detectPictureType(logoUrl));
                XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                pictureShape.setAnchor(new Rectangle(logoX, logoY, LOGO_WIDTH, LOGO_HEIGHT));
            } catch (Exception e) {
                log.error(e);
                // Logo添加失败不影响内容添加，继续执行
            }
        }
        
        // 获取幻灯片尺寸（用于计算位置）
        Dimension pageSize = slide.getSlideShow().getPageSize();
        int width = (int) pageSize.getWidth();
        int height = (int) pageSize.getHeight();
        
        // 定义边距和间距
        int marginLeft = 30;
        int marginTop = 20;
        // On a 960-wide page, contentWidth = 960 - 60 = 900, and the cursor starts at y = 20.
        int contentWidth = width - marginLeft * 2;
        int currentY = marginTop;
        
        // 读取order字段，确定元素的添加顺序
        JSONArray orderArray = slideObj.getJSONArray("order");
        List<String> orderList = new ArrayList<>();
        
        // 如果没有order字段或order为空，使用默认顺序
        if (orderArray == null || orderArray.isEmpty()) {
            orderList.add("title");
            orderList.add("subTitle");
            orderList.add("images");
            orderList.add("tables");
            orderList.add("summary");
        } else {
            // 转换order数组为List
            // 注意：title和subTitle是内部元素，不在order中，需要先添加
            orderList.add("title");
            orderList.add("subTitle");
            
            // 然后添加order中指定的元素（images, tables, summary）
            for (int i = 0; i < orderArray.size(); i++) {
                orderList.add(orderArray.getString(i));
            }
        }
        
        // 根据orderList的顺序添加元素
        for (String elementType : orderList) {
            switch (elementType) {
                case "title": {
                    // 添加标题（粗体、28号）
                    String title = slideObj.getString("title");
                    if (title != null && !title.isEmpty()) {
                        XSLFTextBox titleBox = slide.createTextBox();
                        XSLFTextParagraph titlePara = titleBox.addNewTextParagraph();
                        XSLFTextRun titleRun = titlePara.addNewTextRun();
                        titleRun.setText(title);
                        titleRun.setFontFamily(getDefaultFont());
                        titleRun.setFontSize(28.0);
                        titleRun.setBold(true);
                        // The title is anchored at the fixed top margin with width 960 - 200 = 760
                        // and height 50. The cursor is then set to 70 rather than advanced.
                        titleBox.setAnchor(new Rectangle(marginLeft, marginTop, width - 100 - 100, 50));
                        currentY = marginTop + 50;
                    }
                    break;
                }
                    
                case "subTitle": {
                    // 添加副标题（粗体、14号）
                    String subTitle = slideObj.getString("subTitle");
                    if (subTitle != null && !subTitle.isEmpty()) {
                        XSLFTextBox subTitleBox = slide.createTextBox();
                        XSLFTextParagraph subTitlePara = subTitleBox.addNewTextParagraph();
                        XSLFTextRun subTitleRun = subTitlePara.addNewTextRun();
                        subTitleRun.setText(subTitle);
                        subTitleRun.setFontFamily(getDefaultFont());
                        subTitleRun.setFontSize(14.0);
                        subTitleRun.setBold(true);
                        // The subtitle box is 30 high at the current cursor, and the cursor moves
                        // down 40, leaving a 10 gap.
                        subTitleBox.setAnchor(new Rectangle(marginLeft, currentY, contentWidth, 30));
                        currentY += 40;  // 副标题之后的间距
                    }
                    break;
                }
                    
                case "images": {
                    // 添加图片（支持1个、2个、3个、4个或多个图片，自动居中对齐）
                    JSONArray imagesArray = slideObj.getJSONArray("images");
                    if (imagesArray != null && !imagesArray.isEmpty()) {
                        int imageCount = imagesArray.size();
                        int imageWidth = 0;  // 初始化为0，后续会按布局设置
                        int imageHeight = 75;
                        int startX = 30;
                        int spacing = 20;  // 图片之间的水平间距
                        int maxRowImages = 0;  // 初始化为0，后续会按布局设置
                        // On a 960-wide page, availableWidth = 960 - 100 - 60 = 800, which sets
                        // aside the logo's width on top of both margins.
                        int availableWidth = width - 100 - marginLeft * 2;  // 可用宽度（减去logo占用和边距）
                        int topSpacing = 5;

                        // 读取order字段，判断 summary 和 images 的相对位置
                        int summaryIndex = orderList.indexOf("summary");
                        int imagesIndex = orderList.indexOf("images");
                        boolean isSummaryBeforeImages = false;
                        if (summaryIndex != -1 && imagesIndex != -1 && summaryIndex < imagesIndex) {
                            // summary 在 images 之前，图片排列到右下角
                            isSummaryBeforeImages = true;
                        }

                        // Trace for the bottom-right grid on 960 by 540 with 4 images: perRowCount
                        // = 4, width = min(80, (900 - 18) / 4) = 80, rightEdge = 930. Image 0
                        // lands at x = 850, y = 465; image 1 at x = 764. A 16th image starts a
                        // second row at y = 404.
                        if (isSummaryBeforeImages) {
                            // 新布局：summary 在 images 之前，图片排列到页面右下角
                            int smallSpacing = 6;  // 间距
                            int maxPerRow = 15;  // 一行最多15个图片
                            int bottomMargin = 20;  // 底部边距
                            imageHeight = 55;  // 缩小图片高度
                            int rowVertSpacing = 6;  // 行间距
                            int totalAvailWidth = width - marginLeft * 2;

                            // 计算实际的每行图片数
                            int perRowCount = Math.min(imageCount, maxPerRow);
                            // 计算图片宽度：确保充满一行
                            imageWidth = Math.min(80, (totalAvailWidth - smallSpacing * (perRowCount - 1)) / Math.max(perRowCount, 1));

                            // 计算右下角的起始位置
                            int rightEdge = width - marginLeft;

                            for (int i = 0; i < imageCount; i++) {
                                // In this layout each images entry must be a JSON object with url
                                // and name.
                                JSONObject imgObj = imagesArray.getJSONObject(i);
                                String imgUrl = imgObj.getString("url");
                                String imgName = imgObj.getString("name");

                                if (imgUrl != null && !imgUrl.isEmpty()) {
                                    // 计算当前图片在哪一行、哪一列
                                    int rowIndex = i / maxPerRow;  // 从0开始
                                    int posInRow = i % maxPerRow;

                                    // Y坐标：从页面底部向上排列
                                    int y = height - bottomMargin - (rowIndex + 1) * imageHeight - rowIndex * rowVertSpacing;

                                    // X坐标：从右向左计算
                                    int x = rightEdge - (posInRow + 1) * imageWidth - posInRow * smallSpacing;

                                    try {
                                        byte[] imageData = getImageData(imgUrl);
                                        XMLSlideShow pptImg = slide.getSlideShow();
                                        // The picture type comes from the name field, not the URL.
                                        // A missing or unsupported name throws inside this try, so
                                        // that image is logged and skipped.
                                        XSLFPictureData pictureData = pptImg.addPicture(imageData, detectPictureType(imgName));
                                        XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                                        pictureShape.setAnchor(new Rectangle(x, y, imageWidth, imageHeight));
                                    } catch (Exception e) {
                                        log.error(e);
                                    }
                                }
                            }
                            // 新布局下不更新 currentY，因为图片都放到右下角
                        } else {
                            // 原有布局：值根据图片数量设置（1个、2个、3个、4个或多个图片）
                            if (imageCount == 1) {
                                // 1个图片：居中，尺寸适当
                                imageWidth = Math.min(availableWidth - 40, 250);  // 留出两侧各20的边距
                                startX = marginLeft + (availableWidth - imageWidth) / 2;  // 水平居中
                            } else if (imageCount == 2) {
                                // 2个图片：一行排两列，居中
                                maxRowImages = 2;
                                // Two images: width = (800 - 20) / 2 = 390 and startX = 30, so the
                                // pair fills the available width.
                                imageWidth = (availableWidth - spacing) / maxRowImages;  // 总宽度 = 图片宽度 × 2 + 间距 × 1
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            } else if (imageCount == 3) {
                                // 3个图片：一行排成三列，居中
                                maxRowImages = 3;
                                // Three images: width = (800 - 40) / 3 = 253, the total is 799,
                                // and startX = 30 + 1 / 2 = 30.
                                imageWidth = (availableWidth - spacing * (maxRowImages - 1)) / maxRowImages;  // 总宽度 = 图片宽度 × 3 + 间距 × 2
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            } else if (imageCount == 4) {
                                // 4个图片：一行排两列，居中
                                maxRowImages = 2;
                                imageWidth = (availableWidth - spacing) / maxRowImages;  // 总宽度 = 图片宽度 × 2 + 间距 × 1
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            } else {
                                // 更多图片：一行排3-5个，自动计算图片宽度，居中
                                // 根据图片数量决定每行排放的图片数
                                maxRowImages = imageCount <= 6 ? 3 : (imageCount <= 8 ? 4 : 5);
                                imageWidth = (availableWidth - spacing * (maxRowImages - 1)) / maxRowImages;  // 总宽度 = 图片宽度 × maxRowImages + 间距 × (maxRowImages-1)
                                startX = marginLeft + (availableWidth - (imageWidth * maxRowImages + spacing * (maxRowImages - 1))) / 2;
                            }

                            // 遍历每个图片
                            for (int i = 0; i < imageCount; i++) {
                                // In this layout each entry is read as a string and parsed into an
                                // object with url and name.
                                String imgStr = imagesArray.getString(i);
                                JSONObject imgObj = JSONObject.parseObject(imgStr);
                                String imgUrl = imgObj.getString("url");
                                String imgName = imgObj.getString("name");

                                if (imgUrl != null && !imgUrl.isEmpty()) {
                                    int x, y;

                                    // Up to three images share one row at currentY + 5.
                                    if (imageCount == 1 || imageCount == 2 || imageCount == 3) {
                                        // 1个、2个或3个图片：水平排列，垂直位置相同
                                        x = startX + i * (imageWidth + spacing);
                                        y = currentY + topSpacing;
                                    } else {
                                        // 多于3个图片：多行排列
                                        if (maxRowImages == 0) {
                                            maxRowImages = imageCount <= 6 ? 3 : (imageCount <= 8 ? 4 : 5);
                                        }
                                        // Grid placement for four images: i = 2 falls in column 0,
                                        // row 1, giving x = 30 and y = currentY + 5 + 95.
                                        x = startX + (i % maxRowImages) * (imageWidth + spacing);
                                        y = currentY + topSpacing + (i / maxRowImages) * (imageHeight + spacing);
                                    }

                                    try {
                                        byte[] imageData = getImageData(imgUrl);
                                        XMLSlideShow pptImg = slide.getSlideShow();
                                        XSLFPictureData pictureData = pptImg.addPicture(imageData, detectPictureType(imgName));
                                        XSLFPictureShape pictureShape = slide.createPicture(pictureData);
                                        pictureShape.setAnchor(new Rectangle(x, y, imageWidth, imageHeight));
                                    } catch (Exception e) {
                                        log.error(e);
                                    }
                                }
                            }

                            // 图片处理后更新currentY，根据实际排列调整空间
                            if (imageCount > 0) {
                                // 计算图片实际占用的行数
                                if (imageCount == 1 || imageCount == 2 || imageCount == 3) {
                                    // 1个、2个或3个图片：占用1行
                                    currentY += topSpacing + imageHeight + spacing;
                                } else {
                                    // 多于3个图片：计算行数
                                    maxRowImages = imageCount <= 6 ? 3 : (imageCount <= 8 ? 4 : 5);
                                    int rows = (imageCount + maxRowImages - 1) / maxRowImages;
                                    currentY += topSpacing + rows * (imageHeight + spacing);
                                }
                            }
                        }
                    }
                    break;
                }
                    
                case "tables": {
                    // 添加表格
                    JSONArray tablesArray = slideObj.getJSONArray("tables");
                    if (tablesArray != null && !tablesArray.isEmpty()) {
                        // Every table spans the content width (900 on a 960-wide page), and its
                        // height is 40 per row, counting title and header rows.
                        int tableWidth = width - marginLeft * 2;  // 整个表格宽度
                        int topSpacing = 5;

                        for (int i = 0; i < tablesArray.size(); i++) {
                            JSONObject tableObj = tablesArray.getJSONObject(i);
                            // createTable adds the table to the slide. It is positioned and its
                            // columns are sized only afterwards.
                            XSLFTable table = createTable(slide, tableObj);

                            // 设置表格位置和大小
                            int rowCount = table.getNumberOfRows();
                            int tableHeight = rowCount * 40;  // 每行高度40

                            // 设置表格锚点，确保所有列都在一页上
                            table.setAnchor(new Rectangle(marginLeft, currentY + topSpacing, tableWidth, tableHeight));

                            // 智能计算每列的宽度
                            JSONArray columns = tableObj.getJSONArray("columns");
                            JSONArray rows = tableObj.getJSONArray("rows");

                            // 获取列数
                            int colCount = 0;
                            if (columns != null && !columns.isEmpty()) {
                                colCount = columns.size();
                            } else if (rows != null && !rows.isEmpty()) {
                                JSONArray firstRow = rows.getJSONArray(0);
                                colCount = firstRow != null ? firstRow.size() : 0;
                            }

                            // Falling back to the table's own column count covers the empty-table
                            // case, where createTable adds one cell.
                            if (colCount == 0) {
                                // 如果没有列信息，获取表格的实际列数
                                colCount = table.getNumberOfColumns();
                            }

                            if (colCount > 0) {
                                // 计算每列的宽度
                                int[] estimatedWidths = new int[colCount];
                                int totalEstimatedWidth = 0;

                                // Each column's width estimate uses the longest string by
                                // character count among its header and cells. Columns beyond the
                                // header list default to 100.
                                for (int j = 0; j < colCount; j++) {
                                    if (columns != null && j < columns.size()) {
                                        String columnName = columns.getString(j);
                                        String longestText = columnName;

                                        // 查看所有行中相应列的内容，找到最长的文本
                                        if (rows != null && !rows.isEmpty()) {
                                            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                                                JSONArray rowData = rows.getJSONArray(rowIndex);
                                                if (rowData != null && j < rowData.size()) {
                                                    String cellText = rowData.getString(j);
                                                    if (cellText != null && cellText.length() > longestText.length()) {
                                                        longestText = cellText;
                                                    }
                                                }
                                            }
                                        }

                                        // 根据文本长度估算所需宽度（每个字符约6px，中文约12px）
                                        int estimatedWidth = estimateTextWidth(longestText);
                                        estimatedWidths[j] = estimatedWidth;
                                        totalEstimatedWidth += estimatedWidth;
                                    } else {
                                        // 默认列宽
                                        estimatedWidths[j] = 100;
                                        totalEstimatedWidth += 100;
                                    }
                                }

                                // Trace with maxSafeWidth 890 and estimates 300, 120, 80 (total
                                // 500): scale = 1.78 gives 534, 213, 142 = 889. The 1 left over is
                                // then added to the widest column, making it 535.
                                if (totalEstimatedWidth > 0) {
                                    // 计算缩放比例，确保总宽度不超过表格宽度
                                    // 留出10px边距，防止列宽精度问题导致总宽度超过
                                    int maxSafeWidth = tableWidth - 10;
                                    double scaleFactor = (double) maxSafeWidth / totalEstimatedWidth;
                                    // 当列数多时，进一步减少scaleFactor，确保有足够空间
                                    if (colCount > 5) {
                                        scaleFactor = Math.min(scaleFactor, (double) maxSafeWidth / (colCount * 100));
                                    }

                                    // 应用缩放后的列宽，设置最小列宽为80px
                                    int[] scaledWidths = new int[colCount];
                                    int totalScaledWidth = 0;

                                    for (int j = 0; j < colCount; j++) {
                                        // After scaling, no column is narrower than 80.
                                        scaledWidths[j] = Math.max(80, (int) (estimatedWidths[j] * scaleFactor));
                                        totalScaledWidth += scaledWidths[j];
                                    }

                                    // 如果缩放后仍然超过表格宽度，再次缩放
                                    if (totalScaledWidth > maxSafeWidth) {
                                        double adjustmentFactor = (double) maxSafeWidth / totalScaledWidth;
                                        totalScaledWidth = 0;
                                        for (int j = 0; j < colCount; j++) {
                                            scaledWidths[j] = Math.max(70, (int) Math.floor(scaledWidths[j] * adjustmentFactor));
                                            totalScaledWidth += scaledWidths[j];
                                        }
                                    }

                                    // 分配剩余空间到最大的列
                                    if (totalScaledWidth < maxSafeWidth) {
                                        int diff = maxSafeWidth - totalScaledWidth;
                                        // 找到最大的列，给它更多空间
                                        int maxWidthIndex = 0;
                                        for (int j = 1; j < colCount; j++) {
                                            if (scaledWidths[j] > scaledWidths[maxWidthIndex]) {
                                                maxWidthIndex = j;
                                            }
                                        }
                                        scaledWidths[maxWidthIndex] += diff;
                                    }

                                    // 设置列宽
                                    for (int j = 0; j < colCount; j++) {
                                        table.setColumnWidth(j, scaledWidths[j]);
                                    }
                                } else {
                                    // 如果无法计算，使用均匀宽度
                                    for (int j = 0; j < colCount; j++) {
                                        table.setColumnWidth(j, 100.0);
                                    }
                                }
                            }

                            // The cursor advances past the table plus a 5 gap above and a 10 gap
                            // below, so several tables stack down the page.
                            currentY += topSpacing + tableHeight + 10;
                        }
                    }
                    break;
                }
                    
                case "summary": {
                    // 添加总结说明（如果图片排在总结之后，为右下角的图片留出空间）
                    String summary = slideObj.getString("summary");
                    if (summary != null && !summary.isEmpty()) {
                        XSLFTextBox summaryBox = slide.createTextBox();
                        XSLFTextParagraph summaryPara = summaryBox.addNewTextParagraph();
                        XSLFTextRun summaryRun = summaryPara.addNewTextRun();
                        summaryRun.setText(summary);
                        summaryRun.setFontFamily(getDefaultFont());
                        summaryRun.setFontSize(12.0);
                        
                        // 计算summary的宽度和Y坐标
                        int summaryWidth = contentWidth;
                        // 检查是否有图片，如果有，需要调整summary的宽度
                        JSONArray imagesData = slideObj.getJSONArray("images");
                        int summaryIndex = orderList.indexOf("summary");
                        int imagesIndex = orderList.indexOf("images");
                        int tablesIndex = orderList.indexOf("tables");
                        
                        // A summary drawn before the images loses 300 of width (900 becomes 600),
                        // leaving room for the bottom-right image grid.
                        if (imagesData != null && !imagesData.isEmpty() && summaryIndex != -1 && imagesIndex != -1) {
                            if (summaryIndex < imagesIndex) {
                                // summary 在 images 之前，缩小宽度为图片留出空间
                                summaryWidth = contentWidth - 300;
                            }
                        }
                        
                        // 计算summary的Y坐标
                        int summaryY = currentY;
                        // A summary that follows tables starts 10 lower.
                        if (tablesIndex != -1 && summaryIndex != -1 && tablesIndex < summaryIndex) {
                            // 如果tables在summary之前，将summary向下移动10像素
                            summaryY += 10;
                        }
                        
                        // 估算文本高度（粗略估计，每行约15px，根据宽度调整）
                        int charsPerLine = summaryWidth / 6;  // 粗略估计每行字符数
                        int lines = (int) Math.ceil((double) summary.length() / charsPerLine);
                        int summaryHeight = Math.max(30, lines * 15);  // 最小30px，否则每行15px
                        
                        summaryBox.setAnchor(new Rectangle(marginLeft, summaryY, summaryWidth, summaryHeight));
                        currentY = summaryY + summaryHeight + 15;  // 总结之后的间距
                    }
                    break;
                }

                // Unrecognized order entries are skipped silently.
                default:
                    break;
            }
        }
    }
    
    /**
     * 添加Logo到幻灯片
     */
    private static void addLogoToSlide(XSLFSlide slide, String logoUrl) throws Exception {
        if (logoUrl == null || logoUrl.trim().isEmpty()) {
            return;
        }
        
        try {
            // 清理URL中的首尾空白和反引号
            logoUrl = logoUrl.trim().replace("`", "");
            
            // 获取幻灯片尺寸
            Dimension pageSize = slide.getSlideShow().getPageSize();
            int width = (int) pageSize.getWidth();
            
            // 计算右上角位置
            int logoX = width - LOGO_WIDTH - 50;
            int logoY = 50;
            
            byte[] logoData = getImageData(logoUrl);
            
            // 直接创建XSLFPictureData，不保存临时文件
            XMLSlideShow ppt = slide.getSlideShow();
            PictureData.PictureType logoType;
            try {
                logoType = detectPictureType(logoUrl);
            } catch (IllegalArgumentException e) {
                logoType = PictureData.PictureType.PNG;
            }
            XSLFPictureData pictureData = ppt.addPicture(logoData, logoType);
            XSLFPictureShape pictureShape = slide.createPicture(pictureData);
            pictureShape.setAnchor(new Rectangle(logoX, logoY, LOGO_WIDTH, LOGO_HEIGHT));
        } catch (Exception e) {
            log.error(e);
            // Logo添加失败不影响主流程，继续执行
        }
    }
    
    /**
     * 根据文本长度估算所需的列宽度
     * 中文字符约12px，英文字符约6px
     * @param text 文本内容
     * @return 估算的宽度（像素）
     */
    private static int estimateTextWidth(String text) {
        if (text == null || text.isEmpty()) {
            return 50; // 默认最小宽度
        }
        
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 判断是否为中文字符（包括全角标点）
            if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xFF00 && c <= 0xFFEF)) {
                width += 12; // 中文字符约12px
            } else {
                width += 6;  // 英文字符约6px
            }
        }
        
        // 设置最小和最大宽度
        width = Math.max(width, 80);   // 最小80px
        width = Math.min(width, 300);  // 最大300px
        
        return width;
    }

    /**
     * Matches the lowercased string's ending against the supported extensions. Text after the
     * extension, such as a query string, or a variant like .tif, raises IllegalArgumentException.
     * A null argument raises NullPointerException.
     */
    private static PictureData.PictureType detectPictureType(String imgFile) {
        imgFile = imgFile.toLowerCase();
        PictureData.PictureType format = null;
        imgFile = imgFile.toLowerCase();
        if (imgFile.endsWith(".emf")) {
            format = PictureData.PictureType.EMF;
        } else if (imgFile.endsWith(".wmf")) {
            format = PictureData.PictureType.WMF;
        } else if (imgFile.endsWith(".pict")) {
            format = PictureData.PictureType.PICT;
        } else if (imgFile.endsWith(".jpeg") || imgFile.endsWith(".jpg")) {
            format = PictureData.PictureType.JPEG;
        } else if (imgFile.endsWith(".png")) {
            format = PictureData.PictureType.PNG;
        } else if (imgFile.endsWith(".dib")) {
            format = PictureData.PictureType.DIB;
        } else if (imgFile.endsWith(".gif")) {
            format = PictureData.PictureType.GIF;
        } else if (imgFile.endsWith(".tiff")) {
            format = PictureData.PictureType.TIFF;
        } else if (imgFile.endsWith(".eps")) {
            format = PictureData.PictureType.EPS;
        } else if (imgFile.endsWith(".bmp")) {
            format = PictureData.PictureType.BMP;
        } else if (imgFile.endsWith(".wpg")) {
            format = PictureData.PictureType.WPG;
        } else {
            throw new IllegalArgumentException("Unsupported picture: " + imgFile +
                    ". Expected emf|wmf|pict|jpeg|png|dib|gif|tiff|eps|bmp|wpg");
        }
        return format;
    }
    
    /**
     * 获取图片数据
     * 通过图片文件服务读取
     */
    private static byte[] getImageData(String imageUrl) throws IOException {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("图片URL不能为空", "ReportPPTUtils_5", "qmc-pqt-8dcore"));
        }
        
        // 清理URL中的首尾空白和反引号
        imageUrl = imageUrl.trim().replace("`", "");
        
        try (InputStream is = FileServiceFactory.getImageFileService().getInputStream(imageUrl)) {
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            return baos.toByteArray();
        }
    }
    
    /**
     * 创建表格
     * @param slide 幻灯片
     * @param tableObj 表格配置对象，支持以下字段：
     *                 - columns: JSONArray 列标题数组
     *                 - rows: JSONArray 二维数组，每个子数组代表一行数据
     *                 - title: String 表格标题（可选）
     *                 - firstRowBgColor: String 顶部填充色，支持 6 位十六进制颜色（可选）
     * @return 创建的表格对象
     */
    private static XSLFTable createTable(XSLFSlide slide, JSONObject tableObj) {
        JSONArray columns = tableObj.getJSONArray("columns");
        JSONArray rows = tableObj.getJSONArray("rows");
        String tableTitle = tableObj.getString("title");
        String firstRowBgColorStr = tableObj.getString("firstRowBgColor");
        
        // 确定顶部框填充色
        Color firstRowBgColor = TABLE_HEADER_BG_COLOR; // 默认浅灰色
        // Accepts exactly six hex digits with an optional leading #. For example, #336699 splits
        // into red 51, green 102 and blue 153; anything else keeps the default gray.
        if (firstRowBgColorStr != null && firstRowBgColorStr.matches("#?[0-9a-fA-F]{6}")) {
            String hex = firstRowBgColorStr.replace("#", "");
            try {
                int rgb = Integer.parseInt(hex, 16);
                firstRowBgColor = new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
            } catch (NumberFormatException e) {
                // 颜色格式错误，使用默认颜色
                log.error(e);
            }
        }
        
        // 计算实际的行数
        int colCount = 0;
        int rowCount = rows != null ? rows.size() : 0;
        
        // 获取列数
        if (columns != null && !columns.isEmpty()) {
            colCount = columns.size();
        } else if (rows != null && !rows.isEmpty()) {
            JSONArray firstRow = rows.getJSONArray(0);
            colCount = firstRow != null ? firstRow.size() : 0;
        }
        
        if (colCount == 0) {
            // 创建空表格
            XSLFTable emptyTable = slide.createTable();
            XSLFTableRow emptyRow = emptyTable.addRow();
            emptyRow.setHeight(40);
            XSLFTableCell emptyCell = emptyRow.addCell();
            emptyCell.clearText();
            return emptyTable;
        }
        
        XSLFTable table = slide.createTable();
        
        // 如果有表格标题，添加标题行（跨越所有列）
        if (tableTitle != null && !tableTitle.isEmpty()) {
            XSLFTableRow titleRow = table.addRow();
            titleRow.setHeight(40);

            // 设置标题行（使用顶部填充色）
            for (int j = 0; j < colCount; j++) {
                XSLFTableCell cell = titleRow.addCell();
                cell.setFillColor(firstRowBgColor);
                cell.setVerticalAlignment(VerticalAlignment.MIDDLE);

                if (j == 0) {
                    // 第一列显示标题文本
                    XSLFTextParagraph para = cell.addNewTextParagraph();
                    para.setTextAlign(TextParagraph.TextAlign.LEFT);
                    XSLFTextRun run = para.addNewTextRun();
                    run.setText(tableTitle);
                    run.setFontFamily(getDefaultFont());
                    run.setFontSize(12.0);
                    run.setFontColor(DEFAULT_TEXT_COLOR);
                }
            }
            // 合并第一行的所有列为一个单元格（如果列数大于1）
            if (colCount > 1) {
                // Row 0 is the title row because it is the first row added, so the merge spans it
                // from column 0 to the last column.
                table.mergeCells(0, 0, 0, colCount - 1);
            }
        }
        
        // 如果有列标题，添加表头行
        if (columns != null && !columns.isEmpty()) {
            XSLFTableRow headerRow = table.addRow();
            headerRow.setHeight(40);
            for (int j = 0; j < colCount; j++) {
                XSLFTableCell headerCell = headerRow.addCell();
                String columnName = columns.getString(j);
                XSLFTextParagraph para = headerCell.addNewTextParagraph();
                para.setTextAlign(TextParagraph.TextAlign.CENTER);
                headerCell.setVerticalAlignment(VerticalAlignment.MIDDLE);
                
                XSLFTextRun run = para.addNewTextRun();
                run.setText(columnName);
                run.setFontFamily(getDefaultFont());
                run.setFontSize(12.0);
                // With a title row, the header is gray with dark text. Without one, the header
                // takes firstRowBgColor and gets white text unless that color equals the default
                // gray. For example, #336699 gives a blue header with white text.
                Color headerBgColor = (tableTitle != null && !tableTitle.isEmpty()) ? TABLE_HEADER_BG_COLOR : firstRowBgColor;
                run.setFontColor(TABLE_HEADER_BG_COLOR.equals(headerBgColor) ? DEFAULT_TEXT_COLOR : Color.WHITE);  // 浅灰表头用深色文字，其余用白色
                
                // 设置表头背景色
                if (tableTitle != null && !tableTitle.isEmpty()) {
                    // 如果有标题行，表头使用浅灰色
                    headerCell.setFillColor(TABLE_HEADER_BG_COLOR);
                } else {
                    // 如果没有标题行，表头直接使用 firstRowBgColor
                    headerCell.setFillColor(firstRowBgColor);
                }
            }
        }
        
        // 添加数据行
        for (int i = 0; i < rowCount; i++) {
            XSLFTableRow row = table.addRow();
            row.setHeight(40);
            // rows is non-null here, because rowCount is zero when rows is null.
            JSONArray rowData = rows.getJSONArray(i);
            
            // 确保每行的列数与表格列数一致
            int actualColCount = Math.max(colCount, rowData != null ? rowData.size() : 0);
            if (colCount > 0) {
                actualColCount = colCount;
            }
            
            for (int j = 0; j < actualColCount; j++) {
                XSLFTableCell cell = row.addCell();
                
                // 获取单元格数据（可能为null）
                String cellText = "";
                if (rowData != null && j < rowData.size()) {
                    cellText = rowData.getString(j);
                    if (cellText == null) {
                        cellText = "";
                    }
                }
                
                XSLFTextParagraph para = cell.addNewTextParagraph();
                para.setTextAlign(TextParagraph.TextAlign.CENTER);
                cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
                
                // 根据行号设置交替行背景色
                if (i % 2 == 0) {
                    // 偶数行使用浅蓝色背景
                    cell.setFillColor(TABLE_ROW_BG_COLOR_LIGHT_BLUE);
                } else {
                    // 奇数行使用白色背景
                    cell.setFillColor(TABLE_ROW_BG_COLOR_WHITE);
                }
                
                XSLFTextRun run = para.addNewTextRun();
                run.setText(cellText);
                run.setFontFamily(getDefaultFont());
                run.setFontSize(12.0);
                run.setFontColor(DEFAULT_TEXT_COLOR);
            }
        }
        
        return table;
    }
    
    /**
     * 设置表格边框颜色
     */
    private static void setTableBorderColor(XSLFTable table, Color borderColor) {
        try {
            // 遍历表格的所有单元格，设置边框颜色
            Class<?> borderEdgeClass = TypesContainer.getOrRegister("org.apache.poi.sl.usermodel.TableCell$BorderEdge");

            // The table iterates its rows, and each row iterates its cells.
            for (XSLFTableRow row : table) {
                for (XSLFTableCell cell : row) {
                    // 设置各个边框的颜色
                    // 使用getEnumConstants获取枚举值
                    Object[] edges = borderEdgeClass.getEnumConstants();
                    if (edges != null) {
                        for (Object edge : edges) {
                            // 设置边框颜色
                            Method setBorderColorMethod = cell.getClass().getMethod("setBorderColor", borderEdgeClass, Color.class);
                            setBorderColorMethod.invoke(cell, edge, borderColor);

                            // 设置边框宽度（1px）
                            Method setBorderWidthMethod = cell.getClass().getMethod("setBorderWidth", borderEdgeClass, double.class);
                            setBorderWidthMethod.invoke(cell, edge, 1.0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 如果反射方式失败，仅记录日志
            log.info("Failed to set table border color: " + e.getMessage());
        }
    }
    
    /**
     * 添加AIGC元数据到PPT文档的自定义属性
     *
     * @param ppt      PPT演示文稿
     * @param aigcJson AIGC元数据JSON（包含AIGC标识和内部标识）
     */
    private static void addAIGCMetadata(XMLSlideShow ppt, String aigcJson) {
        // Stores the metadata string unchanged as a custom document property named AIGC. A null or
        // empty string adds nothing.
        if (aigcJson == null || aigcJson.isEmpty()) {
            return;
        }
        
        try {
            POIXMLProperties properties = ppt.getProperties();
            POIXMLProperties.CustomProperties customProps = properties.getCustomProperties();
            
            // 添加AIGC元数据属性
            customProps.addProperty("AIGC", aigcJson);
            
            log.info("AIGC metadata added to PPT custom properties");
        } catch (Exception e) {
            // A failure is only logged, so generatePPT still writes the deck without the property.
            log.info("Failed to add AIGC metadata to PPT custom properties: " + e.getMessage());
        }
    }
}
