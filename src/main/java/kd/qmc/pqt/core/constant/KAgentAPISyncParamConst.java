/*
 * Gathers the names used to query data-warehouse tables. It covers the form and fields that hold
 * the interface settings, the keys of a query request and of its filters, the comparison
 * operators, the table names, the column names of each table and the keys of a query result.
 * ParamKey names the top-level request keys, one of which is filters, and FilterKey names the keys
 * inside each filter entry. Column names here are flat, with underscores, such as
 * treeentryentity_id, whereas AllPcFormIdConst writes dotted form paths such as
 * treeentryentity.id.
 */
package kd.qmc.pqt.core.constant;

/**
 * 知识库文件同步入参常量
 */
public class KAgentAPISyncParamConst {

    /**
     * Field keys of the pqt_k_agent form, whose fields include appid, url and tenantid. STATUS_C
     * is one value of STATUS.
     */
    public static class KAgentModelConst {


        /**
         * This is the form identifier; every other constant in this class is a field key on that
         * form.
         */
        public final static String AI_K_AGENT = "pqt_k_agent";
        public final static String APPID = "appid";
        public final static String APP_SECRET = "appsecret";
        public final static String USERTYPE = "usertype";
        public final static String USER = "user";
        public final static String TENANT_ID = "tenantid";
        public final static String ACCOUNT_ID = "accountid";
        public final static String URL = "url";
        public final static String IDENTITY = "identity";
        public final static String IS_OAUTH2 = "isoauth2";
        /**
         * 用户名
         */
        public final static String USER_NAME = "username";
        /**
         * 空间名称
         */
        public final static String SPACE_NAME = "spacename";

        /**
         * 状态
         */
        public final static String STATUS = "status";
        /**
         * Compared against the STATUS field. It is the same string as
         * AllPcFormIdConst.BILLSTATUS_C but is declared separately, so changing one does not
         * change the other.
         */
        public final static String STATUS_C = "C";
    }


    /**
     * The top-level request keys name the data space, a table from DataCloudParam, the selected
     * columns and the filter list. Their values are camelCase, unlike the lowercase field keys
     * elsewhere, and must be sent exactly as spelled.
     */
    public static class ParamKey {
        public static final String DATA_SPACE_NAME = "dataspaceName";
        public static final String TABLE_NAME = "tableName";
        public static final String SELECT_FIELDS = "selectFields";
        public static final String FILTERS = "filters";
    }

    /**
     * LEFT_BRACKETS and RIGHT_BRACKETS let filter entries group conditions, and LOGIC_OP combines
     * entries with LOGIC_AND or LOGIC_OR. For example, an entry with fieldName snnumber,
     * compareType EQUAL and a value selects the rows that have that serial number.
     */
    public static class FilterKey {
        public static final String FIELD_NAME = "fieldName";
        public static final String COMPARE_TYPE = "compareType";
        public static final String VALUE = "value";
        public static final String LEFT_BRACKETS = "leftBrackets";
        public static final String RIGHT_BRACKETS = "rightBrackets";
        public static final String LOGIC_OP = "logicOp";

        /**
         * These are the values for the LOGIC_OP key; OR and AND are written in upper case.
         */
        public static final String LOGIC_OR = "OR";
        public static final String LOGIC_AND = "AND";
        public static final String LOGIC_NONE = "";
    }

    /**
     * Operator names for the COMPARE_TYPE key of a filter. Each value is the constant's own name
     * in upper case, for example GREATER_EQUAL is "GREATER_EQUAL", so a constant name and its
     * value can be used in place of each other.
     */
    public static class CompareType {
        public static final String EQUAL = "EQUAL";
        public static final String NOT_EQUAL = "NOT_EQUAL";
        public static final String GREATER = "GREATER";
        public static final String GREATER_EQUAL = "GREATER_EQUAL";
        public static final String LESS = "LESS";
        public static final String LESS_EQUAL = "LESS_EQUAL";
        public static final String INCLUDE = "INCLUDE";
        public static final String NOT_INCLUDE = "NOT_INCLUDE";
        public static final String START_WITH = "START_WITH";
        public static final String END_WITH = "END_WITH";
        public static final String NULL = "NULL";
        public static final String NOT_NULL = "NOT_NULL";
        public static final String IN = "IN";
        public static final String NOT_IN = "NOT_IN";
    }


    /**
     * Physical table names, all prefixed t_dw_; the chosen one goes under ParamKey.TABLE_NAME. The
     * columns of most tables are listed in the field classes below.
     */
    public static class DataCloudParam {

