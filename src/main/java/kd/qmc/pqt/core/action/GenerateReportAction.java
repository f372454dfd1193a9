/*
 * Builds an 8D problem-solving report from per-step JSON, stores it in the file service and
 * returns links for opening it. The caller's "data" parameter is a JSON array with one entry per
 * step, and each entry is itself a JSON array of pages. invokeAction first merges session images
 * into chosen pages through addImages. It then renders one of three formats, picked by a system
 * parameter: a docx filled from a template, a docx built directly with POI through
 * generateWordDocument and its helpers, or a pptx. The rendered file goes through a local temp
 * file, is uploaded, can be converted to PDF for preview, and the temp files are deleted.
 */
package kd.qmc.pqt.core.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.data.CellRenderData;
import com.deepoove.poi.data.Cells;
import com.deepoove.poi.data.NumberingRenderData;
import com.deepoove.poi.data.Numberings;
import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.data.PictureType;
import com.deepoove.poi.data.Pictures;
import com.deepoove.poi.data.RowRenderData;
import com.deepoove.poi.data.Rows;
import com.deepoove.poi.data.TableRenderData;
import com.deepoove.poi.data.Tables;
import com.deepoove.poi.data.style.BorderStyle;
import com.deepoove.poi.data.style.TableStyle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.helper.EightDReportHelper;
import kd.qmc.pqt.core.model.agent.FileInfo;
import kd.qmc.pqt.core.model.eightd.PPTImage;
import kd.qmc.pqt.core.model.eightd.PPTPage;
import kd.qmc.pqt.core.model.eightd.PPTTables;
import kd.qmc.pqt.core.service.FileService;
import kd.qmc.pqt.core.service.PictureAvatarService;
import kd.qmc.pqt.core.util.PPTToPDFUtils;
import kd.qmc.pqt.core.util.ReportPPTUtils;
import kd.qmc.pqt.core.util.SystemParamUtils;
import kd.qmc.pqt.core.util.WordToPDFUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;

/**
 * Only invokeAction is entered from outside; the class keeps no state between calls besides the
 * logger, so every call works on its own temp files and streams.
 */
public class GenerateReportAction implements IGPTAction {

