/*
 * Reads and writes the data behind an AI-built 8D report, keyed by a chat session id. One
 * pqt_eightstepreport record per session and chapter sequence holds that step's JSON, and
 * pqt_eightattachment links uploaded files to chapters so images can be grouped by step. The
 * remaining methods resolve configuration records by number and fall back to a fixed number when
 * none is given: a team template, a PPT template whose main attachment supplies the document URL
 * (or else the bundled default template), and system arguments. All methods are static, share no
 * state and need no particular call order.
 */
package kd.qmc.pqt.core.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.eightd.PPTImage;
import kd.qmc.pqt.core.model.eightd.SystemArgument;

/**
 * 8D报告辅助类
 */
public class EightDReportHelper {
    private final static Log logger = LogFactory.getLog(EightDReportHelper.class);

    /**
     * Separator used to join entry-entity keys into field paths such as entryentity.username.
     */
    public static final String DOT = ".";

    /**
     *  .pptx格式
     */
    public static String getDefaultPPTFilePath() {
        // The template path is appended to the domain context URL, so the result is absolute;
        // getDocumentAttachmentUrl returns it when no configured main attachment is found.
        return UrlService.getDomainContextUrl() + "/kingdee/qmc/pqt_ai_8d/assets/ppt_template.pptx";
    }

    /**
     *  .docx格式
     */
    public static String getDefaultDocFilePath(){
        return UrlService.getDomainContextUrl() + "/kingdee/qmc/pqt_ai_8d/assets/kinco_doc_template.docx";

    }

