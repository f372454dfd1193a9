/*
 * Defines the serial number relation form identifier and its head field keys. These tie an SN,
 * IMEI and MEID to a source bill type, bill id and entry id, together with a handling status and a
 * quality mark made of the material number and the lot number.
 */
package kd.qmc.pqt.core.constant;

/**
 * 序列号关系
 */
public class SnRelationConst {
	private SnRelationConst(){}

	/**
	 * 序列号关系表单标识
	 */
	public static final String FORM_ID = "pqt_8d_snrelation";

	/**
	 * 序列号关系列表主单
	 */
	public static class BillHead {

		/**
		 * 来源单据类型
		 */
		public static final String BILLTYPE = "billtype";
		/**
		 * 来源单据主ID
		 */
		public static final String BILLID = "billid";
		/**
		 * 来源单据的分录ID
		 */
		public static final String ENTRYID = "entryid";
		/**
		 *单据分录ID
		 */
		public static final String ENTRYENTITYID = "entryentityid";
		/**
		 *SN码
		 */
		public static final String SNNUMBER = "snnumber";
		/**
		 *IMEI
		 */
		public static final String IMEI = "imei";
		/**
		 *MEID
		 */
		public static final String MEID = "meid";
		/**
		 * 提货单处理状态
		 */
		public static final String HANDLESTATUS = "handlestatus";
		/**
		 * 质量标记(物料号_批次号)
		 */
		public static final String QUALITYSTATUS = "qualitystatus";
	}
}