    /**
     * Used only to record failures to close the template and output streams and to delete the
     * temp file in invokeAction's finally block.
     */
    private static final Log logger = LogFactory.getLog(GenerateReportAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> parameters) {
        // "data" is required: parseArray below parses it, and addImages and the renderers read
        // every entry of the resulting list.
        String data = parameters.get("data");
        // The format comes from a system parameter, not from the request: "doc" uses the poi-tl
        // template, "doc_new" builds the docx in code, and any other value, null included,
        // produces a pptx.
        String reportType = SystemParamUtils.getReportType();
        String enablePreview = parameters.get("enablePreview");
        String chatSessionId = parameters.get("chatSessionId");

        List<String> stepJsonList = JSONObject.parseArray(data, String.class);
        // Runs before any renderer, because all three formats read the "images" arrays this call
        // writes into the page JSON.
        addImages(chatSessionId, stepJsonList);

        // Declared outside the try so the finally block can close them; inputStream stays null in
        // the "doc_new" branch, which reads no template.
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Map<String, String> result = new HashMap<>(16);
        String tempFilePath = null;
        try {
            Function<FileInfo, String> toPdfFunction;
            // Each branch sets both the PDF converter used later for preview and a relative temp
            // file name such as 8DReport_<yyyyMMdd>_<short uuid>.docx; the short uuid keeps calls
            // made on the same day from sharing a file.
            if ("doc".equals(reportType)) {
                toPdfFunction = WordToPDFUtils::doWordToPDF;
                tempFilePath = String.format("8DReport_%s_%s.docx",
                        DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd"), Uuid8.generateShortUuid());
                outputStream = Files.newOutputStream(Paths.get(tempFilePath));
                Map<String, Object> renderDataMap = getRenderDataMap(stepJsonList);
                inputStream = getTemplateInputStream(EightDReportHelper.getDefaultDocFilePath());
                // poi-tl replaces the template's tags with the objects stored under matching keys
                // in renderDataMap; try-with-resources closes the template, and the finally block
                // closes the raw streams.
                try (XWPFTemplate template = XWPFTemplate.compile(inputStream).render(renderDataMap)) {
                    template.write(outputStream);
                }
            } else if ("doc_new".equals(reportType)) {
                toPdfFunction = WordToPDFUtils::doWordToPDF;
                tempFilePath = String.format("8DReport_%s_%s.docx",
                        DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd"), Uuid8.generateShortUuid());
                outputStream = Files.newOutputStream(Paths.get(tempFilePath));
                generateWordDocument(stepJsonList, outputStream);
            } else {
                toPdfFunction = PPTToPDFUtils::doPPTtoPDF;
                tempFilePath = String.format("8DReport_%s_%s.pptx",
                        DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd"), Uuid8.generateShortUuid());
                outputStream = Files.newOutputStream(Paths.get(tempFilePath));
                inputStream = getTemplateInputStream(EightDReportHelper.getDefaultPPTFilePath());
                ReportPPTUtils.generatePPT(stepJsonList, inputStream, outputStream);
            }

            // The file written above is read back from its path and uploaded; the size is given as
            // 0 and the type is taken from the extension, for example "docx".
            Path path = Paths.get(tempFilePath);
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(tempFilePath);
            fileInfo.setFileSize(0L);
            fileInfo.setFileType(FilenameUtils.getExtension(tempFilePath));
            fileInfo.setInputStream(Files.newInputStream(path));
            fileInfo = FileService.save(fileInfo);
            // When save returns null, nothing else runs and the caller receives an empty map with
            // no url, fileId or previewFileId.
            if (fileInfo != null) {
                fileInfo = FileService.queryFileUrl(fileInfo.getId(), true);
                // The local file is deleted once it has been saved, so the PDF step below works
                // from the stored FileInfo returned by queryFileUrl and not from the local copy.
                deleteTempFile(tempFilePath);
                String previewFileId = "";
                // Anything other than a case-insensitive "true", null included, skips PDF
                // conversion, and previewFileId then stays an empty string.
                if (Boolean.parseBoolean(enablePreview)) {
                    // The converter returns a local PDF path, which is uploaded the same way as
                    // the report and then deleted whether or not the save succeeded.
                    String pdfPath = toPdfFunction.apply(fileInfo);
                    FileInfo pdfFileInfo = new FileInfo();
                    pdfFileInfo.setName(pdfPath);
                    pdfFileInfo.setFileSize(0L);
                    pdfFileInfo.setFileType(FilenameUtils.getExtension(pdfPath));
                    pdfFileInfo.setInputStream(Files.newInputStream(Paths.get(pdfPath)));
                    pdfFileInfo = FileService.save(pdfFileInfo);
                    if (pdfFileInfo != null) {
                        previewFileId = String.valueOf(pdfFileInfo.getId());
                    }
                    deleteTempFile(pdfPath);
                }
                // The link points to the gai_ppt_preview form; when previewFileId is empty the
                // parameter is still present with no value.
                String url = String.format("%s?formId=gai_ppt_preview&gaiIframeSize={\"height\":100}&fileId=%s&previewFileId=%s",
                        PictureAvatarService.getDomainContextUrl(), fileInfo.getId(), previewFileId);
                // 将url、previewFileId和fileId放入result
                result.put("url", url);
                result.put("previewFileId", previewFileId);
                result.put("fileId", String.valueOf(fileInfo.getId()));
            }
        } catch (Exception e) {
            // Every failure, including a missing template or a failed upload or conversion,
            // reaches the caller as an unchecked exception wrapping the cause.
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("关闭输入流异常", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logger.error("关闭输出流异常", e);
                }
            }
            if (tempFilePath != null) {
                try {
                    deleteTempFile(tempFilePath);
                } catch (IOException e) {
                    logger.error("删除临时文件异常", e);
                }
            }
        }

        return result;
    }

    /**
     * Attaches session images to fixed pages by step index, with 0 as D1: step 1 takes map key 1,
     * step 5 takes key 6, step 2 takes key 3, and step 3 takes key 4.
     */
    private void addImages(String chatSessionId, List<String> stepJsonList) {
        // Keyed by an integer step number; a key with no entry gives null images, and that page is
        // left unchanged.
        Map<Integer, List<PPTImage>> imagesMap = EightDReportHelper.getImagesMap(chatSessionId);

        int stepJsonListSize = stepJsonList.size();
        for (int i = 0; i < stepJsonListSize; i++) {
            String stepJson = stepJsonList.get(i);
            List<PPTImage> images = null;
            // For steps 1 and 5, images is set before the page loop, so every page of that step
            // gets the same list.
            if (i == 1) {
                images = imagesMap.get(1);
            } else if (i == 5) {
                images = imagesMap.get(6);
            }
            boolean changed = false;

            // Pages are parsed as generic JSON so that fields the report model doesn't know
            // survive the rewrite below.
            JSONArray pages = JSONObject.parseArray(stepJson);
            int pagesSize = pages.size();
            for (int j = 0; j < pagesSize; j++) {
                JSONObject pageData = pages.getJSONObject(j);
                // When the element can't be read as an object, it is parsed from its string form
                // and written back, so the put below changes the array that is serialized
                // afterwards.
                if (pageData == null) {
                    pageData = JSONObject.parseObject(pages.getString(j));
                    pages.set(j, pageData);
                }
                // Step 2 gains images only on its last page. Step 3 sets images on its
                // second-to-last page, and because the variable is not reset, its last page gets
                // them too. For example, with 4 pages, pages 2 and 3 get key 4.
                if (i == 2 && j == pagesSize - 1) {
                    images = imagesMap.get(3);
                } else if (i == 3 && j == pagesSize - 2) {
                    images = imagesMap.get(4);
                }
                if (CollectionUtils.isNotEmpty(images)) {
                    changed = true;
                    pageData.put("images", images);
                }
            }
            // The entry is re-serialized only when a page received images; otherwise the caller's
            // original string is kept as it was.
            if (changed) {
                stepJsonList.set(i, pages.toJSONString());
            }

        }
    }

    /**
     * Writes each step as a heading, then each page's optional subheading followed by its summary,
     * images and tables in the order the page asks for. The stream is written once, at the end.
     */
    private void generateWordDocument(List<String> stepJsonList, OutputStream outputStream) throws Exception {
        XWPFDocument document = new XWPFDocument();
        try {
            int stepJsonListSize = stepJsonList.size();
            for (int i = 0; i < stepJsonListSize; i++) {
                String stepJson = stepJsonList.get(i);
                // An empty page array still produces a heading, the default "D" plus the step
                // number, for example "D3" for the third entry.
                List<PPTPage> pptPages = JSONObject.parseArray(stepJson, PPTPage.class);
                String stepTitle = "D" + (i + 1);
                if (!pptPages.isEmpty()) {
                    PPTPage firstPage = pptPages.get(0);
                    if (StringUtils.isNotBlank(firstPage.getTitle())) {
                        stepTitle = firstPage.getTitle();
                    }
                }
                // 大标题
                addStepTitle(document, stepTitle);

                // Subheadings appear only when a step has two or more pages; the subtitle of a
                // single-page step is never written.
                boolean hasMorePage = pptPages.size() > 1;
                for (PPTPage pptPage : pptPages) {
                    // 中标题（pptPage.subTitle） - 如果有多页，为每个页面添加中标题
                    if (hasMorePage && StringUtils.isNotBlank(pptPage.getSubTitle())) {
                        addSubTitle(document, pptPage.getSubTitle());
                    }

                    // 获取内容顺序，如果没有指定则使用默认顺序
                    List<String> order = pptPage.getOrder();
                    // Unknown order entries match no branch and are skipped. A repeated entry
                    // renders its content again, and an entry whose content is blank or empty adds
                    // nothing.
                    if (CollectionUtils.isEmpty(order)) {
                        order = new ArrayList<>();
                        order.add("summary");
                        order.add("images");
                        order.add("tables");
                    }

                    // 按照指定的顺序添加内容
                    for (String item : order) {
                        if ("summary".equals(item) && StringUtils.isNotBlank(pptPage.getSummary())) {
                            addSummary(document, pptPage.getSummary());
                        } else if ("images".equals(item) && CollectionUtils.isNotEmpty(pptPage.getImages())) {
                            addImageTable(document, pptPage.getImages());
                        } else if ("tables".equals(item) && CollectionUtils.isNotEmpty(pptPage.getTables())) {
                            for (PPTTables tables : pptPage.getTables()) {
                                addDataTable(document, tables);
                            }
                        }
                    }
                }


            }
            document.write(outputStream);
        } finally {
            // Closes the in-memory document whether or not writing succeeded; the output stream
            // itself belongs to invokeAction.
            IOUtils.closeQuietly(document);
        }
    }

    /**
     * 添加大标题
     */
    private void addStepTitle(XWPFDocument document, String title) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.LEFT);
        // POI paragraph spacing is in twentieths of a point, so 200 is 10 pt before and after.
        paragraph.setSpacingBefore(200); // 段前间距
        paragraph.setSpacingAfter(200);  // 段后间距

        XWPFRun run = paragraph.createRun();
        run.setText(title);
        run.setBold(true);
        // The font name is loaded through ResManager under key GenerateReportAction_2, so the same
        // key controls headings, body text and table cells.
        run.setFontFamily(ResManager.loadKDString("微软雅黑", "GenerateReportAction_2", "qmc-pqt-8dcore"));
        run.setFontSize(16); // 大标题字号

        // 大标题后添加空行作为段间距
        XWPFParagraph emptyParagraph = document.createParagraph();
        // The empty paragraph after the heading gives extra space that the spacing settings alone
        // do not add.
        emptyParagraph.createRun().setText("");
    }

