/*
 * Holds the string keys of the production warehouse-in bill form: its form identifier and, in the
 * nested BillHead class, the keys of its list head fields. No logic runs here. Callers read these
 * constants when they query or fill that form, so each value must equal the key defined on the
 * form. Renaming a value here without changing the form breaks those lookups.
 */
package kd.qmc.pqt.core.constant;

/**
 * 生产入库单
 */
public class MftInBillConst {
	/**
	 * The private constructor stops anyone from creating this holder, so only its static constants
	 * and the nested class are used. BillHead itself has no such guard.
	 */
	private MftInBillConst(){}
	/**
	 * 生产入库单表单标识
	 */
	public static final String FORM_ID = "pqt_8d_mftinbill";

	/**
	 * 生产入库单表单标识对应的uuid
	 */
	public static final String FORM_UUID = "5SIEN+RFMNOP";

	/**
	 * 生产入库单列表主单
	 */
	public static class BillHead {

		/** 制单人编码 */
		public static final String CREATOR_NUMBER = "creatornumber";

		/** 制单人名称 */
		public static final String CREATOR_NAME = "creatorname";

		/** 生产组织 */
		public static final String ORG_ID = "orgid";

		/** 单据分录id */
		public static final String ENTRYENTITY_ID = "entryentityid";

		/** 物料编码 */
		public static final String MATERIAL_NUMBER = "materialnumber";

		/** 物料名称 */
		public static final String MATERIAL_NAME = "materialname";

		/** 规格型号 */
		public static final String MODELNUM = "modelnum";

		/** 单位编码 */
		public static final String UNIT_NUMBER = "unitnumber";

		/** 单位名称 */
		public static final String UNIT_NAME = "unitname";

		/** 数量 */
		public static final String QTY = "qty";

		/** 基本单位编码 */
		public static final String BASEUNIT_NUMBER = "baseunitnumber";

		/** 基本单位名称 */
		public static final String BASEUNIT_NAME = "baseunitname";

		/** 基本计量单位数量 */
		public static final String BASEQTY = "baseqty";

		/** 仓库编码 */
		public static final String WAREHOUSE_NUMBER = "warehousenumber";

		/** 仓库名称 */
		public static final String WAREHOUSE_NAME = "warehousename";

		/** 仓库ID */
		public static final String WAREHOUSE_ID = "warehouseid";

		/** 库存状态编码 */
		public static final String INVSTATUS_NUMBER = "invstatusnumber";

		/** 库存状态名称 */
		public static final String INVSTATUS_NAME = "invstatusname";

		/** 批次号 */
		public static final String LOTNUMBER = "lotnumber";

		/** 来源单据类型 */
		public static final String SRCBILLENTITY = "srcbillentity";

		/** 来源单据主id */
		public static final String SRCBILLID = "srcbillid";

		/** 来源单据分录id */
		public static final String SRCBILLENTRYID = "srcbillentryid";

		/** 轨道 */
		public static final String TRACKNUMBER_NUMBER = "tracknumbernumber";

		/**单据编号*/
		public static final String BILL_NO = "billno";

		/**单据状态*/
		public static final String BILLSTATUS = "billstatus";
	}
}
