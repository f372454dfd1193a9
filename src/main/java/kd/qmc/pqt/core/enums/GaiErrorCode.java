/*
 * Pairs each assistant error code string with a localized message. The ERR_ASSISTANT message holds
 * a %s placeholder, so its getMsg result is a pattern with one slot still to fill.
 */
package kd.qmc.pqt.core.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum GaiErrorCode {

    OK("0", new MultiLangEnumBridge("成功", "GaiErrorCode_1", "qmc-pqt-8dcore")),

    ERR_ASSISTANT("ai.gai.40001", new MultiLangEnumBridge("【助手】调用异常,%s", "GaiErrorCode_45", "qmc-pqt-8dcore")),

    ;
    private String code;

    private MultiLangEnumBridge msg;

    GaiErrorCode(String code, MultiLangEnumBridge msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return this.msg.loadKDString();
    }
}
