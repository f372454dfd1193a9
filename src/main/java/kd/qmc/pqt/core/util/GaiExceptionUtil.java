/*
 * Turns GaiErrorCode values into ErrorCode objects or throws them as KDBizException. The message
 * is either used as given, used as a format string with arguments, or followed by extra text.
 */
package kd.qmc.pqt.core.util;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.qmc.pqt.core.enums.GaiErrorCode;

public class GaiExceptionUtil {

    public static ErrorCode buildErr(GaiErrorCode errorCode) {
        return new ErrorCode(errorCode.getCode(),errorCode.getMsg());
    }

    public static ErrorCode buildExtMsgErr(GaiErrorCode errorCode, String extMsg) {
        // The error message acts as a format string here, so extMsg fills its first placeholder
        // instead of being appended.
        return new ErrorCode(errorCode.getCode(), String.format(errorCode.getMsg(), extMsg));
    }

    public static void throwGaiException(GaiErrorCode errorCode) {
        throw new KDBizException(new ErrorCode(errorCode.getCode(),errorCode.getMsg()));
    }

    public static void throwGaiException(GaiErrorCode errorCode,String extMsg) {
        // Unlike buildExtMsgErr, extMsg is added after a space and the message is not used as a
        // format string.
        throw new KDBizException(new ErrorCode(errorCode.getCode(),String.format("%s %s",errorCode.getMsg(),extMsg)));
    }

    public static ErrorCode buildCvpErr(int code,String msg) {
        // The numeric code gets a fixed prefix, so 500 becomes "ai.cvp.500".
        return new ErrorCode(String.format("ai.cvp.%s",code),msg);
    }

    public static void throwFormatGaiException(GaiErrorCode errorCode, Object... args) {
        throw new KDBizException(new ErrorCode(errorCode.getCode(),String.format(errorCode.getMsg(),args)));
    }

    public static void throwFormatGaiException(Throwable ex,GaiErrorCode errorCode, Object... args) {
        // Keeps ex as the cause of the thrown exception, so the original stack trace is preserved.
        throw new KDBizException(ex,new ErrorCode(errorCode.getCode(),String.format(errorCode.getMsg(),args)));
    }

    /**
     * Throws only when the condition is false, using the error code's message as it is, without
     * formatting.
     */
    public static void checkCondition(boolean condition,GaiErrorCode falseThrow){
        if(!condition){
            throw new KDBizException(new ErrorCode(falseThrow.getCode(), falseThrow.getMsg()));
        }
    }

}
