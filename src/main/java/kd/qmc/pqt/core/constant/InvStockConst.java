/*
 * Names the risk stock ledger form, both by its form identifier and by a second UUID-style
 * identifier, and lists its field keys in Fields.
 */
package kd.qmc.pqt.core.constant;

/**
 * 风险库存台账表符号
 */
public class InvStockConst {

    /**
     * 单据标识
     */
    public static final String FORM_ID = "pqt_8d_invstock";

    /**
     * 单据标识UUID
     */
    public static final String FORM_UUID = "5SFQ1425LVSX";

    /**
     * These keys are flat lowercase names with no dot paths, unlike
     * AllPcFormIdConst.InventoryFields. Reading the same data from both sources therefore needs a
     * key-by-key mapping, such as tracknumber.number to tracknumbernumber.
     */
    public static class Fields {

        /**
         * 单据头
         */
        public static final String ID = "id";

        /**
         * 单据编号
         */
        public static final String BILL_NO = "billno";

        /**
         * 当前库存仓位
         */
        public static final String WAREHOUSE = "warehouse";

        /**
         * 当前库存状态
         */
        public static final String INVSTATUS_NUMBER = "invstatusnumber";

        /**
         * 库存状态
         */
        public static final String STOCKSTATUS = "stockstatus";

        /**
         * 物料编码
         */
        public static final String MATERIAL = "material";

        /**
         * 物料名称
         */
        public static final String MATERIALNAME = "materialname";

        /**
         * 规格型号
         */
        public static final String MODELNUM = "modelnum";

        /**
         * 单位
         */
        public static final String BASEUNIT_NAME = "baseunitname";

        /**
         * 风险数量
         */
        public static final String BASE_QTY = "baseqty";

        /**
         * 批次
         */
        public static final String TRACKNUMBER_NUMBER = "tracknumbernumber";

        /**
         * 单据状态
         */
        public static final String BILLSTATUS = "billstatus";

    }

}