    /**
     * 添加中标题
     */
    private void addSubTitle(XWPFDocument document, String subTitle) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.LEFT);
        paragraph.setSpacingBefore(100); // 段前间距
        paragraph.setSpacingAfter(100);  // 段后间距

        XWPFRun run = paragraph.createRun();
        run.setText(subTitle);
        run.setBold(true);
        run.setFontFamily(ResManager.loadKDString("微软雅黑", "GenerateReportAction_2", "qmc-pqt-8dcore"));
        run.setFontSize(14); // 中标题字号
    }

    /**
     * 添加概述/总结 - 使用序号列表
     */
    private void addSummary(XWPFDocument document, String summary) {
        // Splits on "\n" only; blank or whitespace-only lines are skipped below and do not use up
        // a number.
        String[] lines = StringUtils.split(summary, "\n");

        // 使用简单的序号列表
        int index = 1;
        for (String line : lines) {
            if (StringUtils.isNotBlank(line)) {
                XWPFParagraph paragraph = document.createParagraph();
                paragraph.setAlignment(ParagraphAlignment.LEFT);
                paragraph.setSpacingBefore(50);
                paragraph.setSpacingAfter(50);
                XWPFRun run = createRun(paragraph);
                // Numbers are written as plain text, not Word list numbering. For example, "a\n
                // \nb" becomes "1. a" and "2. b".
                run.setText(index + ". " + line.trim());
                index++;
            }
        }
        // 概述后添加空行
        XWPFParagraph emptyParagraph = document.createParagraph();
        emptyParagraph.createRun().setText("");
    }

    /**
     * Lays images out in a borderless grid of six columns, preceded by a bold "附件：" label; the
     * caller only passes a non-empty list.
     */
    private void addImageTable(XWPFDocument document, List<PPTImage> images) {
        XWPFParagraph tipParagraph = document.createParagraph();
        tipParagraph.setSpacingBefore(100); // 段前间距
        XWPFRun tipRun = createRun(tipParagraph);
        tipRun.setText(ResManager.loadKDString("附件：", "GenerateReportAction_1", "qmc-pqt-8dcore"));
        tipRun.setBold(true);
        final int MAX_IMAGES_PER_ROW = 6;
        // 900,000 EMU is 2.5 cm at 360,000 EMU per cm, the same size the template path uses
        // through IMG_CM.
        final int IMG_SIZE_EMU = 900_000;
        int totalImages = images.size();
        // Rounds the row count up: 7 images give (7 + 5) / 6 = 2 rows, so 12 cells, 5 of them left
        // empty.
        int rowCount = (totalImages + MAX_IMAGES_PER_ROW - 1) / MAX_IMAGES_PER_ROW;
        XWPFTable table = document.createTable(rowCount, MAX_IMAGES_PER_ROW);
        table.setWidth("100%");
        // 设置列宽
        for (int i = 0; i < MAX_IMAGES_PER_ROW; i++) {
            // Setting the width on the first row alone doesn't reach the other rows, so every cell
            // is set again in the loop below.
            table.getRow(0).getCell(i).setWidth("16%");
        }
        removeTableBorders(table);
        int imageIndex = 0;
        for (int r = 0; r < rowCount; r++) {
            XWPFTableRow row = table.getRow(r);
            for (int c = 0; c < MAX_IMAGES_PER_ROW; c++) {
                XWPFTableCell cell = row.getCell(c);
                cell.setWidth("16%");
                setCellVerticalCenter(cell); // 设置单元格内容垂直居中
                if (imageIndex < totalImages) {
                    PPTImage img = images.get(imageIndex);
                    InputStream imageStream = null;
                    try {
                        imageStream = FileServiceFactory.getImageFileService().getInputStream(img.getUrl());
                        // A null stream leaves the cell empty without a placeholder, and
                        // imageIndex still advances, so each image keeps its position in the grid.
                        if (imageStream != null) {
                            addImageToCell(cell, imageStream, img.getName(), IMG_SIZE_EMU, IMG_SIZE_EMU);
                        }
                    } catch (Exception e) {
                        IOUtils.closeQuietly(imageStream);
                        XWPFParagraph p = cell.getParagraphs().get(0);
                        XWPFRun run = createRun(p);
                        run.setText(ResManager.loadKDString("[图片加载失败]", "GenerateReportAction_3", "qmc-pqt-8dcore"));
                        run.setFontSize(8);
                        run.setColor("999999");
                    }
                    imageIndex++;
                }
            }
        }
        // 图片后添加空行
        XWPFParagraph emptyParagraph = document.createParagraph();
        emptyParagraph.createRun().setText("");
    }

    /**
     * Renders one data table with a coloured header row; a table with null or empty columns is
     * skipped completely, even when it has rows.
     */
    private void addDataTable(XWPFDocument document, PPTTables tables) {
        String[] columns = tables.getColumns();
        String[][] rows = tables.getRows();
        if (columns == null || columns.length == 0) {
            return;
        }

        int dataRowCount = rows != null ? rows.length : 0;
        // One header row plus one row per data row: 3 columns and 2 rows give a 3 × 3 table, and
        // null rows give a header-only table.
        XWPFTable table = document.createTable(dataRowCount + 1, columns.length);
        table.setWidth("100%");

        // Both layout settings are applied before any text is added; the header text reuses each
        // cell's first paragraph, so the keepNext set on it stays in place.
        setTableRowNotBreak(table);
        setFirstRowNotAloneOnPage(table);

        // 表头
        XWPFTableRow headerRow = table.getRow(0);
        // Defaults to 5582F3 when the page sets no colour; header text is always white and bold.
        String bgColor = StringUtils.isNotBlank(tables.getFirstRowBgColor()) ? tables.getFirstRowBgColor() : "5582F3";
        for (int i = 0; i < columns.length; i++) {
            XWPFTableCell cell = headerRow.getCell(i);
            setCellBackgroundColor(cell, bgColor);
            setCellNoWrap(cell); // 设置不换行
            setCellTextWithLineBreaks(cell, columns[i], true, "FFFFFF");
        }

        // 数据
        if (rows != null) {
            for (int r = 0; r < rows.length; r++) {
                XWPFTableRow row = table.getRow(r + 1);
                String[] rowData = rows[r];
                if (rowData != null) {
                    // Extra values beyond the column count are dropped, and short rows leave their
                    // trailing cells empty; a null row leaves its whole row blank.
                    for (int c = 0; c < Math.min(columns.length, rowData.length); c++) {
                        XWPFTableCell cell = row.getCell(c);
                        // A null value becomes an empty string, so the cell still gets one empty
                        // run in the standard font.
                        setCellTextWithLineBreaks(cell, rowData[c] != null ? rowData[c] : "", false, null);
                    }
                }
            }
        }

        // 表格后添加空行（增加段间距）
        XWPFParagraph emptyParagraph = document.createParagraph();
        emptyParagraph.createRun().setText("");
    }

    /**
     * 去除表格所有边框
     */
    private void removeTableBorders(XWPFTable table) {
        try {
            // Sets all six table-level borders to none, the outer edges and the inner horizontal
            // and vertical lines, so the image grid shows no lines.
            CTTblPr tblPr = table.getCTTbl().getTblPr();
            if (tblPr == null) {
                tblPr = table.getCTTbl().addNewTblPr();
            }
            if (tblPr.isSetTblBorders()) {
                tblPr.unsetTblBorders();
            }
            CTTblBorders borders = tblPr.addNewTblBorders();

            CTBorder top = borders.addNewTop();
            top.setVal(STBorder.NONE);
            CTBorder bottom = borders.addNewBottom();
            bottom.setVal(STBorder.NONE);
            CTBorder left = borders.addNewLeft();
            left.setVal(STBorder.NONE);
            CTBorder right = borders.addNewRight();
            right.setVal(STBorder.NONE);
            CTBorder insideH = borders.addNewInsideH();
            insideH.setVal(STBorder.NONE);
            CTBorder insideV = borders.addNewInsideV();
            insideV.setVal(STBorder.NONE);
        } catch (Exception e) {
            // If the table properties can't be edited, cell-level borders are removed instead; a
            // failure there is ignored, and the table simply keeps its borders.
            try {
                removeTableBordersByCell(table);
            } catch (Exception ex) {
                // 忽略错误
            }
        }
    }

    /**
     * 通过单元格方式去除边框（备用方案）
     */
    private void removeTableBordersByCell(XWPFTable table) {
        // Only cells that already have properties are touched; cells without properties have no
        // borders of their own to remove.
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                if (cell.getCTTc().isSetTcPr()) {
                    cell.getCTTc().getTcPr().unsetTcBorders();
                }
            }
        }
    }

    /**
     * 设置表格行不拆分：每一行都不允许跨页断行
     */
    private void setTableRowNotBreak(XWPFTable table) {
        // Sets cantSplit on every row, so a row that doesn't fit at the bottom of a page moves
        // whole to the next page and is not cut across pages.
        if (table == null) return;

        for (XWPFTableRow row : table.getRows()) {
            CTRow ctRow = row.getCtRow();
            if (ctRow == null) continue;
            CTTrPr trPr = ctRow.getTrPr();
            if (trPr == null) {
                trPr = ctRow.addNewTrPr();
            }
            // 设置 not break
            trPr.addNewCantSplit().setVal(true);
        }
    }

    /**
     * 首行不做“单独扔到下页”：设置首行段落 keepNext
     */
    private void setFirstRowNotAloneOnPage(XWPFTable table) {
        // A header-only table is skipped, because keepNext on its header would tie it to whatever
        // paragraph follows the table.
        if (table == null || table.getRows().size() < 2) return;

        XWPFTableRow firstRow = table.getRows().get(0);
        for (XWPFTableCell cell : firstRow.getTableCells()) {
            // Only each header cell's first paragraph gets keepNext; extra paragraphs from
            // multi-line header text do not.
            if (cell.getParagraphs().isEmpty()) continue;
            XWPFParagraph para = cell.getParagraphs().get(0);
            CTPPr pPr = para.getCTP().getPPr();
            if (pPr == null) {
                pPr = para.getCTP().addNewPPr();
            }
            CTOnOff keepNext = pPr.getKeepNext();
            if (keepNext == null) {
                // Creates the element only when it is missing, so an existing keepNext is changed
                // in place and not duplicated.
                keepNext = CTOnOff.Factory.newInstance();
                pPr.setKeepNext(keepNext);
            }
            keepNext.setVal(true); // 本段落与下一个段落（通常是下一行首段）保持同页
        }
    }

    private void setCellBackgroundColor(XWPFTableCell cell, String colorHex) {
        // Accepts colours with or without a leading '#': both "#5582F3" and "5582F3" become
        // "5582F3".
        cell.setColor(colorHex.replace("#", ""));
    }

    private void addImageToCell(XWPFTableCell cell, InputStream imageStream, String imageName, int width, int height) throws Exception {
        // Reuses the cell's existing first paragraph so the image isn't placed under an empty
        // line, and adds a paragraph only when the cell has none.
        XWPFParagraph paragraph = cell.getParagraphs().isEmpty() ? cell.addParagraph() : cell.getParagraphs().get(0);
        paragraph.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun run = paragraph.createRun();
        int pictureType = getPictureType(imageName);
        // Width and height are in EMU; the picture type comes from the file name, not from the
        // image bytes.
        run.addPicture(imageStream, pictureType, imageName, width, height);
        // The stream is closed here after a successful add; when adding fails, the caller's catch
        // closes it.
        imageStream.close();
    }

    /**
     * 设置单元格内容垂直居中
     */
    private void setCellVerticalCenter(XWPFTableCell cell) {
        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
    }

    /**
     * 设置单元格不换行
     */
    private void setCellNoWrap(XWPFTableCell cell) {
        // Adds a noWrap flag to the cell properties so that short header labels stay on a single
        // line.
        (cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr()).addNewNoWrap();
    }

    private int getPictureType(String fileName) {
        // A blank name, or one without a recognised extension, falls back to PNG; the check
        // ignores case, so "photo.JPG" maps to JPEG.
        if (StringUtils.isBlank(fileName)) return XWPFDocument.PICTURE_TYPE_PNG;
        String extension = FilenameUtils.getExtension(fileName).toLowerCase();
        switch (extension) {
            case "jpg":
            case "jpeg":
                return XWPFDocument.PICTURE_TYPE_JPEG;
            case "png":
                return XWPFDocument.PICTURE_TYPE_PNG;
            case "gif":
                return XWPFDocument.PICTURE_TYPE_GIF;
            case "bmp":
                return XWPFDocument.PICTURE_TYPE_BMP;
            default:
                return XWPFDocument.PICTURE_TYPE_PNG;
        }
    }

    // 创建带字体的 Run
    private XWPFRun createRun(XWPFParagraph paragraph) {
        XWPFRun run = paragraph.createRun();
        run.setFontFamily(ResManager.loadKDString("微软雅黑", "GenerateReportAction_2", "qmc-pqt-8dcore"));
        run.setFontSize(11);
        return run;
    }

    /**
     * 把文本按 \n 或真实换行拆分，分别写入同一单元格的多个段落，
     * 以便在 Word 中以多行形式显示。
     */
    private void setCellTextWithLineBreaks(XWPFTableCell cell, String text, boolean bold, String color) {
        if (text == null) text = "";
        // 支持字面量 "\n" 或真实换行符
        String normalizedText = text.replace("\\n", "\n");
        // The -1 limit keeps trailing empty lines, so "a\n" gives two paragraphs, "a" and an empty
        // one, and "\r\n" counts as a single break.
        String[] lines = normalizedText.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph paragraph = (i == 0)
                    ? cell.getParagraphs().get(0)
                    : cell.addParagraph();
            XWPFRun run = paragraph.createRun();
            run.setFontFamily(ResManager.loadKDString("微软雅黑", "GenerateReportAction_2", "qmc-pqt-8dcore"));
            run.setFontSize(11);
            run.setText(lines[i]);
            if (bold) {
                run.setBold(true);
            }
            if (color != null) {
                run.setColor(color);
            }
        }
    }

    /**
     * Template path only: turns each summary line into a decimal-numbered list item that poi-tl
     * renders at the page's summary tag.
     */
    private NumberingRenderData getNumberingRenderData(PPTPage pptPage) {
        return Numberings.ofDecimal(StringUtils.split(pptPage.getSummary(), "\n")).create();
    }

    /**
     * Template-path version of the image grid: images are grouped in sixes, the last row is padded
     * with empty cells, borders are NIL and each image is 2.5 cm square.
     */
    private TableRenderData buildImageTableRenderData(List<PPTImage> images) {
        final double IMG_CM = 2.5;
        final int MAX_IMAGES_PER_ROW = 6;

        List<List<PPTImage>> rows = new ArrayList<>(10);
        List<PPTImage> current = new ArrayList<>(10);
        // With 8 images this gives one full row of 6 and a row of 2, so the second row gets 4
        // empty cells below.
        for (PPTImage img : images) {
            current.add(img);
            if (current.size() == MAX_IMAGES_PER_ROW) {
                rows.add(current);
                current = new ArrayList<>(10);
            }
        }
        if (!current.isEmpty()) {
            rows.add(current);
        }

        TableRenderData tableRenderData = Tables.create(new RowRenderData[0]);
        TableStyle tableStyle = tableRenderData.getTableStyle();
        BorderStyle noBorder = BorderStyle.builder()
                .withType(XWPFTable.XWPFBorderType.NIL)  // NIL = 无边框
                .build();
        tableStyle.setLeftBorder(noBorder);
        tableStyle.setRightBorder(noBorder);
        tableStyle.setTopBorder(noBorder);
        tableStyle.setBottomBorder(noBorder);
        tableStyle.setInsideHBorder(noBorder);
        tableStyle.setInsideVBorder(noBorder);
        for (List<PPTImage> rowImages : rows) {
            CellRenderData[] cells = new CellRenderData[MAX_IMAGES_PER_ROW];
            for (int c = 0; c < MAX_IMAGES_PER_ROW; c++) {
                if (c < rowImages.size()) {
                    PPTImage img = rowImages.get(c);
                    InputStream inputStream = FileServiceFactory.getImageFileService().getInputStream(img.getUrl());
                    // The picture type is guessed from the image name, and the stream is handed to
                    // poi-tl, which reads it when the template is rendered.
                    PictureRenderData picture = Pictures.ofStream(inputStream, PictureType.suggestFileType(img.getName()))
                            .sizeInCm(IMG_CM, IMG_CM)
                            .create();
                    cells[c] = Cells.of(picture).create();
                } else {
                    cells[c] = Cells.of("").create();
                }
            }
            RowRenderData rowRenderData = Rows.of(cells).create();
            tableRenderData.addRow(rowRenderData);
        }
        return tableRenderData;
    }

    /**
     * Template path only: the header row is white centred text on 5582F3, and each data row is
     * added as plain cells in the order given.
     */
    private TableRenderData getTableRenderData(PPTTables tables) {
        RowRenderData row0 = Rows.of(tables.getColumns())
                .textColor("FFFFFF")
                .bgColor("5582F3")
                .center()
                .create();
        TableRenderData tableRenderData = Tables.create(row0);
        for (String[] rowData : tables.getRows() != null ? tables.getRows() : new String[0][]) {
            tableRenderData.addRow(Rows.create(rowData));
        }
        return tableRenderData;
    }

    /**
     * Builds the tag map for the docx template. A single-page step uses keys like "d1_summary",
     * and page 3 of a multi-page step 2 uses "d2_3_summary" and "d2_3_sub_title".
     */
    private Map<String, Object> getRenderDataMap(List<String> stepJsonList) {
        Map<String, Object> renderDataMap = new HashMap<>(16);
        int stepJsonListSize = stepJsonList.size();
        for (int i = 0; i < stepJsonListSize; i++) {
            String stepJson = stepJsonList.get(i);
            List<PPTPage> pptPages = JSONObject.parseArray(stepJson, PPTPage.class);
            int pptPagesSize = pptPages.size();
            for (int j = 0; j < pptPagesSize; j++) {
                PPTPage pptPage = pptPages.get(j);
                // 大标题
                if (j == 0) {
                    // Only the first page supplies the step title, under a key such as "d4_title".
                    renderDataMap.put("d" + (i + 1) + "_title", pptPage.getTitle());
                }
                // 中标题（pptPage.subTitle）
                String prefix;
                if (pptPagesSize > 1) {
                    prefix = "d" + (i + 1) + "_" + (j + 1);
                    renderDataMap.put(prefix + "_sub_title", pptPage.getSubTitle());
                } else {
                    prefix = "d" + (i + 1);
                }
                // 数据表
                if (CollectionUtils.isNotEmpty(pptPage.getTables())) {
                    for (PPTTables tables : pptPage.getTables()) {
                        // Every table on a page is stored under the same key, so a later table
                        // replaces an earlier one in the map.
                        renderDataMap.put(prefix + "_table", getTableRenderData(tables));
                    }
                }
                // 概述/总结
                if (StringUtils.isNotBlank(pptPage.getSummary())) {
                    renderDataMap.put(prefix + "_summary", getNumberingRenderData(pptPage));
                }
                // 图片
                List<PPTImage> images = pptPage.getImages();
                if (CollectionUtils.isNotEmpty(images)) {
                    // Image keys are per step, not per page, so a later page with images replaces
                    // the grid an earlier page stored for that step.
                    renderDataMap.put("d" + (i + 1) + "_image_tip", ResManager.loadKDString("附件：", "GenerateReportAction_1", "qmc-pqt-8dcore"));
                    TableRenderData tableRenderData = buildImageTableRenderData(images);
                    renderDataMap.put("d" + (i + 1) + "_images", tableRenderData);
                }
            }
        }
        return renderDataMap;
    }

    /**
     * An http or https address is opened as a URL stream; any other value is read as a local file
     * path, and the caller must close the returned stream.
     */
    private InputStream getTemplateInputStream(String templateUrl) throws Exception {
        if (templateUrl.startsWith("http://") || templateUrl.startsWith("https://")) {
            URL url = new URL(templateUrl);
            return url.openStream();
        } else {
            File file = new File(templateUrl);
            if (file.exists() && file.isFile()) {
                return Files.newInputStream(file.toPath());
            } else {
                // A missing path or a directory produces a FileNotFoundException whose localized
                // message includes the path it tried.
                throw new FileNotFoundException(ResManager.loadKDString("模板文件不存在：{0}", "GenerateReportAction_0", "qmc-pqt-8dcore", templateUrl));
            }
        }
    }

    /**
     * A path that doesn't exist is skipped without error; forceDelete throws an IOException when
     * an existing file can't be removed, and invokeAction turns that into a RuntimeException.
     */
    private void deleteTempFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }
}
