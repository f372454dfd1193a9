/*
 * Builds the 8D report from stored stage records in Word and PowerPoint format and checks both the
 * uploaded file and its row in pqt_8d_report_manage. setUp prepares the host, loads session 1001
 * and draws two PNGs of different colour and size. saveStages then stores message records for
 * several stages and an attachment-deletion record, and uploads both images as D4 files, the
 * second being the one named as deleted. The format tests download the result by its URL, open it
 * with Apache POI and check section titles, the session name, diagram labels, the cover customer,
 * the team table, and that only the kept image is embedded. Two more tests cover a session with no
 * stage records and an upload that fails inside RequestContext.
 */
package kd.qmc.pqt.new8d.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.qmc.pqt.new8d.attachment.model.FileUploadResult;
import kd.qmc.pqt.new8d.enums.ReportFormatEnum;
import standin.DataStore;
import standin.HostServer;

/** C4: the 8D Word/PPT report from the stored stage records, uploaded and tracked in pqt_8d_report_manage. */
class EightDReportGenerationServiceTest {

    /**
     * Matches the id of the session row loaded in setUp and the sessionid of every stored message
     * and file.
     */
    private static final long SESSION = 1001L;
    /**
     * Headings of the stages saveStages fills (D1, D2, D4, D8); when no records exist the D1
     * heading must be absent.
     */
    private static final String[] TITLES = {"D1 成立团队", "D2 问题描述", "D4 根本原因分析", "D8 结案与总结"};

    /**
     * Both images are regenerated before each test; their colours and sizes differ, so a byte
     * comparison tells them apart.
     */
    private byte[] keptImage;
    private byte[] deletedImage;

    @BeforeEach
    void setUp() throws Exception {
        HostServer.prepare();
        // The session name is the title the reports must contain; "s-123" is the chat session id
        // each test passes to generateSingleReport.
        DataStore.load("pqt_new8d_session", JSON.parseArray("[{\"id\":1001,\"name\":\"电机异响8D报告\",\"chatsessionid\":\"s-123\"}]"));
        keptImage = png(Color.RED, 40);
        deletedImage = png(Color.BLUE, 30);
    }

    @Test
    void wordReportHasSectionsTeamImageAndNoDeletedAttachment() throws Exception {
        saveStages();
        FileUploadResult result = new EightDReportGenerationService().generateSingleReport(SESSION, "s-123", ReportFormatEnum.WORD);

        assertGenerated(result, "docx");
        try (XWPFDocument doc = new XWPFDocument(download(result))) {
            // The whole body XML is searched, so text inside tables and drawn diagram shapes
            // counts as well as plain paragraphs.
            String xml = doc.getDocument().xmlText();
            for (String title : TITLES) {
                assertTrue(xml.contains(title), title);
            }
            assertTrue(xml.contains("电机异响8D报告"));
            assertTrue(xml.contains("装配不当") && xml.contains("轴承磨损"), "fishbone and fault tree drawn");
            // The first table is the cover; the customer must appear even though product_code is
            // null in the D2 record.
            assertTrue(doc.getTables().get(0).getText().contains("华东电子"), "cover customer without a product code");
            // The leader is found by leaderId and marked with the role suffix, although that
            // member is listed second.
            assertTrue(doc.getTables().stream().map(XWPFTable::getText)
                    .anyMatch(t -> t.contains("张三（组长）") && t.contains("李四") && t.contains("生产部")), "team table");
            // Embedded pictures are compared byte for byte with the two generated PNGs.
            List<byte[]> pictures = doc.getAllPictures().stream().map(XWPFPictureData::getData).toList();
            assertTrue(pictures.stream().anyMatch(p -> Arrays.equals(p, keptImage)), "attachment image");
            assertFalse(pictures.stream().anyMatch(p -> Arrays.equals(p, deletedImage)), "deleted attachment");
        }
    }

