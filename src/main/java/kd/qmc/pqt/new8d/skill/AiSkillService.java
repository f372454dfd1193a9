/*
 * Reads the enabled, audited skill configurations from pqt_8d_aiskill with a single flat query
 * that joins header, skill entry and question sub-entry columns into each row. It then folds those
 * rows into one AiSkillDTO per skill entry. listEnabledSkills drives the work,
 * parseAcceptFileTypes splits the file-type field and isTrue reads flag strings. The service is a
 * stateless singleton obtained through getInstance, so no data is kept between calls.
 */
package kd.qmc.pqt.new8d.skill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.new8d.skill.model.AiSkillDTO;

/**
 * AI技能加载服务
 * <p>从表单实体 {@code pqt_8d_aiskill} 读取已启用的技能配置，生成 {@link AiSkillDTO} 列表</p>
 *
 * <h3>关键查询字段列表（getString 取值）</h3>
 * <ul>
 *   <li>主录：enable, status</li>
 *   <li>子录字段：skillenable, skillid, skillname, description, supportfile, acceptfiletypes, supportvoice</li>
 *   <li>子分录字段：questionenable, recoquestion</li>
 * </ul>
 */
public class AiSkillService {

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final AiSkillService INSTANCE = new AiSkillService();
    private static final Log logger = LogFactory.getLog(AiSkillService.class);

    /** 单据状态：已审核 */
    private static final String STATUS_AUDITED = "C";

    private AiSkillService() {
    }

    public static AiSkillService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询所有已启用的技能列表
     * <p>仅返回主录启用=1 且 状态=已审核的单据下、子录启用=1 的技能条目。
     *    子分录推荐问题按子录 id 聚合到对应技能，子分录未启用的记录不进入
     *    {@link AiSkillDTO#getRecommendedQuestions()}。</p>
     *
     * <p>无查询结果时返回空列表。</p>
     *
     * @return 技能配置列表
     */
    public List<AiSkillDTO> listEnabledSkills() {

        // ========== 1. 构造查询字段（带 skillentryentity. 前缀） ==========
        String P = "skillentryentity.";
        // Question sub-entry fields sit one level below the skill entry, hence the chained prefix.
        String QP = P + "quesentryentity.";

        // All three filters must hold; disabled skill entries are dropped by the query itself,
        // while disabled questions are filtered later in the loop.
        QFilter[] filters = {
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", STATUS_AUDITED),
                new QFilter(P + "skillenable", "=", "1")
        };
        String select = String.join(",",
                "id",
                P + "id",
                P + "seq",
                P + "skillid",
                P + "skillname",
                P + "description",
                P + "supportfile",
                P + "acceptfiletypes",
                P + "supportvoice",
                QP + "id",
                QP + "seq",
                QP + "recoquestion",
                QP + "questionenable"
        );
        // Sorting by entry seq, then question seq, lets the LinkedHashMap below keep skills in
        // entry order and questions in sub-entry order. For example, questions with seq 2 and 1
        // under one entry end up in the order 1, 2.
        String orderBy = P + "seq asc," + QP + "seq asc";

        DynamicObjectCollection rows = QueryServiceHelper.query(
                "pqt_8d_aiskill", select, filters, orderBy);

        logger.info("[AiSkill] pqt_8d_aiskill 查询结果行数: {}",
                rows == null ? 0 : rows.size());
        // A null result and an empty result are handled alike and give a fresh, mutable empty
        // list.
        if (rows == null || rows.isEmpty()) {
            logger.info("[AiSkill] pqt_8d_aiskill 无已启用技能");
            return new ArrayList<>(0);
        }

        // ========== 2. 按 entryId 分组聚合 ==========
        // 注：子录 entryId -> 技能 DTO
        Map<Long, AiSkillDTO> byEntryId = new LinkedHashMap<>();

        // 字段名（getString 时带 skillentryentity. 前缀）
        String K_ENTRY = P + "id";
        String K_QID = QP + "id";
        String K_QENABLE = QP + "questionenable";
        String K_QUES = QP + "recoquestion";

        for (DynamicObject row : rows) {

            // A zero entry id marks a row that carries no skill entry; such rows are skipped.
            long entryId = row.getLong(K_ENTRY);

            if (entryId == 0L) {
                // 无子录时，跳过
                continue;
            }

            // 创建/复用技能 DTO（以子录 entryId 分组）
            AiSkillDTO skill = byEntryId.get(entryId);
            // Only the first row of an entry builds the DTO. Later rows for the same entry reuse
            // it and only add questions, so their skill columns are ignored.
            if (skill == null) {
                String skillId = row.getString(P + "skillid");
                // A blank skillid stores nothing, so every later row of that entry reaches this
                // check again, logs again, and contributes none of its questions.
                if (skillId == null || skillId.trim().isEmpty()) {
                    logger.warn("[AiSkill] 分录 skillid 为空，跳过 entryId={}", entryId);
                    continue;
                }
                skill = new AiSkillDTO();
                // Only the id is trimmed; name and description are taken as returned and may be
                // null.
                skill.setId(skillId.trim());
                skill.setName(row.getString(P + "skillname"));
                skill.setDescription(row.getString(P + "description"));

                // Flags count as true only for "1" or "true" in any case; null or any other text
                // gives false.
                skill.setSupportFile(isTrue(row.getString(P + "supportfile")));
                skill.setSupportVoice(isTrue(row.getString(P + "supportvoice")));

                // acceptfiletypes 为逗号分隔的字符串 → 拆分为列表
                skill.setAcceptFileTypes(parseAcceptFileTypes(row.getString(P + "acceptfiletypes")));

                byEntryId.put(entryId, skill);
            }

            // 收集子分录推荐问题（questionenable=1 则纳入，否则跳过）
            long qSubEntryId = row.getLong(K_QID);
            // A zero question id means the row has no question. A question is added only when it
            // is enabled and non-blank after trimming, e.g. "  Why? " becomes "Why?" while "   "
            // is skipped. Duplicate texts are all kept.
            if (qSubEntryId != 0L && isTrue(row.getString(K_QENABLE))) {
                String question = row.getString(K_QUES);
                if (question != null) {
                    question = question.trim();
                    if (!question.isEmpty()) {
                        // Adds straight into the list the DTO returns, so that list must accept
                        // additions.
                        skill.getRecommendedQuestions().add(question);
                    }
                }
            }
        }


        // Copies the grouped skills in insertion order, which follows entry seq.
        return new ArrayList<>(byEntryId.values());
    }

    /**
     * 解析可接受文件类型字段（逗号分隔）
     * <p>例如："pdf,word" 或 "pdf"</p>
     *
     * @param raw 原始字符串，可能为 null 或空
     * @return 文件类型列表（已trim），空输入返回空列表
     */
    private List<String> parseAcceptFileTypes(String raw) {

        // Null, empty or whitespace-only input gives an empty list.
        if (raw == null || raw.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        List<String> list = new ArrayList<>(5);
        // Example: " pdf, ,word " splits into " pdf", " " and "word ", which trim to "pdf", a
        // skipped blank, and "word".
        for (String item : raw.split(",")) {
            if (item == null) {
                continue;
            }
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }

        return list;
    }

    /**
     * 判断布尔值字符串是否为true
     * <p>兼容 "1"、"true"、"TRUE" 等形式</p>
     *
     * @param value 字符串值
     * @return true 表示值为 true
     */
    private boolean isTrue(String value) {
        // Null gives false, because both equals checks return false for null; "TRUE" gives true,
        // while "yes" or "0" give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
