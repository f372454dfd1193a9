/*
 * Collects the sales order form identifier and, in BillHead, its head field keys. These cover
 * customer, material, lot, the shipped, receivable and received quantities, the outbound date and
 * the references back to the source bill. The keys are plain strings matched against the form
 * fields, so each one must stay exactly as the form defines it.
 */
package kd.qmc.pqt.core.constant;

/**
 * 销售订单
 */
public class SalOrderConst {

	/**
	 * Private, so the class serves only as a namespace for its constants.
	 */
	private SalOrderConst(){}
	/**
	 * 销售订单表单标识
	 */
	public static final String FORM_ID = "pqt_8d_salorder";

	/**
	 * 销售订单表单标识对应的uuid
	 */
	public static final String FORM_UUID = "5SIMMY5AB2/3";

	/**
	 * 销售订单列表主单
	 */
	public static class BillHead {

		/** 销售订单 */
		public static final String SALORDER = "salorder";

		/** 客户 */
		public static final String CUSTOMER = "customer";

		/** 单据分录 */
		public static final String ENTRYENTITY_ID = "entryentityid";

		/** 物料 */
		public static final String MATERIAL = "material";

		/** 物料名称 */
		public static final String MATERIALNAME = "materialname";

		/** 规格型号 */
		public static final String MODELNUM = "modelnum";

		/** 批次号 */
		public static final String LOTNUMBER = "lotnumber";

		/** 数量 */
		public static final String BASE_QTY = "baseqty";

		/** 基本单位 */
		public static final String BASEUNITNAME = "baseunitname";

		/** 来源单据类型 */
		public static final String SRCBILLENTITY = "srcbillentity";

		/** 来源单据主id */
		public static final String SRCBILLID = "srcbillid";

		/** 来源单据id */
		public static final String SRCBILLENTRYID = "srcbillentryid";

		/** 轨道号 */
		public static final String TRACKNO = "trackno";

		/** 已发货数量 */
		public static final String SHIPPEDQTY = "shippedqty";

		/** 应收数量 */
		public static final String ACCOUNTRECEEQTY = "accountreceeqty";

		/** 实际收款数量 */
		public static final String ACYUALRECEQTY = "acyualreceqty";

		/** 出库时间 */
		public static final String OUTDATE = "outdate";

		/**单据编号*/
		public static final String BILL_NO = "billno";

		/**单据状态*/
		public static final String BILLSTATUS = "billstatus";

	}
}
