/*
 * Names the AI skill form and the field keys of its header and of its two entry tables, one for
 * skills and one for recommended questions, so code that reads those rows uses one spelling.
 */
package kd.qmc.pqt.core.constant;

/**
 * AI技能
 */
public class AiSkillConst {

    /**
     * 单据标识
     */
    public static final String FORM_ID = "pqt_8d_aiskill";


    /**
     * 单据头
     */
    public static class BillHead {

        /**
         * 主键
         */
        public static final String ID = "id";


        /**
         * 编号
         */
        public static final String NUMBER = "number";


        /**
         * 名称
         */
        public static final String NAME = "name";

        /**
         * 状态：暂存，提交，审核
         */
        public static final String STATUS = "status";

        /**
         * 使用状态：可用，禁用
         */
        public static final String ENABLE = "enable";


        /**
         * 主键（不变）
         */
        public static final String MASTER_ID = "masterid";

    }

    /**
     * ENTITY_KEY names the entry collection and the other constants name columns inside one skill
     * row. ID and SEQ have the same strings as in QuesEntry, so they only say which entry they
     * belong to when paired with that entry's ENTITY_KEY.
     */
    public static class SkillEntry {

        /**
         * entry标识
         */
        public static final String ENTITY_KEY = "skillentryentity";

        /**
         * 技能ID UUID
         */
        public static final String ID = "id";

        /**
         * 序号
         */
        public static final String SEQ = "seq";

        /**
         * 技能对应的智能体编号
         */
        public static final String SKILL_ID = "skillid";

        /**
         * 技能名称
         */
        public static final String SKILL_NAME = "skillname";

        /**
         * 技能描述
         */
        public static final String DESCRIPTION = "description";

        /**
         * 是否支持文件
         */
        public static final String SUPPORT_FILE = "supportfile";

        /**
         * 支持文件类型
         */
        public static final String ACCEPT_FILE_TYPES = "acceptfiletypes";

        /**
         * 是否支持语音
         */
        public static final String SUPPORT_VOICE = "supportvoice";

        /**
         * 是否可用
         */
        public static final String SKILL_ENABLE = "skillenable";

    }

    /**
     * Laid out like SkillEntry, with its own ENTITY_KEY and an enable flag on each question row.
     */
    public static class QuesEntry {

        /**
         * entry标识
         */
        public static final String ENTITY_KEY = "quesentryentity";

        /**
         * 问题ID UUID
         */
        public static final String ID = "id";

        /**
         * 序号
         */
        public static final String SEQ = "seq";

        /**
         * 推荐问题
         */
        public static final String RECO_QUESTION = "recoquestion";

        /**
         * 是否可用
         */
        public static final String QUESTION_ENABLE = "questionenable";

    }

    /**
     * The private constructor stops this holder of constants from being instantiated. The nested
     * classes have no such constructor.
     */
    private AiSkillConst() {
        super();
    }

}
