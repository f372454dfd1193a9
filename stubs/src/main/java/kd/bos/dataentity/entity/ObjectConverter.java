// Stand-in for the host platform's kd.bos.dataentity.entity.ObjectConverter: converts plain values between numbers, texts, booleans and dates.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

public class ObjectConverter {

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private ObjectConverter() {
    }

    /**
     * Converts value to target (String, Long, Integer, Boolean, BigDecimal, Date).
     * A null value gives null when enableNull is set, otherwise 0 / false / BigDecimal.ZERO (null for other types).
     * A value that cannot be converted throws IllegalArgumentException.
     */
    public static Object convert(Object value, Class<?> target, boolean enableNull) {
        value = unwrap(value);
        if (value == null || (value instanceof String s && s.trim().isEmpty() && target != String.class)) {
            return enableNull ? null : defaultOf(target);
        }
        if (target.isInstance(value)) {
            return value;
        }
        if (target == String.class) {
            return text(value);
        }
        if (target == Long.class) {
            return number(value).longValue();
        }
        if (target == Integer.class) {
            return number(value).intValue();
        }
        if (target == BigDecimal.class) {
            return number(value);
        }
        if (target == Boolean.class) {
            return bool(value);
        }
        if (target == Date.class) {
            return date(value);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + target.getName());
    }

    private static Object defaultOf(Class<?> target) {
        if (target == Long.class) {
            return 0L;
        }
        if (target == Integer.class) {
            return 0;
        }
        if (target == Boolean.class) {
            return Boolean.FALSE;
        }
        if (target == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    /** A reference (DynamicObject or map with "id") stands for its id; a locale text for its text. */
    private static Object unwrap(Object value) {
        if (value instanceof DynamicObject obj) {
            return obj.get("id");
        }
        if (value instanceof Map<?, ?> map && map.containsKey("id")) {
            return map.get("id");
        }
        if (value instanceof OrmLocaleValue locale) {
            return locale.getLocaleValue();
        }
        return value;
    }

    private static String text(Object value) {
        if (value instanceof Date d) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        }
        if (value instanceof BigDecimal b) {
            return b.toPlainString();
        }
        return value.toString();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal b) {
            return b;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        if (value instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date d) {
            return BigDecimal.valueOf(d.getTime());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value, e);
        }
    }

    private static Boolean bool(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static Date date(Object value) {
        if (value instanceof Number n) {
            return new Date(n.longValue());
        }
        if (value instanceof LocalDateTime t) {
            return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate d) {
            return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Instant i) {
            return Date.from(i);
        }
        String s = value.toString().trim();
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                if (s.length() == pattern.replace("'", "").length()) {
                    return format.parse(s);
                }
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        try {
            return Date.from(Instant.parse(s));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }
}