        public final static String TABLE_BILLSNRELATION = "t_dw_sbs_billsnrelation";
        public final static String TABLE_MFTORDER = "t_dw_pom_mftorder";
        public final static String TABLE_AI_MES = "t_dw_ai_mes";
        public final static String TABLE_PQT_REPAIR_RECORD = "t_dw_pqt_repair_record";
        public final static String TABLE_PROCESSROUTE = "t_dw_ai_processroute";
        public final static String TABLE_DEFAULTTEAM = "t_dw_ai_defaultteam";
        /**
         * TABLE_OUTSTOCK holds the sales order table name t_dw_sm_salorder.
         */
        public final static String TABLE_OUTSTOCK = "t_dw_sm_salorder";
        public final static String TABLE_MFTMANUINBILL = "t_dw_im_mdc_mftmanuinbill";
        public final static String TABLE_PROCESSPLAN = "t_dw_processplan";
        public final static String TABLE_INVENTORY = "t_dw_inventory";
        public final static String TABLE_PQT_PROCROUTE = "t_dw_pqt_procroute";
        public final static String TABLE_PQT_PRODUCTION_RECORD = "t_dw_pqt_product_record";
        public final static String TABLE_PQT_PRODREDUCE = "t_dw_pqt_prodreduce";

    }

    /**
     * Column names of t_dw_sbs_billsnrelation. The strings that TABLE_BILLSNRELATION_BILLTYPE can
     * be matched against are listed in BillSnRelationBillTypeValues.
     */
    public static class BillSnRelationFields {
        public final static String TABLE_BILLSNRELATION_SNNUMBER = "snnumber";
        public final static String TABLE_BILLSNRELATION_BILLTYPE = "billtype";
        public final static String TABLE_BILLSNRELATION_ENTRYID = "entryid";
        public final static String TABLE_BILLSNRELATION_QUALITYSTATUS = "qualitystatus";
    }

    /**
     * Each value equals the AllPcFormIdConst.FormId string of the same document, so a billtype
     * read from the table can be matched to a form id by plain string equality.
     */
    public static class BillSnRelationBillTypeValues {
        public final static String TABLE_BILLSNRELATION_POM_MFTORDER = "pom_mftorder";
        public final static String TABLE_BILLSNRELATION_SFC_REVIEWBILL = "sfc_processreviewbill";
        public final static String TABLE_BILLSNRELATION_IM_MFTMANUINBILL = "im_mdc_mftmanuinbill";
    }

    /**
     * The base_ columns hold the quantities together with base_unit, while qty, wastqty, inqty and
     * unit are their plain counterparts.
     */
    public static class PomMftFields {

        public final static String TABLE_POM_MFT_ID = "id";
        public final static String TABLE_POM_MFT_ENTRYID = "treeentryentity_id";
        public final static String TABLE_POM_MFT_PROCESS = "process";
        public final static String TABLE_POM_MFT_MATERIAL = "material";
        /**
         * 物料名称
         */
        public final static String TABLE_POM_MFT_MATERIAL_NAME = "materialname";
        /**
         *规格型号
         */
        public final static String TABLE_POM_MFT_MODELNUM = "modelnum";
        /**
         * 基本计量-计划生产量
         */
        public final static String TABLE_POM_MFT_BASE_QTY = "base_qty";
        /**
         * 基本计量-报废数量
         */
        public final static String TABLE_POM_MFT_BASE_WASTQTY = "base_wastqty";
        /**
         * 基本计量-合格数量
         */
        public final static String TABLE_POM_MFT_BASE_INQTY = "base_inqty";
        /**
         * 基本计量-单位
         */
        public final static String TABLE_POM_MFT_BASE_UNIT = "base_unit";
        /**
         *基本计量-合格品数量(入库数量)
         */
        public final static String TABLE_POM_MFT_BASE_QUAQTY = "base_quaqty";

        /**
         * 计划产量
         */
        public final static String TABLE_POM_MFT_QTY = "qty";
        /**
         * 报废数量
         */
        public final static String TABLE_POM_MFT_WASTQTY = "wastqty";
        /**
         * 合格数量
         */
        public final static String TABLE_POM_MFT_INQTY = "inqty";
        /**
         * 单位
         */
        public final static String TABLE_POM_MFT_UNIT = "unit";

        /**
         * 批号
         */
        public final static String TABLE_POM_MFT_TRACKNO = "trackno";
        /**
         * billno is the same string that AllPcFormIdConst.PomMftFields uses for
         * TABLE_POM_MFT_NUMBER.
         */
        public final static String TABLE_POM_MFT_BILLNO = "billno";


    }

    /**
     * planid and planentryid refer to a process plan and to one of its rows.
     * previousprocess_number pairs with previousprocess in the same way the plan columns pair a
     * name with a number.
     */
    public static class MESFields {
        /**
         * 自定义实体 报工 制造执行实体
         */
        public final static String TABLE_MES_ENTRYID = "entryentity_id";

