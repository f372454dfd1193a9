package kd.qmc.pqt.core.constant;

/**
 * 生产记录表常量类
 */
public class ProductionRecordConst {

    /**
     * 生产记录表单标识
     */
    public static final String FORM_ID = "pqt_production_record";

    /**
     * 生产记录表字段定义
     */
    public static class Fields {
        /**
         * 主键
         */
        public static final String ID = "id";


        /**
         * 生产工单
         */
        public static final String MFTORDER = "mftorder";

        /**
         * 产品物料
         */
        public static final String MATERIAL = "material";

        /**
         * 产品序列号
         */
        public static final String SERIALNUMBER = "serialnumber";

        /**
         * 工序
         */
        public static final String PROCESS = "process";

        /**
         * 上工序
         */
        public static final String PREVIOUSPROCESSNUM = "previousprocessnum";

        /**
         * 工位/设备
         */
        public static final String WORKSTATION = "workstation";

        /**
         * 上工位/设备
         */
        public static final String PREVIOUSWORKSTATION = "previousworkstation";

        /**
         * 检查结果
         */
        public static final String RESULTCHECK = "resultcheck";

        /**
         * 关键件序列号
         */
        public static final String KEYPARTSERIALNO = "keypartserialno";


        /**
         * 生产操作人
         */
        public static final String OPERATORNAME = "operatorname";

        /**
         * 生产操作时间
         */
        public static final String OPERATORDATE = "operatordate";


        /**
         * 批次号
         */
        public static final String LOTNUMBER = "lotnumber";

        /**
         * 单据状态
         */
        public static final String BILLSTATUS = "billstatus";

    }
}
