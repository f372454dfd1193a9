package kd.qmc.pqt.core.constant;

/**
 * Agent应用对象常量类
 */
public class AgentConst {
    /**
     * 单据头
     */
    public static final String ID = "id";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 可用
     */
    public static final String ENABLE = "enable";
    /**
     * 创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 任务id
     */
    public static final String TASK_ID = "taskId";
    /**
     * 日志
     */
    public static final String TRACE = "trace";
    /**
     * description
     */
    public static final String DESCRIPTION = "description";
}