        /**
         * 工艺计划
         */
        public final static String TABLE_MES_PROPLANID = "planid";

        /**
         * 工艺计划行
         */
        public final static String TABLE_MES_PROPLANENTRYID = "planentryid";

        /**
         * 上一工序名称
         */
        public final static String TABLE_MES_PREVIOUSPROCESS = "previousprocess";

        /**
         * 上一工序编号
         */
        public final static String TABLE_MES_PREVIOUSPROCESS_NUMBER = "previousprocess_number";

        /**
         * 结果确认
         */
        public final static String TABLE_MES_RESULTCHECK = "resultcheck";

        /**
         * 生产订单
         */
        public final static String TABLE_MES_MFTORDER = "mftorder";

        /**
         * 物料编码
         */
        public final static String TABLE_MES_MATERIAL = "material";

        /**
         * 序列号
         */
        public final static String TABLE_MES_SERIALNUMBER = "serialnumber";

        /**
         * 工序编号
         */
        public final static String TABLE_MES_PROCESS = "process";

        /**
         * 操作人
         */
        public final static String TABLE_MES_OPERATORNAME = "operatorname";

        /**
         * 操作日期
         */
        public final static String TABLE_MES_OPERATORDATE = "operatordate";

    }

    /**
     * 返修
     */
    public static class RepairRecordDwFields {
        /** 表单ID */
        public static final String ID = "id";
        
        /** 生产订单 */
        public static final String MFTORDER = "mftorder";
        
        /** 不良序列号 */
        public static final String DEFECTIVESN = "defectivesn";
        
        /** 批次 */
        public static final String LOTNUMBER = "lotnumber";
        
        /** 产品型号 */
        public static final String PRODUCTMODEL = "productmodel";
        
        /** 物料编码 */
        public static final String MATERIAL = "material";
        //不良类型
        public static final String DEFECTTYPE = "defecttype";
        //返修人
        public static final String REPAIRMANNAME = "repairmanname";
        //返修时间
        public static final String REPAIRTIME = "repairtime";
        //返修工序
        public static final String REPAIRPROCESS = "repairprocess";
    }

    public static class ProcessRouteFields {
        //工序名称
        public static final String TABLE_PROCESSROUTE_NUMBER = "number";
    }

    /**
     * 工艺路线
     */
    public static class ProcRouteDwFields {
        /** 工艺路线 表单ID */
        public static final String ID = "id";
        
        /** 工艺路线 单据编号 */
        public static final String BILLNO = "billno";
        
        /** 路线描述 */
        public static final String PROCRTNAME = "procrtname";
        
        /** 工序编号 */
        public static final String PROCNO = "procno";
        
        /** 工序名称 */
        public static final String PROCNAME = "procname";
        
        /** 前置工序 */
        public static final String PREPROC = "preproc";
        
        /** 前置工站 */
        public static final String PRESTN = "prestn";
        
        /** 物料编码 */
        public static final String MATERIAL = "material";
    }

    /**
     * This constant has the same name as the one in ProcessRouteFields but holds billno instead of
     * number. Only the enclosing class tells the two apart, so both must be referenced with their
     * class name.
     */
    public static class DefaultTeamFields {
        //责任团队
        public static final String TABLE_PROCESSROUTE_NUMBER = "billno";

    }

    /**
     * base_qty and trackno are spelled the same as the matching columns in PomMftFields.
     */
    public static class OutStockFields {

        /**
         * 物料编码
         */
        public final static String TABLE_OUTSTOCK_MATERIAL = "material";
        /**
         * 规格型号
         */
        public final static String TABLE_OUTSTOCK_MODELNUM = "modelnum";
        /**
         * 基本计量-数量
         */
        public final static String TABLE_OUTSTOCK_BASE_QTY = "base_qty";
        /**
         *批号
         */
        public final static String TABLE_OUTSTOCK_TRACKNO = "trackno";
    }


    /**
     * Every column is prefixed billentry_, which is the entry name flattened into the column name.
     */
    public static class MftMANUINBillFields {

        public final static String TABLE_MANUINBILL_ENTRYID = "billentry_id";
        /**
         * This column flattens the form path billentry.invstatus.number into a single name.
         */
        public final static String TABLE_MANUINBILL_STATUS = "billentry_invstatus_number";

        /**
         * 基本计量-入库数量
         */
        public final static String TABLE_MANUINBILL_QTY = "billentry_qty";
    }


    /**
     * These are the flat counterparts of AllPcFormIdConst.InventoryFields: tracknumber.number
     * becomes tracknumber_number, invstatus.number becomes invstatus_number and baseqty becomes
     * base_qty.
     */
    public static class InventoryFields {

