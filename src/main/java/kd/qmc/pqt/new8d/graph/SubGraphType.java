/*
 * Lists the workflow's sub-graphs: the nine 8D stages, then two non-8D ones.
 */
package kd.qmc.pqt.new8d.graph;

/**
 * 子图类型枚举
 */
public enum SubGraphType {
    /** D0 阶段：意图识别 */
    D0,

    /** D1 阶段：成立小组 */
    D1,

    /** D2 阶段：问题描述 */
    D2,

    /** D3 阶段：临时措施 */
    D3,

    /** D4 阶段：根本原因分析 */
    D4,

    /** D5 阶段：永久纠正措施 */
    D5,

    /** D6 阶段：验证有效性评审 */
    D6,

    /** D7 阶段：预防纠正措施 */
    D7,

    /** D8 阶段：成功总结 */
    D8,

    /** 数据查询 */
    DATA_QUERY,

    /** LW阶段三条线总结 */
    LW_SUMMARY;

    /**
     * 判断是否为 8D 子图
     */
    public boolean isEightD() {
        // Relies on declaration order: D0 to D8 give true, DATA_QUERY and LW_SUMMARY false, so any
        // new 8D stage must be declared before DATA_QUERY.
        return ordinal() <= D8.ordinal();
    }
}
