/*
 * Holds the string keys used in the prompt JSON of an agent, such as prologue, picture and the
 * upload settings, plus one ready-made JSON array value in ALL_TYPES.
 */
package kd.qmc.pqt.core.constant;

/**
 * 提示词json里面用的key
 */
public class AgentKeyConst {

    /**
     * Each constant's value is the lowercase JSON key itself, so the constant can be renamed
     * freely, but changing the string stops it matching any JSON that already uses the key.
     */
    public static final String INPUTTIPS = "inputtips";

    /**
     * 头像
     */
    public static final String PICTURE = "picture";

    /**
     * 渐变色
     */
    public static final String BGCOLOR = "bgcolor";

    /**
     * 对话类型
     */
    public static final String TYPE = "type";

    /**
     * 开场白
     */
    public static final String PROLOGUE = "prologue";

    /**
     * 开始对话按钮
     */
    public static final String GAI_AGENT_START = "gai_agent_start";

    /**
     * 开场问题下的问题
     */
    public static final String QUESTION = "question";

    /**
     * 是否新对话
     */
    public static final String IS_NEW = "isnew";

    /**
     * 文件上传
     */
    public static final String ALL_TYPES = "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";

    /**
     * 最多上传文件数量
     */
    public static final String MAXUPLOADNUMS = "maxuploadnums";

    /**
     * 是否可上传文件
     */
    public static final String ISUPLOAD = "isupload";

    /**
     * 文档类型
     */
    public static final String FILETYPS = "filetypes";

}