    /**
     * 查询相关附件
     *
     * @param chatSessionId 会话id
     * @return 按步骤分组的附件
     */
    public static Map<Integer, List<PPTImage>> getImagesMap(String chatSessionId) {
        QFilter[] filters = {new QFilter("chatsessionid", "=", chatSessionId)};
        // Maps each attachment id to its chapter sequence; if the same file id appears in several
        // rows, the last row read wins.
        Map<Long, Integer> stepMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("EightDReportHelper", "pqt_eightattachment",
                "fileid,chapterseq", filters, null, -1)) {
            for (Row row : dataSet) {
                stepMap.put(row.getLong(0), row.getInteger(1));
            }
        }
        Map<Integer, List<PPTImage>> imagesMap = new HashMap<>(16);
        // The second query loads only the attachments found above; an id with no bos_attachment
        // row simply produces no image.
        filters = new QFilter[]{new QFilter("id", "in", stepMap.keySet())};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("EightDReportHelper", "bos_attachment",
                "id, FFileId, FAttachmentName", filters, null, -1)) {
            for (Row row : dataSet) {
                Long fileId = row.getLong(0);
                // The FFileId column is what PPTImage receives as its URL.
                String fileUrl = row.getString(1);
                String fileName = row.getString(2);
                PPTImage pptImage = new PPTImage(fileUrl, fileName);
                Integer step = stepMap.get(fileId);
                // Images are grouped by chapter sequence in the order the query returns them, e.g.
                // files 11 and 12 on step 3 give {3=[image 11, image 12]}.
                imagesMap.computeIfAbsent(step, k -> new ArrayList<>()).add(pptImage);
            }
        }
        return imagesMap;
    }

    /**
     * 存储合成数据
     *
     * @param chatSessionId 会话id
     * @param chapterSeq    八步
     * @param jsonData      八步数据
     * @return id
     */
    public static long saveEightStepData(String chatSessionId, int chapterSeq, String jsonData) {
        // Session id plus chapter sequence identify one record, so saving the same step again
        // overwrites its JSON instead of adding a row.
        QFilter qFilter = new QFilter("chatsessionid", "=", chatSessionId);
        qFilter.and(new QFilter("chapterseq", "=", chapterSeq));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pqt_eightstepreport", new QFilter[] {qFilter});
        if (bill == null) {
            // No record exists for this step yet, so a new one is created and the save below
            // inserts it.
            bill = BusinessDataServiceHelper.newDynamicObject("pqt_eightstepreport");
        }
        bill.set("chatsessionid", chatSessionId);
        bill.set("chapterseq", chapterSeq);
        bill.set("josndata_tag", jsonData);
        DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[] {bill});
        // Returns 0 when the save returned nothing; otherwise it returns the id of the first saved
        // object, which for this one-element save is the record just written.
        if (ObjectUtils.isEmpty(result)) {
            return 0L;
        } else {
            return Arrays.stream(result).map((m) -> {
                return m.getLong("id");
            }).findFirst().get();
        }
    }

    /**
     * 查询八步中的某一步的生成报告
     *
     * @param chatSessionId 会话id
     * @param chapterSeq    八步
     * @return 八步数据
     */
    public static String getStepReportData(String chatSessionId, int chapterSeq) {
        DynamicObject bill = QueryServiceHelper.queryOne("pqt_eightstepreport", "josndata_tag"
                , new QFilter[] {new QFilter("chatsessionid", "=", chatSessionId)
                    , new QFilter("chapterseq", "=", chapterSeq)});
        // A missing step yields an empty string rather than null, so callers only need to test for
        // emptiness.
        if (bill == null){
            return StringUtils.getEmpty();
        }
        return bill.getString("josndata_tag");
    }

    /**
     * 查询八步的生成报告
     *
     * @param chatSessionId 会话id
     * @return 八步数据
     */
    public static String getAllStepReportData(String chatSessionId) {
        String selectProperties = String.join(",",  "josndata_tag"
            , "chapterseq");
        DynamicObjectCollection bills = QueryServiceHelper.query("pqt_eightstepreport", selectProperties
                , new QFilter[] {new QFilter("chatsessionid", "=", chatSessionId)});
        if (CollectionUtils.isEmpty(bills)) {
            return StringUtils.getEmpty();
        }
        // Builds a chapter-to-JSON map and serialises it, e.g. rows (1, a) and (2, b) give a JSON
        // object keyed 1 and 2; if a chapter appears twice, the merge function keeps the first
        // row.
        Map<Integer, String> reportData = bills.stream().collect(
            Collectors.toMap(m -> m.getInt("chapterseq"), m -> m.getString("josndata_tag"), (p, v) -> p));
        return SerializationUtils.toJsonString(reportData);
    }

    /**
     * Returns the entries of the matching team template as a JSON array of entry fields, or an
     * empty string when nothing matches; an empty number falls back to init01.
     */
    public static String getDefaultTeam(String number, String name) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(number)) {
            number = "init01";
        }
        //团队模版
        String entryKey = "entryentity";
        QFilter filterType = new QFilter("number", "=", number);
        //按成员名称过滤
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(name)) {
            filterType = filterType.and(new QFilter(String.join(DOT, entryKey, "username"), "=", name));
        }
        // Only records with status C and enable 1 are read, and requiring an entry id above 0
        // drops templates that have no entries.
        filterType = filterType.and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"))
                //只取存在分录的数据
                .and(new QFilter(String.join(DOT, entryKey, "id"), ">", 0L));
        String selectProperties = String.join(",", String.join(DOT, entryKey, "id")
                , String.join(DOT, entryKey, "username")
                , String.join(DOT, entryKey, "depart")
                , String.join(DOT, entryKey, "position")
                , String.join(DOT, entryKey, "post")
                , String.join(DOT, entryKey, "email")
                , String.join(DOT, entryKey, "responsibilities")
        );
        String entityName = "pqt_initteam";
        DynamicObjectCollection defaultTeam = QueryServiceHelper.query(entityName, selectProperties, new QFilter[]{filterType});
        if(CollectionUtils.isNotEmpty(defaultTeam)) {
            return SerializationUtils.toJsonString(defaultTeam);
        }
        return StringUtils.getEmpty();
    }

    /**
     * Scans the template entries in order and stops at the first one marked checkmain; if that
     * entry lacks an attachment, base data or URL, the loop breaks and the default PPT path is
     * returned without looking at later entries.
     */
    public static String getDocumentAttachmentUrl(String number) {
        String defaultUrl = getDefaultPPTFilePath();
        DynamicObject pptDO = getPPTDynamicObject(number);
        if (pptDO == null) {
            return defaultUrl;
        }
        DynamicObjectCollection entryDC = pptDO.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryDC)) { return defaultUrl; }
        for (DynamicObject entry : entryDC) {
            if (!entry.getBoolean("checkmain")) {
                continue;
            }
            DynamicObjectCollection attachmentField = entry.getDynamicObjectCollection("attachmentfield");
            if (CollectionUtils.isEmpty(attachmentField)) {
                break;
            }
            DynamicObject row = attachmentField.get(0);
            if (row == null) {
                break;
            }
            DynamicObject baseDataId = row.getDynamicObject("fbasedataId");
            if (baseDataId == null) {
                break;
            }
            String url = baseDataId.getString("url");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(url)) {
                break;
            }
            // The stored URL is percent-encoded as UTF-8 before being turned into a full
            // attachment URL; if encoding failed, the raw value would be used.
            try {
                url = URLEncoder.encode(url,"UTF-8");
            } catch (UnsupportedEncodingException uException) {
                logger.error(uException);
            }
            defaultUrl = UrlService.getAttachmentFullUrl(url);
            break;
        }
        return defaultUrl;
    }

    /**
     * Loads the PPT template config by number (ppt01 when empty) through the cache, fetching only
     * the entry attachments and the checkmain flag, and only for status C and enable 1; returns
     * null when nothing matches.
     */
    public static DynamicObject getPPTDynamicObject(String number) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(number)) {
            number = "ppt01";
        }
        //模版
        String selectProperties = String.join(",", String.join(DOT, "entryentity", "attachmentfield")
                , String.join(DOT, "entryentity", "checkmain")
        );
        QFilter filter = new QFilter("number", "=", number)
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingleFromCache("pqt_pptconfig"
                , selectProperties, new QFilter[]{filter});
    }

    /**
     * Starts from a default SystemArgument and copies only the checkrisk flag from the matching
     * record (arg01 when empty); with no record, the defaults are returned unchanged.
     */
    public static SystemArgument getSystemArgument(String number) {
        SystemArgument systemArgument = new SystemArgument();
        //系统变量
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(number)) {
            number = "arg01";
        }
        QFilter filter = new QFilter("number", "=", number)
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject argDO = BusinessDataServiceHelper.loadSingleFromCache("pqt_eightdarg"
                , "checkrisk", new QFilter[]{filter});
        if (argDO != null) {
            systemArgument.setShowCheckRisk(argDO.getBoolean("checkrisk"));
        }
        return systemArgument;
    }

}
