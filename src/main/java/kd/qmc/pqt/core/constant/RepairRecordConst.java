/*
 * Provides the form identifier of the repair record form and, in Fields, the keys of its fields.
 * They cover the repair work order, the defective serial number, the lot, the problem model and
 * material, the defect type, the repairer and time, and the repair process.
 */
package kd.qmc.pqt.core.constant;

/**
 * Holds only static strings, but it has no private constructor, so nothing stops instantiation.
 * MFTORDER and LOTNUMBER use the same key strings as the production record form.
 */
public class RepairRecordConst {

    /**
     * 维修记录表单标识
     */
    public static final String FORM_ID = "pqt_repair_record";

    /**
     * 维修记录表字段定义
     */
    public static class Fields {
        /**
         * 主键
         */
        public static final String ID = "id";
        /**
         * 维修工单
         */
        public static final String MFTORDER = "mftorder";
        /**
         * 不良品序列号
         */
        public static final String DEFECTIVESN = "defectivesn";
        /**
         * 批次
         */
        public static final String LOTNUMBER = "lotnumber";
        /**
         * 问题型号
         */
        public static final String PRODUCTMODEL = "productmodel";
        /**
         * 问题物料
         */
        public static final String MATERIAL = "material";
        /**
         * 不良类型
         */
        public static final String DEFECTTYPE = "defecttype";
        /**
         * 维修人员姓名
         */
        public static final String REPAIRMANNAME = "repairmanname";
        /**
         * 维修时间
         */
        public static final String REPAIRTIME = "repairtime";
        /**
         * 维修工序
         */
        public static final String REPAIRPROCESS = "repairprocess";
        /**
         * 单据状态
         */
        public static final String BILLSTATUS = "billstatus";
    }


}
