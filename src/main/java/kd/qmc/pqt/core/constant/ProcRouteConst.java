/*
 * Holds the form identifier of the process route form and, in Fields, the keys of its fields.
 * These include the previous process and previous station keys, which link one step to the step
 * before it.
 */
package kd.qmc.pqt.core.constant;

/**
 * Has no private constructor, unlike most holders here, so it can be instantiated even though it
 * holds only static members.
 */
public class ProcRouteConst {

    /**
     * 工艺路线表单标识
     */
    public static final String FORM_ID = "pqt_procroute";

    /**
     * 工艺路线表字段定义
     */
    public static class Fields {
        /**
         * 主键
         */
        public static final String ID = "id";
        /**
         * 工艺路线编码
         */
        public static final String BILL_NO = "billno";
        /**
         * 工艺路线名称
         */
        public static final String PROCRTNAME = "procrtname";
        /**
         * 工序编号
         */
        public static final String PROCNO = "procno";
        /**
         * 工序名称
         */
        public static final String PROCNAME = "procname";
        /**
         * 前工序
         */
        public static final String PREPROC = "preproc";
        /**
         * 前工位
         */
        public static final String PRESTN = "prestn";
        /**
         * 物料编码
         */
        public static final String MATERIAL = "material";
        /**
         * 单据状态
         */
        public static final String BILLSTATUS = "billstatus";
    }
}
