/*
 * Holds the shared keys and size limits for the attachment file form: the form ID, the attachment
 * panel control key, and the action type for a save-file result. It also sets byte ceilings of 10
 * MB for images (10 × 1024 × 1024 = 10,485,760) and 150 MB for other files (157,286,400). The
 * nested FileField class lists that form's field keys in three groups: common fields, image
 * fields, and intent/location fields. Every member is a static constant, so callers read them
 * directly and never create an instance.
 */
package kd.qmc.pqt.new8d.attachment.constant;

/**
 * 附件模块常量定义
 */
public class AttachmentConst {

    /** 文件表单ID */
    public static final String FILE_FORM_ID = "pqt_new8d_file";

    /** 附件面板控件 Key */
    public static final String ATTACHMENT_PANEL = "attachmentpanelap";

    /** 图片类附件文件占用空间上限（字节）= 10MB */
    public static final long MAX_IMAGE_SIZE = 10 * 1024 * 1024L;

    /** 其他类型附件文件占用空间上限（字节）= 150MB */
    public static final long MAX_FILE_SIZE = 150 * 1024 * 1024L;

    /** 保存文件结果 ActionType */
    public static final String ACTION_TYPE_SAVE_FILE_RESULT = "saveFileResult";

    private AttachmentConst() {
        // 私有构造函数，防止实例化
    }

    /**
     * pqt_new8d_file 表字段常量
     */
    public static class FileField {
        /**
         * These are plain string keys with no link to the form checked here, so a key that no
         * longer matches a form field fails only where it is read or written.
         */
        public static final String ID = "id";
        public static final String NUMBER = "number";
        public static final String NAME = "name";
        public static final String FILE_TYPE = "filetype";
        public static final String FILE_SIZE = "filesize";
        public static final String ENABLE = "enable";
        public static final String PURPOSE = "purpose";
        public static final String SOURCE = "source";
        public static final String SOURCE_ID = "sourceid";
        public static final String ORG = "org";
        public static final String CREATE_ORG = "createorg";
        public static final String USE_ORG = "useorg";
        public static final String CTRL_STRATEGY = "ctrlstrategy";
        public static final String CREATOR = "creator";
        public static final String MASTER_ID = "masterid";

        // 图片类字段
        public static final String SESSION_ID = "sessionid";
        public static final String CONTENT = "content";
        public static final String CONTENT_TAG = "content_tag";
        public static final String MESSAGE_ID = "messageid";

        // 智能项目字段
        public static final String INTENT = "intent";
        /**
         * These keys cover the kinds of values a recognition result carries (intent, confidence)
         * together with the parts of a report location: step, sub-location, item number, display
         * text and location type.
         */
        public static final String D_STEP = "d_step";
        public static final String SUB_LOCATION = "sub_location";
        public static final String SUB_LOCATION_NAME = "sub_location_name";
        public static final String ITEM_NUMBER = "item_number";
        public static final String ITEM_DISPLAY = "item_display";
        public static final String LOCATION_TYPE = "location_type";
        public static final String DETAIL_DESC = "detail_desc";
        public static final String REPORT_CAPTION = "report_caption";
        public static final String REPORT_ORDER = "report_order";
        public static final String CONFIDENCE = "confidence";
    }
}
