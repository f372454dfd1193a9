/*
 * Collects the form identifiers of business documents and the field paths used to select data from
 * them. Field constants are dotted paths: a leading entry name such as entryentity or
 * treeentryentity reaches the rows of that entry, and later segments follow reference fields, as
 * in entryentity.materielid.masterid.number. SELECT_SEPARATOR joins several paths into one
 * selection string; for example, ID and BILLSTATUS joined give "id,billstatus".
 */
package kd.qmc.pqt.core.constant;

public class AllPcFormIdConst {

    /**
     * 单据头
     */
    public static final String ID = "id";
    /**
     * item拼接分割符
     */
    public static final String SELECT_SEPARATOR = ",";

    /**
     * BILLSTATUS is a header field key and BILLSTATUS_C is one value it can hold. Both are plain
     * strings, so a condition built from them reads billstatus = "C".
     */
    public static final String BILLSTATUS = "billstatus";

    public static final String BILLSTATUS_C = "C";

    /**
     * Three of these strings (pom_mftorder, sfc_processreviewbill and im_mdc_mftmanuinbill) recur
     * as bill type values in KAgentAPISyncParamConst.BillSnRelationBillTypeValues. They match by
     * string equality only while both copies stay the same.
     */
    public static class FormId {
        //物料追踪(序列号) mpdm_billsnrelation
        public final static String MPDM_BILLSNRELATION = "mpdm_billsnrelation";
        //生产订单 表单标识(序列号)
        public final static String POM_MFTORDER = "pom_mftorder";
        //工序流转 - 报检单
        public final static String SFC_REVIEWBILL = "sfc_processreviewbill";
        //生产入库	制造执行：vmes
        public final static String IM_MFTMANUINBILL = "im_mdc_mftmanuinbill";
        //工艺计划
        public final static String SFC_PROCESS_PLAN_BILL = "sfc_processplanbill";
        //库存核算 - 即时库存
        public final static String IM_INV_REALBALANCE = "im_inv_realbalance";
        //销售订单
        public final static String SM_SALORDER = "sm_salorder";
    }

    /**
     * The first four paths all start at entryentity. BILLTYPE, ENTRYID and BILLID have no entry
     * prefix and no dot, so they are top-level keys.
     */
    public static class BillSnRelationFields {
        public final static String ENTRYENTITY = "entryentity";
        public final static String ENTRYENTITY_ID = "entryentity.id";
        public final static String SNNUMBER = "entryentity.snnumber";
        public final static String QUALITYSTATUS = "entryentity.qualitystatus";

        //vmes接口返回的数据
        public final static String BILLTYPE = "billtype";
        public final static String ENTRYID = "entryid";
        public final static String BILLID = "billid";
    }


    /**
     * Most paths pass through entryentity and then the plan reference proplanid or the plan-row
     * reference proplanentryid. OPERATOR and OPERATE_TIME are read from the header.
     */
    public static class ProcessReviewFields {
        public final static String ENTRYENTITY = "entryentity";
        public final static String ENTRYENTITY_ID = "entryentity.id";
        public final static String WORK_NO = "entryentity.proplanid.workn"; // 工单号
        public final static String PLAN_ID = "entryentity.proplanid.id"; // 工艺计划
        public final static String PLAN_ENTRY_ID = "entryentity.proplanentryid.id"; // 工艺计划行
        public final static String MATERIEL_NUMBER = "entryentity.materielid.masterid.number"; // 物料编码
        public final static String PROCESS_NAME = "entryentity.proplanentryid.processcode.name"; // 工序名称
        public final static String PROCESS_NUMBER = "entryentity.proplanentryid.processnumber"; // 工序编号
        public final static String PROCESS_INSTRUCTIONS = "entryentity.proplanentryid.processinstructions"; // 工序描述
        public final static String OPERATOR = "creator.name"; // 操作员
        public final static String OPERATE_TIME = "modifytime";  // 操作时间
    }

    /**
     * TABLE_PLAN_ID and TABLE_PLAN_WORKROWID are header fields and the rest sit on entryentity
     * rows. TABLE_PLAN_PROCESSCODENAME selects entryentity.processinstructions, the same field
     * that ProcessReviewFields reaches as PROCESS_INSTRUCTIONS.
     */
    public static class ProcessPlanFields {
        public final static String TABLE_PLAN_ID = "id";
        public final static String TABLE_PLAN_ENTRY_ID = "entryentity.id";
        //工序序号
        public final static String TABLE_PLAN_PROCESSSEQUENCE = "entryentity.processsequence";
        //工序编号
        public final static String TABLE_PLAN_PROCESSNUMBER = "entryentity.processnumber";
        //工序名称
        public final static String TABLE_PLAN_PROCESSCODENAME = "entryentity.processinstructions";
        //工单号
        public final static String TABLE_PLAN_WORKROWID = "workrowid";


    }

    /**
     * KAgentAPISyncParamConst.PomMftFields has constants with the same names but flat column
     * values; for example, treeentryentity.id here is treeentryentity_id there. The two classes
     * therefore cannot be swapped for each other.
     */
    public static class PomMftFields {

        public final static String TABLE_POM_MFT_NUMBER = "billno";
        public final static String TABLE_POM_MFT_ID = "id";
        /**
         * 条目ID
         */
        public final static String TABLE_POM_MFT_ENTRYID = "treeentryentity.id";
        /**
         * 基本计量-计划生产量
         */
        public final static String TABLE_POM_MFT_BASE_QTY = "treeentryentity.baseqty";
        /**
         * 基本计量-合格数量
         */
        public final static String TABLE_POM_MFT_BASE_QUAQTY = "treeentryentity.qualifiedbsqty";
        /**
         * 基本计量-报废数量
         */
        public final static String TABLE_POM_MFT_BASE_WASTQTY = "treeentryentity.scrapbsqty";
        /**
         * 基本计量-入库数量
         */
        public final static String TABLE_POM_MFT_BASE_INQTY = "treeentryentity.stockqty";
        /**
         * 基本计量-单位
         */
        public final static String TABLE_POM_MFT_BASE_UNIT = "treeentryentity.baseunit.name";
        /**
         *批号
         */
        public final static String TABLE_POM_MFT_TRACKNO = "treeentryentity.tracknumber.number";

    }

    /**
     * All of these are header-level paths that each follow one reference to its number or name.
     */
    public static class InventoryFields {

        public final static String TABLE_INVENTORY_TRACHNO = "tracknumber.number";
        public final static String TABLE_INVENTORY_STATUS = "invstatus.number";
        /**
         * 基本单位基本数量
         */
        public final static String TABLE_INVENTORY_BASE_QTY = "baseqty";
        /**
         * 基本计量单位
         */
        public final static String TABLE_INVENTORY_BASE_UNIT = "baseunit.name";
        /**
         * 仓库
         */
        public final static String TABLE_INVENTORY_WAREHOUSE = "warehouse.name";
        /**
         * 物料编码
         */
        public final static String TABLE_INVENTORY_MATERIALNUMBER = "material.number";
        /**
         * 物料名称
         */
        public final static String TABLE_INVENTORY_MATERIALNAME = "material.name";

    }

    /**
     * Both paths read billentry rows.
     */
    public static class OutStockFields {
        //基本计量
        public final static String TABLE_OUTSTOCK_BASE_QTY = "billentry.baseqty";

        public final static String TABLE_OUTSTOCK_TRACKNO = "billentry.tracknumber.number";
    }
}
