package kd.qmc.pqt.core.constant;

/**
 * 质量分析报告表
 */
public class EightStepReportConst {

    /**
     * formid
     */
    public final static String FORMID = "pqt_eightstepreport";

    /**
     * 单据头
     */
    public static class BillHead {

        /**
         * 会话ID
         */
        public static final String CHATSESSIONID = "chatsessionid";

        /**
         * 解读报告question
         */
        public static final String JOSNDATA = "josndata";

        /**
         * 解读报告tag
         */
        public static final String JOSNDATA_TAG = "josndata_tag";

        /**
         * 章节标识，进行标记是哪个步骤生成的解读报告
         */
        public static final String CHAPTERSEQ = "chapterseq";

    }



}