        public final static String TABLE_INVENTORY_TRACHNO = "tracknumber_number";
        public final static String TABLE_INVENTORY_STATUS = "invstatus_number";
        /**
         * 基本单位基本数量
         */
        public final static String TABLE_INVENTORY_BASE_QTY = "base_qty";

    }

    /**
     * TABLE_PLAN_PROCESSCODENAME here is processname, whereas the form path in
     * AllPcFormIdConst.ProcessPlanFields is entryentity.processinstructions.
     */
    public static class ProcessPlanFields {
        public final static String TABLE_PLAN_ID = "id";
        public final static String TABLE_PLAN_ENTRY_ID = "entryentity_id";

        //工序序号
        public final static String TABLE_PLAN_PROCESSSEQUENCE = "processsequence";

        //工序编号
        public final static String TABLE_PLAN_PROCESSNUMBER = "processnumber";

        //工序名称
        public final static String TABLE_PLAN_PROCESSCODENAME = "processname";

        //工单号 name
        public final static String TABLE_PLAN_WORKROWID = "workrowid";

        //上一工序
        public final static String TABLE_PLAN_PREVIOUSPROCESS = "previousprocess";
        /**
         * This number column pairs with TABLE_PLAN_PREVIOUSPROCESS, which holds the name of the
         * same previous process.
         */
        public final static String TABLE_PLAN_PREVIOUSPROCESS_NUMEBR = "previousprocess_number";
        //下工序
        public final static String TABLE_PLAN_NEXTPROCESS = "nextprocess";
        /**
         * This number column pairs with TABLE_PLAN_NEXTPROCESS, in the same way as the
         * previous-process pair above.
         */
        public final static String TABLE_PLAN_NEXTPROCESS_NUMEBR = "nextprocess_number";

    }

    /**
     * The column names are short forms such as mtrlno and finshedin and must be used exactly as
     * written.
     */
    public static class ProdReduceDwFields {
        /**
         * 01	不良品序列号
         */
        public final static String SERIALNO = "serialno";
        /**
         * 02	不良品批次号
         */
        public final static String LOTNUMBER = "lotnumber";
        /**
         * 03	工单id
         */
        public final static String BILLNO = "billno";
        /**
         * 04	生产订单
         */
        public final static String SOORDER = "soorder";
        /**
         * 05	完工入库单ID
         */
        public final static String FINSHEDIN = "finshedin";
        /**
         * 06	不良品物料编码
         */
        public final static String MTRLNO = "mtrlno";
    }

    /**
     * [AI智能体冗余]生产记录表
     */
    public static class ProductionRecordDwFields {

        /**
         * 01	生产订单
         */
        public final static String MFTORDER = "mftorder";
        /**
         * 02	序列号
         */
        public final static String SERIALNUMBER = "serialnumber";
        /**
         * 03	批次
         */
        public final static String LOTNUMBER = "lotnumber";
        /**
         * 04	产品型号(物料编码)
         */
        public final static String MATERIAL = "material";


    }


    /**
     * 数据库查询风险库存台账表参数key
     */
    public static class RiskProductParamKey {
        /**
         * 风险在途库存
         */
        public static final String INTRANSITQTY = "inTransitQty";
        /**
         * 风险在库库存
         */
        public static final String INSTOCKQTY = "inStockQty";
        /**
         * 风险在线库存
         */
        public static final String INPROCESSQTY = "inProcessQty";
        /**
         * 客户库存
         */
        public static final String CUSTOMERINVENTORYQTY = "customerInventoryQty";
        /**
         * 基本单位
         */
        public static final String UNIT = "unit";
    }


    /**
     * 数据库查询技能配置返回数据key
     */
    public static class SetDataResultPramKey {

        /**
         * 返回结果 success标识
         */
        public final static String RESULT_SUCCESS_S = "success_s";

        /**
         * 返回结果 数据
         */
        public final static String RESULT_DATA = "data";
        /**
         * 返回结果 字段
         */
        public final static String RESULT_FIELDS = "fields";
        /**
         * 返回结果 字段名
         */
        public final static String FIELDS_NAME = "name";


        /**
         * 返回结果 字段别名
         */
        public final static String FIELDS_ALIAS = "alias";

        /**
         * 返回结果 字段类型
         */
        public final static String FIELDS_TYPE = "type";


        /**
         * Possible values of a result field's FIELDS_TYPE entry. A field reporting DATE or
         * DATETIME can be recognised by comparing its type with these two strings.
         */
        public final static String FIELDS_TYPE_DATE = "DATE";
        public final static String FIELDS_TYPE_DATETIME = "DATETIME";
    }

}
