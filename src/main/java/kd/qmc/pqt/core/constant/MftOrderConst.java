/*
 * Gathers the form identifier and the head field keys of the production work order form in one
 * place, with the field keys nested in BillHead. Several keys here, such as materialname,
 * modelnum, billno and billstatus, use the same strings as keys on other bill forms. A shared
 * value therefore does not mean a shared field.
 */
package kd.qmc.pqt.core.constant;

/**
 * 生产工单
 */
public class MftOrderConst {
	/**
	 * Private, so the constant holder cannot be created.
	 */
	private MftOrderConst(){}
	/**
	 * 生产工单表单标识
	 */
	public static final String FORM_ID = "pqt_8d_mftorder";

	/**
	 * 生产工单表单标识对应的uuid
	 */
	public static final String FORM_UUID = "5SFAIFYJWUF1";

	/**
	 * 生产工单列表主单
	 */
	public static class BillHead {

		/** 工单执行人 */
		public static final String OPERATORNAME = "operatorname";

		/** 下料时间  */
		public static final String BEGINDATE = "begindate";

		/** 计划完工时间 */
		public static final String ENDDATE = "enddate";

		/** 物料 */
		public static final String MATERIAL = "material";

		/** 物料名称 */
		public static final String MATERIALNAME = "materialname";

		/** 规格型号 */
		public static final String MODELNUM = "modelnum";

		/** 工序 */
		public static final String PROCESS = "process";

		/** 批次号 */
		public static final String BATCHNO = "batchno";

		/** 入库数量 */
		public static final String BASE_INQTY = "baseinqty";

		/** 基本计量单位 */
		public static final String BASE_UNIT = "baseunit";

		/** 工单数量 */
		public static final String BASE_QTY = "baseqty";

		/** 轨道 */
		public static final String TRACKNO = "trackno";

		/** 实际清洗数量 */
		public static final String BASE_QUAQTY = "basequaqty";

		/** 实际清洗报废数量 */
		public static final String BASE_WASTQTY = "basewastqty";

		/** 分录标识 */
		public static final String TREEENTRYENTITYID = "treeentryentityid";

		/**单据编号*/
		public static final String BILL_NO = "billno";

		/**单据状态*/
		public static final String BILLSTATUS = "billstatus";
	}
}
