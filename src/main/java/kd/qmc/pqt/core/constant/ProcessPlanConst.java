/*
 * Keys for the production progress (process plan) form: its form identifier and the head field
 * keys. These cover the work and row ids, the references back to the source bill, and the process
 * number, name and sequence.
 */
package kd.qmc.pqt.core.constant;

/**
 * 生产进度单（工序计划单）
 */
public class ProcessPlanConst {

	/**
	 * Private, so the holder is never instantiated.
	 */
	private ProcessPlanConst(){}
	/**
	 * 生产进度单表单标识
	 */
	public static final String FORM_ID = "pqt_8d_processplan";


	/**
	 * 生产进度单表单标识对应的uuid
	 */
	public static final String FORM_UUID = "5SIJOLFOV01X";

	/**
	 * SOURCEBILLID, SOURCEBILLROWID and SBILLENTITY together point back to the bill a row came
	 * from. PROCESSSEQUENCE gives the position of the process within the plan.
	 */
	public static class BillHead {

		//标识内码
		public static final String WORKID = "workid";

		//行内码
		public static final String WORKROWID = "workrowid";

		//物料编码
		public static final String MATERIAL_MASTERID_NUMBER = "materialmasteridnumber";

		//物料名称
		public static final String MATERIAL_MASTERID_NAME = "materialmasteridname";

		//轨道编码
		public static final String TRACKNUMBER_NUMBER = "tracknumbernumber";

		//批次号
		public static final String BATCHNO = "batchno";

		//生产数量
		public static final String WORKN = "workn";

		//来源单据id
		public static final String SOURCEBILLID = "sourcebillid";

		//来源单据行id
		public static final String SOURCEBILLROWID = "sourcebillrowid";

		//来源单据实体
		public static final String SBILLENTITY = "sbillentity";

		//分录实体
		public static final String ENTRYENTITY_ID = "entryentityid";

		//工序编号
		public static final String PROCESSNUMBER = "processnumber";

		//工序名称
		public static final String PROCESSNAME = "processname";

		//工序顺序
		public static final String PROCESSSEQUENCE = "processsequence";

	}

}
