/*
 * Names the initial-team form, the number and the long id of its initial record, and the field
 * keys of its header and of its member entry. The header keys repeat those of
 * EightDArgConst.BillHead, except that checkrisk is not included.
 */
package kd.qmc.pqt.core.constant;

/**
 * 初始化团队
 */
public class InitTeamConst {

    /**
     * formid
     */
    public final static String FORMID = "pqt_initteam";

    /**
     * 团队对应编码
     */
    public final static String INIT_TEAM_NUMBER = "init01";

    /**
     * This long literal lies outside the int range, hence the L suffix. It is tied to
     * INIT_TEAM_NUMBER only by its name, since nothing in this class links the two.
     */
    public final static long INIT_TEAM_FID = 2356165913952774144L;

    /**
     * 单据头
     */
    public static class BillHead {

        /**
         * 编码
         */
        public static final String NUMBER = "number";

        /**
         * 名称
         */
        public static final String NAME = "name";

        /**
         * 状态
         */
        public static final String STATUS = "status";

        /**
         * 创建人
         */
        public static final String CREATOR = "creator";

        /**
         * 创建人ID
         */
        public static final String CREATOR_ID = "creator_id";

        /**
         * 修改人
         */
        public static final String MODIFIER = "modifier";

        /**
         * 修改人ID
         */
        public static final String MODIFIER_ID = "modifier_id";

        /**
         * 使用状态
         */
        public static final String ENABLE = "enable";

        /**
         * 创建时间
         */
        public static final String CREATETIME = "createtime";

        /**
         * 修改时间
         */
        public static final String MODIFYTIME = "modifytime";


    }

    /**
     * ENTRYENTITY_ENTITY names the member entry collection. The other keys name columns of a
     * single member row, such as username, depart and email.
     */
    public static class ENTRY {
        /**
         * 分录
         */
        public static final String ENTRYENTITY_ENTITY = "entryentity";

        /**
         * 姓名
         */
        public static final String USERNAME = "username";

        /**
         * 部门
         */
        public static final String DEPART = "depart";

        /**
         * 岗位
         */
        public static final String POSITION = "position";

        /**
         * 职位
         */
        public static final String POST = "post";

        /**
         * 邮箱
         */
        public static final String EMAIL = "email";

        /**
         * 职责
         */
        public static final String RESPONSIBILITIES = "responsibilities";


    }

}
