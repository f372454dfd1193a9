/*
 * Names the PPT configuration form and its parts: the form id, the number and primary key of the
 * initial configuration record, the paths of the presentation and document templates, the field
 * keys of the head and of the entry rows, and the toolbar item keys. The keys are grouped by where
 * they live on the form (head, entry entity, menu bar). Code that handles a toolbar item or reads
 * an entry row looks up its key in the matching nested class. INIT_PPT_FID needs its L suffix
 * because 2356775355166016512 is beyond the int range. Unlike most holders here, this class has no
 * private constructor.
 */
package kd.qmc.pqt.core.constant;

/**
 * @description PPT配置常量
 */
public class PPTConfigConst {
    //表单id
    public static final String FORMID = "pqt_pptconfig";
    //初始PPT配置编码
    public static final String INIT_PPT_NUMBER = "ppt01";
    //初始PPT配置FID
    public static final long INIT_PPT_FID = 2356775355166016512L;
    //PPT文件路径
    public static final String PPT_FILE_PATH = "/kingdee/qmc/pqt_ai_8d/assets/ppt_template.pptx";
    //DOC文件路径
    public static final String DOC_FILE_PATH = "/kingdee/qmc/pqt_ai_8d/assets/example_doc_template.docx";

    /**
     * Keys of the header fields. CREATOR and CREATOR_ID differ only by the _id suffix, as do
     * MODIFIER and MODIFIER_ID, and each is kept as a separate string.
     */
    public static class BillHead {
        //表头编码
        public static final String NUMBER = "number";
        //表头名称
        public static final String NAME = "name";
        //单据状态
        public static final String STATUS = "status";
        //创建人
        public static final String CREATOR = "creator";
        //创建人ID
        public static final String CREATOR_ID = "creator_id";
        //修改人
        public static final String MODIFIER = "modifier";
        //修改人ID
        public static final String MODIFIER_ID = "modifier_id";
        //是否启用
        public static final String ENABLE = "enable";
        //创建时间
        public static final String CREATETIME = "createtime";
        //修改时间
        public static final String MODIFYTIME = "modifytime";
    }

    /**
     * Keys of the entry rows. ENTRYENTITY_ENTITY names the entry itself, while the other two name
     * fields inside each row.
     */
    public static class EntryEntity {
        //分录实体
        public static final String ENTRYENTITY_ENTITY = "entryentity";
        //上传模版
        public static final String ATTACHMENTFIELD = "attachmentfield";
        //默认选择
        public static final String CHECKMAIN = "checkmain";
    }

    /**
     * Toolbar and menu item keys, and each string must equal the item key defined on the form.
     * DOWNFILE, DELETEENTRY and NEWENTRY have no bar_ prefix, and two keys start with xkbar_, so
     * the prefix cannot tell these items apart from others.
     */
    public static class MENUBAR_CONST {
        /**
         * 保存
         */
        public final static String BAR_SAVE = "bar_save";

        /**
         * 关闭
         */
        public final static String BAR_CLOSE = "bar_close";
        /**
         * 保存并新增
         */
        public final static String BAR_SAVEANDNEW = "bar_saveandnew";

        /**
         * 下载模版
         */
        public final static String DOWNFILE = "downfile";

        /**
         * 删除行
         */
        public final static String DELETEENTRY = "deleteentry";

        /**
         * 提交
         */
        public final static String BAR_SUBMIT = "bar_submit";
        /**
         * 撤销提交
         */
        public final static String BAR_UNSUBMIT = "bar_unsubmit";

        /**
         * 审核
         */
        public final static String BAR_AUDIT = "bar_audit";

        /**
         * 反审核
         */
        public final static String BAR_UNAUDIT = "bar_unaudit";

        /**
         * 下推
         */
        public final static String XKBAR_CALLLIST = "xkbar_calllist";
        /**
         * 更多
         */
        public final static String BAR_MORE = "bar_more";

        /**
         * 功能开关菜单
         */
        public final static String XKBAR_USEROPTION = "xkbar_useroption";
        /**
         * 创建新单
         */
        public final static String BAR_NEW = "bar_new";

        /**
         * 复制
         */
        public final static String BAR_COPY = "bar_copy";

        /**
         * 修改
         */
        public final static String BAR_MODIFY = "bar_modify";

        /**
         * 删除
         */
        public final static String BAR_DELETE = "bar_delete";

        /**
         * 新增行
         */
        public final static String NEWENTRY = "newentry";

        /**
         * 禁用
         */
        public final static String BAR_DISABLE = "bar_disable";

        /**
         * 启用
         */
        public final static String BAR_ENABLE = "bar_enable";
    }
}
