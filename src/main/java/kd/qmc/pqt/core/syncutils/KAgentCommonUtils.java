/*
 * Static helpers for values read from data cloud JSON and ERP rows, whose ids and numbers arrive
 * as Long, Integer, BigDecimal or String depending on the source. isEqualsObjectByString compares
 * two such values by their text form, and parseLong turns one into a primitive long, giving 0 for
 * anything that is not a number, so callers never unbox a null. Neither method throws.
 */
package kd.qmc.pqt.core.syncutils;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * K-Agent 通用工具类
 */
public final class KAgentCommonUtils {

    // 私有构造函数，防止实例化
    private KAgentCommonUtils() {
    }

    /**
     * 按字符串形式比较两个对象是否相等
     * <p>
     * Two nulls are equal and a null never equals a non-null value. Otherwise the values are
     * compared by String.valueOf, so Long 12 equals Integer 12 and the string "12", while "12.0"
     * does not equal 12.
     * </p>
     *
     * @param source 对象1
     * @param target 对象2
     * @return 是否相等
     */
    public static boolean isEqualsObjectByString(Object source, Object target) {
        if (source == null || target == null) {
            return source == target;
        }
        return Objects.equals(String.valueOf(source), String.valueOf(target));
    }

    /**
     * 将对象转换为 long
     * <p>
     * Numbers give their long value (decimals are truncated). Other values are read from their
     * trimmed text: "123" gives 123 and "1.7E12" or "5.0" are read as decimals and truncated. Null,
     * blank, "null" and any text that is not a number give 0.
     * </p>
     *
     * @param value 待转换的值
     * @return long 值，无法转换时为 0
     */
    public static long parseLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // 非整数文本，尝试按小数解析
        }
        try {
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
