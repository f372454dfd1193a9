/*
 * Holds the entity form ids and field paths that the query providers pass to the platform query
 * service. Paths use the platform's dotted form: a leading entry entity name (entryentity,
 * sumentry, oprentryentity, treeentryentity, billentry) selects a row-level field, and a trailing
 * .name or .number reads that property of a referenced base data record. Some providers write the
 * same paths as string literals, for example "entryid" and "entryentity.inspecttype", so changing
 * a value here does not change those call sites.
 */
package kd.qmc.pqt.core.agent.constant;

/**
 * Contains only static String constants, grouped by form in nested classes; nothing here is
 * instantiated or changed at run time.
 */
public class AllPcFormIdConst {
    /**
     * Separator for building a select list, in the same comma-joined form as the
     * "id,oprentryentity.id" list the process plan query reads.
     */
    public static final String SELECT_SEPARATOR = ",";
    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";

    /**
     * Status code kept next to BILLSTATUS so that a filter can pair the field name with this
     * value.
     */
    public static final String BILLSTATUS_C = "C";
    /**
     * Form ids are used as the entity argument of queries and as the bill type looked up in the
     * serial number relation table: MES data reads relation rows of SFC_REVIEWBILL, and route data
     * reads those of POM_MFTORDER.
     */
    public static class FormId {
        /**
         * 序列号-单据交易关系表
         */
        public static final String MPDM_BILLSNRELATION = "sbs_billsnrelation_mmc";

        /**
         * 委外订单（生产订单）
         */
        public static final String POM_MFTORDER = "pom_mftorder";

        /**
         * 生产工序报工
         */
        public static final String SFC_REVIEWBILL = "sfc_processreportbill";

        /**
         * 生产委外订单报工
         */
        public static final String POM_ORDEERREPORT = "pom_mftorderreport";

        /**
         * 生产工艺方案
         */
        public static final String SFC_PROCESS_PLAN_BILL = "sfc_manftech";

        /**
         * 即时库存余额
         */
        public static final String IM_INV_REALBALANCE = "im_inv_realbalance";

        /**
         * 销售订单
         */
        public static final String SM_SALORDER = "sm_salorder";

    }

    /**
     * 序列号-单据交易关系表字段常量
     */
    public static class BillSnRelationFields {
        /**
         * 序列号 字段
         */
        public static final String SNNUMBER = "entryentity.snnumber";

        /**
         * 检验状态 字段
         */
        public static final String QUALITYSTATUS = "entryentity.inspecttype";

        /**
         * 单据类型 字段
         */
        public static final String BILLTYPE = "billtype";

        /**
         * 单据分录ID 字段
         */
        public static final String ENTRYID = "entryid";

        /**
         * 单据ID 字段
         */
        public static final String BILLID = "billid";
    }

    /**
     * 生产工序报工表字段常量
     */
    public static class ProcessReportBillFields {
        /**
         * 汇总分录ID 字段
         */
        public static final String ENTRYENTITY_ID = "sumentry.id";

        /**
         * 工单编号 字段
         */
        public static final String WORK_NO = "sumentry.manufacturenun";

        /**
         * 工艺工序分录ID 字段
         */
        public static final String PLAN_ENTRY_ID = "sumentry.oprentry.id";

        /**
         * 产品编号 字段
         */
        public static final String MATERIEL_NUMBER = "sumentry.materielmasterid.number";

        /**
         * 工序名称 字段
         */
        public static final String PROCESS_NAME = "sumentry.opra.name";

        /**
         * 工序编码 字段
         */
        public static final String PROCESS_NUMBER = "sumentry.oprno";

        /**
         * 产品工序说明 字段
         */
        public static final String PROCESS_INSTRUCTIONS = "sumentry.description";

        /**
         * 操作人 字段
         */
        public static final String OPERATOR = "creator.name";

        /**
         * 操作日期 字段
         */
        public static final String OPERATE_TIME = "modifytime";
    }

    /**
     * 生产工艺方案表字段常量
     */
    public static class ManftechFields {
        /**
         * 工艺路线ID 字段
         */
        public static final String TABLE_PLAN_ID = "id";