    @Test
    void pptReportHasSectionsTeamImageAndNoDeletedAttachment() throws Exception {
        saveStages();
        FileUploadResult result = new EightDReportGenerationService().generateSingleReport(SESSION, "s-123", ReportFormatEnum.PPT);

        assertGenerated(result, "pptx");
        try (XMLSlideShow ppt = new XMLSlideShow(download(result))) {
            List<String> texts = new ArrayList<>();
            for (XSLFSlide slide : ppt.getSlides()) {
                // collect walks each slide's shapes, including groups and table cells.
                collect(slide.getShapes(), texts);
            }
            String all = String.join("\n", texts);
            for (String title : TITLES) {
                assertTrue(all.contains(title), title);
            }
            assertTrue(all.contains("电机异响8D报告"));
            assertTrue(all.contains("装配不当") && all.contains("轴承磨损"), "fishbone and fault tree drawn");
            // Here whole shape or cell texts must match exactly, so each team value must sit in
            // its own cell.
            assertTrue(texts.contains("张三（组长）") && texts.contains("李四") && texts.contains("生产部"), "team table");
            List<byte[]> pictures = ppt.getPictureData().stream().map(XSLFPictureData::getData).toList();
            assertTrue(pictures.stream().anyMatch(p -> Arrays.equals(p, keptImage)), "attachment image");
            assertFalse(pictures.stream().anyMatch(p -> Arrays.equals(p, deletedImage)), "deleted attachment");
        }
    }

    @Test
    void emptySessionStillGivesAReport() throws Exception {
        // saveStages is not called, so there are no message records; the report is still produced,
        // with the session name but no D1 section.
        FileUploadResult result = new EightDReportGenerationService().generateSingleReport(SESSION, "s-123", ReportFormatEnum.WORD);

        assertGenerated(result, "docx");
        try (XWPFDocument doc = new XWPFDocument(download(result))) {
            String xml = doc.getDocument().xmlText();
            assertTrue(xml.contains("电机异响8D报告"));
            assertFalse(xml.contains("D1 成立团队"));
        }
    }

    @Test
    void failedUploadMarksTheReportFailed() {
        // the file service refuses: the storage path can't be built
        RequestContext.set(new RequestContext() {
            @Override
            public String getAccountId() {
                throw new IllegalStateException("file service unavailable");
            }
        });
        // The failure comes from the request context, so generation itself runs and only the
        // upload step fails.
        FileUploadResult result = new EightDReportGenerationService().generateSingleReport(SESSION, "s-123", ReportFormatEnum.PPT);

        assertFalse(result.isSuccess());
        assertEquals("文件上传失败", result.getErrorMessage());
        // A report row is written even on failure, with status "failed" and no file id.
        DynamicObject record = DataStore.all("pqt_8d_report_manage").get(0);
        assertEquals("failed", record.getString("status"));
        assertNull(record.get("fileid"));
    }

    private void assertGenerated(FileUploadResult result, String ext) {
        assertTrue(result.isSuccess(), result.getErrorMessage());
        // The name must be "8D_Report_", eight digits, "_", six digits, then the extension.
        assertTrue(result.getFileName().matches("8D_Report_\\d{8}_\\d{6}\\." + ext), result.getFileName());
        List<DynamicObject> records = DataStore.all("pqt_8d_report_manage");
        // Exactly one tracking row per generated report.
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals("generated", record.getString("status"));
        assertEquals(SESSION, record.getLong("sessionid"));
        assertEquals(result.getFileId(), record.getLong("fileid"));
        assertEquals(ext, record.getString("filetype"));
        assertEquals(result.getFileUrl(), record.getString("fileurl"));
        // The stored URL is the attachment download route under the client's context path.
        assertTrue(result.getFileUrl().startsWith(RequestContext.get().getClientFullContextPath() + "attachment/download.do?path="), result.getFileUrl());
    }

    private static InputStream download(FileUploadResult result) {
        // Reads the report back through the same file service, using the full URL the result
        // reports.
        return FileServiceFactory.getAttachmentFileService().getInputStream(result.getFileUrl());
    }

