/*
 * Converts the enabled/disabled flag between its enum form and the int or string stored on a
 * record, with YES as 1 and NO as 0.
 */
package kd.qmc.pqt.core.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 启用/禁用
 */
public enum EnableEnum {
    /**
     * 否
     */
    NO(0),
    /**
     * 是
     */
    YES(1);

    private final int key;

    EnableEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }

    public static boolean enable(EnableEnum enableEnum) {
        return EnableEnum.YES.getKey() == enableEnum.getKey();
    }

    /**
     * Any key other than 1 gives NO, so 0, -1 and 2 all read as disabled.
     */
    public static EnableEnum fromKey(int key){
        return (EnableEnum.YES.getKey() == key ) ? EnableEnum.YES : EnableEnum.NO;
    }
    /**
     * Compares the text with YES's string "1", ignoring case. Any other text, such as "0" or " 1",
     * gives NO.
     */
    public static EnableEnum fromKeyStr(String keyStr){
        return StringUtils.equalsIgnoreCase(keyStr, EnableEnum.YES.getKeyStr())? EnableEnum.YES:EnableEnum.NO;
    }
}