        /**
         * 工艺路线工序分录ID 字段
         */
        public static final String TABLE_PLAN_ENTRY_ID = "oprentryentity.id";

        /**
         * 父工序 字段
         */
        public static final String TABLE_PLAN_PROCESSSEQUENCE = "oprentryentity.oprparent";

        /**
         * 工序编码 字段
         */
        public static final String TABLE_PLAN_PROCESSNUMBER = "oprentryentity.oprno";

        /**
         * 工艺工序名称 字段
         */
        public static final String TABLE_PLAN_PROCESSCODENAME = "oprentryentity.oproperation.name";

        /**
         * Id of a row in the mftentryseq entry of the process plan, kept alongside the operation
         * entry fields above.
         */
        public static final String TABLE_PLAN_WORKROWID = "mftentryseq.id";

    }

    /**
     * 生产工单表字段
     */
    public static class PomMftFields {
        /**
         * 工单编号 字段
         */
        public static final String TABLE_POM_MFT_NUMBER = "billno";
        /**
         * 工单ID 字段
         */
        public static final String TABLE_POM_MFT_ID = "id";
        /**
         * 工单分录ID 字段
         */
        public static final String TABLE_POM_MFT_ENTRYID = "treeentryentity.id";


        /**
         * Base quantity of the order entry row; the two constants below read, on the same row, the
         * name of the base unit and the number of the tracking number record.
         */
        public static final String TABLE_POM_MFT_BASE_QTY = "treeentryentity.baseqty";

        public static final String TABLE_POM_MFT_BASE_UNIT = "treeentryentity.baseunit.name";

        /**
         * The tracking number appears here, in InventoryFields and in OutStockFields with the same
         * tracknumber.number ending, so rows of these forms can be matched on it.
         */
        public static final String TABLE_POM_MFT_TRACKNO = "treeentryentity.tracknumber.number";

    }

    /**
     * 生产委外订单报工表字段常量
     */
    public static class PomOrderReportFields {
        /**
         * 委外订单ID 字段
         */
        public static final String TABLE_POM_MFT_ID = "id";
        /**
         * 委外订单分录ID 字段
         */
        public static final String TABLE_POM_MFT_ORDER_ENTRYID = "sumentry.manufactureentryid.id";

        /**
         * These quantities sit on the report's sumentry rows, so a report with several summary
         * rows returns one value per row, and any total has to be summed by the caller.
         */
        public static final String TABLE_POM_MFT_BASE_QUAQTY = "sumentry.qualifybsqty";
        public static final String TABLE_POM_MFT_BASE_WASTQTY = "sumentry.scrappedbsqty";
        public static final String TABLE_POM_MFT_BASE_INQTY = "sumentry.pushdownwareqty";
    }
    /**
     * 即时库存余额表字段常量
     */
    public static class InventoryFields {
        /**
         * 产品跟踪号 字段
         */
        public static final String TABLE_INVENTORY_TRACHNO = "tracknumber.number";
        /**
         * 库存状态 字段
         */
        public static final String TABLE_INVENTORY_STATUS = "invstatus.number";
        /**
         * 基本单位数量 字段
         */
        public static final String TABLE_INVENTORY_BASE_QTY = "baseqty";

        /**
         * 基本单位 字段
         */
        public static final String TABLE_INVENTORY_BASE_UNIT = "baseunit.name";
        /**
         * 仓库 字段
         */
        public static final String TABLE_INVENTORY_WAREHOUSE = "warehouse.name";

        /**
         * 物料编码 字段
         */
        public static final String TABLE_INVENTORY_MATERIALNUMBER = "material.number";

        /**
         * 物料名称 字段
         */
        public static final String TABLE_INVENTORY_MATERIALNAME = "material.name";
    }

    /**
     * 出库单表字段
     */
    public static class OutStockFields {
        /**
         * 基本单位数量 字段
         */
        public static final String TABLE_OUTSTOCK_BASE_QTY = "billentry.baseqty";
        /**
         * 产品跟踪号 字段
         */
        public static final String TABLE_OUTSTOCK_TRACKNO = "billentry.tracknumber.number";
    }
}
