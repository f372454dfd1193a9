/*
 * Converts loose values to Long, Integer, String or Boolean through ObjectConverter, with null
 * mapped to a default value (0, 0, an empty string or false unless the caller passes one).
 */
package kd.qmc.pqt.core.util;

import kd.bos.dataentity.entity.ObjectConverter;

/**
 * @desc : 类型转换工具类
 */
public class  ConvertUtils {

    public static Long toLong(Object value) {
        return toLong(value, 0L);
    }

    public static Long toLong(Object value, Long defaultValue) {
        return (Long)convert(value, Long.class, false, defaultValue);
    }

    public static Integer toInteger(Object value) {
        return toInteger(value, 0);
    }

    public static Integer toInteger(Object value, Integer defaultValue) {
        return (Integer)convert(value, Integer.class, false, defaultValue);
    }

    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, String defaultValue) {
        return (String)convert(value, String.class, false, defaultValue);
    }

    public static Boolean toBoolean(Object value) {
        return toBoolean(value, false);
    }

    public static Boolean toBoolean(Object value, Boolean defaultValue) {
        return (Boolean)convert(value, Boolean.class, false, defaultValue);
    }

    private static <T> T convert(Object value, Class<T> cls, boolean enableNull, T defaultValue) {
        // The default is used only when the value is null; a non-null value is always passed to
        // ObjectConverter with enableNull set to false.
        return value == null ? defaultValue : (T) ObjectConverter.convert(value, cls, enableNull);
    }

}
