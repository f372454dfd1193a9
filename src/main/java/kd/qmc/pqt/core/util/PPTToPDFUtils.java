/*
 * Downloads a PowerPoint file from a URL and turns it into a PDF with one full-page picture per
 * slide. doPPTtoPDF opens the connection, getOutputPDFPath picks the file name, and
 * convertPPTXToPDF draws each slide at double size and writes it onto a page sized to the slide.
 * safeDrawSlide, setupFastRendering and imageToByteArray shape and encode each slide's picture. An
 * error on the whole file returns null, while an error on one slide is logged and leaves that page
 * blank. checkFile is a separate extension test on a local file.
 */
package kd.qmc.pqt.core.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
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
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public class PPTToPDFUtils {
    private static final Log log = LogFactory.getLog(PPTToPDFUtils.class);

    /**
     * Returns the written PDF path, or null for a blank URL or any exception during download,
     * parsing or saving. The connect timeout is 10 s and the read timeout is 30 s.
     */
    public static String doPPTtoPDF(FileInfo fileInfo) {
        String urlString = fileInfo.getFileUrl();
        if (urlString == null || urlString.trim().isEmpty()) {
            log.info("URL must not be empty");
            return null;
        }
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);

            try (InputStream is = connection.getInputStream()) {
                // With an empty output dir only a bare file name comes back, so the PDF is saved
                // relative to the process working directory.
                String outputPath = getOutputPDFPath(fileInfo.getName(), "");
                return convertPPTXToPDF(is, outputPath);
            }
        } catch (Exception e) {
            String errorMsg = "Error occurred during network file conversion: " + e.getMessage();
            log.error(errorMsg, e);
            return null;
        }
    }


    /**
     * Keeps the part after the last "/" or "\" and drops the extension only when the dot is not
     * the first character. For example, "a/b/deck.v2.pptx" gives "deck.v2.pdf", and ".pptx" gives
     * ".pptx.pdf". A non-empty outputDir is created if missing, and an IOException is thrown if
     * that fails.
     */
    private static String getOutputPDFPath(String sourceFilename, String outputDir) throws IOException {
        String fileName = sourceFilename.substring(
                Math.max(sourceFilename.lastIndexOf('/'), sourceFilename.lastIndexOf('\\')) + 1);
        String baseFilename = fileName;
        int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex > 0) {
            baseFilename = fileName.substring(0, extensionIndex);
        }
        String targetDir = ((outputDir == null || outputDir.trim().isEmpty()) ? "" : Paths.get(outputDir).toString());
        if (!"".equalsIgnoreCase(targetDir)) {
            File dir = new File(targetDir);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new IOException("Failed to create output directory: " + targetDir);
                }
                log.info("Output directory created: " + targetDir);
            }
        }
        return "".equalsIgnoreCase(targetDir) ? String.format("%s.pdf", baseFilename) : Paths.get(targetDir, baseFilename + ".pdf").toString();
    }

    /**
     * XMLSlideShow reads only the OOXML (.pptx) format, so other input fails here and surfaces as
     * null in doPPTtoPDF. Every page is created first, in slide order, so page i always belongs to
     * slide i even when a slide fails later.
     */
    private static String convertPPTXToPDF(InputStream is, String outputPath) throws IOException {
        try (XMLSlideShow ppt = new XMLSlideShow(is);
             PDDocument document = new PDDocument()) {
            Dimension pgsize = ppt.getPageSize();
            List<XSLFSlide> slides = ppt.getSlides();
            // 先创建所有页面
            List<PDPage> pages = new ArrayList<>(slides.size());
            for (int i = 0; i < slides.size(); i++) {
                PDPage page = new PDPage(new PDRectangle(pgsize.width, pgsize.height));
                document.addPage(page);
                pages.add(page);
            }
            int processors = Runtime.getRuntime().availableProcessors();
            // stream().forEach runs the slides one after another on this thread, and the
            // synchronized block below guards the shared document.
            log.info("Available processors: {}, using {} parallel threads", processors, processors / 2);
            // 逐页处理幻灯片
            slides.stream().forEach(slide -> {
                // The list position of the slide gives both the 1-based number in the logs and the
                // pre-created page it is drawn onto.
                int slideIndex = slides.indexOf(slide);
                log.info("Processing slide {}...", slideIndex + 1);
                try {
                    // 设置中文字体
                    for (XSLFShape shape : slide.getShapes()) {
                        if (shape instanceof XSLFTextShape) {
                            XSLFTextShape textShape = (XSLFTextShape) shape;
                            for (XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                                for (XSLFTextRun run : paragraph.getTextRuns()) {
                                    // The font name is resolved through ResManager under key
                                    // PPTToPDFUtils_10, so it can differ by language. This only
                                    // changes the in-memory slideshow, never the downloaded file.
                                    run.setFontFamily(ResManager.loadKDString("微软雅黑", "PPTToPDFUtils_10", "qmc-pqt-8dcore", new Object[0]));
                                }
                            }
                        }
                    }
                    // 按两倍缩放渲染为图片
                    int zoom = 2;
                    // A 960×540 slide becomes a 1920×1080 image, which is later fitted into a
                    // 960×540-point page, doubling its resolution.
                    int width = pgsize.width * zoom;
                    int height = pgsize.height * zoom;
                    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = img.createGraphics();
                    // 优化渲染设置
                    setupFastRendering(graphics);
                    // The white fill is done before scaling so it covers the whole doubled image.
                    // Scaling afterwards makes slide coordinates map onto doubled pixels.
                    graphics.setPaint(Color.WHITE);
                    graphics.fill(new Rectangle2D.Float(0, 0, width, height));
                    graphics.scale(zoom, zoom);
                    // 应用转换并渲染
                    safeDrawSlide(slide, graphics);
                    graphics.dispose();
                    PDPage slidePage = pages.get(slideIndex);
                    PDImageXObject pdImage;
                    try {
                        // The picture is encoded as PNG bytes and read back by PDFBox, and the
                        // name is only used for PDFBox's format detection and naming. If that
                        // fails, LosslessFactory embeds the raw image instead.
                        pdImage = PDImageXObject.createFromByteArray(
                                document,
                                imageToByteArray(img, "PNG"),
                                "slide_image_" + slideIndex
                        );
                    } catch (Exception e) {
                        // 如果字节数组方式失败，回退到LosslessFactory
                        pdImage = LosslessFactory.createFromImage(document, img);
                    }

                    synchronized (document) {
                        // Stretches the picture over the whole media box. Because the box was
                        // built from the same page size, the slide's aspect ratio is kept.
                        try (PDPageContentStream contentStream = new PDPageContentStream(document, slidePage)) {
                            float pageWidth = slidePage.getMediaBox().getWidth();
                            float pageHeight = slidePage.getMediaBox().getHeight();
                            contentStream.drawImage(pdImage, 0, 0, pageWidth, pageHeight);
                        }
                    }

                } catch (Exception e) {
                    // The exception is passed as the last argument so the stack trace is logged.
                    // The page for this slide stays in the PDF, empty.
                    log.error("Error processing slide {}: {}", slideIndex + 1,
                            e.getMessage(), e); // 记录详细堆栈
                }
            });
            // Saving happens before try-with-resources closes the document and slideshow. A save
            // failure propagates as an IOException and becomes null in doPPTtoPDF.
            document.save(outputPath);
            log.info("PDF conversion complete! Output path: " + outputPath);

            return outputPath;
        }
    }

    /**
     * 将BufferedImage转换为字节数组
     */
    private static byte[] imageToByteArray(BufferedImage image, String format) throws IOException {
        // Encodes the whole image in memory. A 1920×1080 slide is held both as the image and as
        // its PNG bytes at the same time.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(image, format, baos);
            baos.flush();
            return baos.toByteArray();
        }
    }

    /**
     * 快速渲染设置
     */
    private static void setupFastRendering(Graphics2D graphics) {
        // Shape antialiasing stays on while text antialiasing, dithering and fractional metrics
        // are off. These are only hints, so the Java2D pipeline may ignore any of them.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF); // 关闭文字抗锯齿
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_SPEED); // 速度优先
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR); // 最快插值
        graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_SPEED);
        graphics.setRenderingHint(RenderingHints.KEY_DITHERING,
                RenderingHints.VALUE_DITHER_DISABLE); // 关闭抖动
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_NORMALIZE);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF); // 关闭分数指标
    }

    /**
     * If drawing throws, the failure is logged with the exception class name when there is no
     * message, and whatever was already drawn stays in the image. The transform is reset to
     * identity for the placeholder step and then put back to the caller's scaled transform.
     */
    private static void safeDrawSlide(XSLFSlide slide, Graphics2D graphics) {
        try {
            // 直接绘制，不进行预验证
            slide.draw(graphics);
        } catch (Exception e) {
            // 保存当前图形状态
            AffineTransform originalTransform = graphics.getTransform();
            // 重置到默认状态
            graphics.setTransform(new AffineTransform());
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                // 如果异常消息为null，使用异常类型名称作为fallback
                errorMessage = e.getClass().getName() + " (no error details)";
            }

            log.info("Failed to draw slide: " + errorMessage);
            // 绘制占位符
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.drawString("", 100, 100);
            // 恢复图形状态
            graphics.setTransform(originalTransform);
        }
    }

    /**
     * Returns false for null or missing files. Otherwise it checks only the lower-cased name
     * ending, so "DECK.PPTX" passes, and the contents are never read.
     */
    public static boolean checkFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        String filename = file.getName().toLowerCase();
        return filename.endsWith(".ppt") || filename.endsWith(".pptx");
    }
}
