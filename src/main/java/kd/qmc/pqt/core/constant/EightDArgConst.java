/*
 * Names the 8D drawing-archive form, the number and the long id of an initial record, and the
 * header field keys of that form.
 */
package kd.qmc.pqt.core.constant;

/**
 * 8D图档
 */
public class EightDArgConst {

    /**
     * formid
     */
    public final static String FORMID = "pqt_eightdarg";

    /**
     * 图档对应编码
     */
    public final static String INIT_ARG_NUMBER = "arg01";

    /**
     * The value is beyond the int range, so it needs the L suffix and must be held as a long.
     * Narrowing it to an int would need a cast that drops digits.
     */
    public final static long INIT_ARG_FID = 2356755578242515968L;

    /**
     * 单据头
     */
    public static class BillHead {

        /**
         * 图档编码
         */
        public static final String NUMBER = "number";

        /**
         * 图档名称
         */
        public static final String NAME = "name";

        /**
         * 状态
         */
        public static final String STATUS = "status";

        /**
         * 创建人
         */
        public static final String CREATOR = "creator";

        /**
         * 创建人ID
         */
        public static final String CREATOR_ID = "creator_id";

        /**
         * 修改人
         */
        public static final String MODIFIER = "modifier";

        /**
         * 修改人ID
         */
        public static final String MODIFIER_ID = "modifier_id";

        /**
         * 使用状态
         */
        public static final String ENABLE = "enable";

        /**
         * 创建时间
         */
        public static final String CREATETIME = "createtime";

        /**
         * 修改时间
         */
        public static final String MODIFYTIME = "modifytime";

        /**
         * 接口是否进行风险检测
         */
        public static final String CHECKRISK = "checkrisk";


    }



}