    /** The stage records D0..D8 (D3, D5..D7 left out), two D4 images of which one is deleted again. */
    private void saveStages() {
        // the leader by id, who is not the first member
        JSONObject d1 = JSON.parseObject("{\"team\":[{\"id\":\"2\",\"name\":\"李四\",\"department\":\"生产部\",\"role\":\"工艺\"},"
                + "{\"id\":\"1\",\"name\":\"张三\",\"department\":\"质量部\",\"role\":\"组长\"}],\"leaderId\":\"1\"}");
        // One fishbone branch with a single leaf, and a fault tree with an OR gate over two
        // causes; the leaf labels are what the report tests look for.
        JSONObject d4 = JSON.parseObject("{\"fishbone\":{\"name\":\"电机异响\",\"children\":[{\"name\":\"人\",\"children\":[{\"name\":\"装配不当\"}]}]},"
                + "\"fta\":{\"tree\":{\"name\":\"电机异响\",\"gateType\":\"OR\",\"children\":[{\"name\":\"轴承磨损\"},{\"name\":\"转子不平衡\"}]}}}");
        // Each pair is a target area and its JSON content; D3 and D5 to D7 are left out, and the
        // last entry removes file 3002 from location D4-03.
        Object[][] stages = {
                {"8d_d0data", "{}"},
                {"8d_d1data", d1.toJSONString()},
                {"8d_d2data", "{\"problem_description\":\"电机运行时异响\",\"product_info\":{\"product_code\":null,\"customer_name\":\"华东电子\"}}"},
                {"8d_d4data", d4.toJSONString()},
                {"8d_d8data", "{\"summary\":\"问题已关闭\"}"},
                {"attachment_deletion", "{\"type\":\"attachment_deletion\",\"deletedAttachments\":[{\"fileId\":\"3002\",\"fileName\":\"old.png\"}],"
                        + "\"location\":{\"dStep\":\"D4\",\"locationType\":\"predefined\",\"subLocation\":\"D4-03\"}}"}};
        JSONArray messages = new JSONArray();
        for (Object[] stage : stages) {
            // Every record gets type 1 and the shared session id, so they are all read as stage
            // records of session 1001.
            messages.add(new JSONObject(Map.of("sessionid", SESSION, "type", 1L, "targetarea", stage[0], "content_tag", stage[1])));
        }
        DataStore.load("pqt_8dmessage_record", messages);
        // Both images get the same D4 location; only 3002 matches the deletion record, so only
        // 3001 may reach the report.
        saveImage(3001L, "crack.png", keptImage);
        saveImage(3002L, "old.png", deletedImage);
    }

    private static void saveImage(long id, String name, byte[] bytes) {
        // The bytes are stored in the attachment file service first; the returned path is then
        // attached to the file entity row with the same id.
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "tenant/" + id + "/" + name, new ByteArrayInputStream(bytes)));
        AttachmentServiceHelper.upload("pqt_new8d_file", id, "attachmentpanelap",
                List.of(Map.of("name", name, "url", path, "size", bytes.length)));
        // Marked report_only at predefined location D4-03, the same location the deletion record
        // names.
        JSONObject file = new JSONObject(Map.of("id", id, "name", name, "filetype", "png", "filesize", bytes.length,
                "sessionid", SESSION, "intent", "report_only", "d_step", "D4", "location_type", "predefined",
                "sub_location", "D4-03"));
        DataStore.load("pqt_new8d_file", new JSONArray(List.of(file)));
    }

    private static byte[] png(Color color, int size) throws Exception {
        // A solid square of the given colour and side length, encoded as PNG bytes.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void collect(List<XSLFShape> shapes, List<String> texts) {
        // Text shapes give their text, group shapes are walked recursively, and tables add each
        // cell's text; other shapes such as pictures add nothing.
        for (XSLFShape shape : shapes) {
            if (shape instanceof XSLFTextShape text) {
                texts.add(text.getText());
            } else if (shape instanceof XSLFGroupShape group) {
                collect(group.getShapes(), texts);
            } else if (shape instanceof XSLFTable table) {
                for (XSLFTableRow row : table.getRows()) {
                    for (XSLFTableCell cell : row.getCells()) {
                        texts.add(cell.getText());
                    }
                }
            }
        }
    }
}
