/*
 * Static conversions from loosely typed values to strings, numbers, booleans and timestamps. Every
 * text path goes through s, so null and whitespace-only text count as absent: l and i give 0, x
 * gives false and t gives null.
 */
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据类型转换工具
 */
public final class D {

    /**
     * Indexes line up with DATE_PATTERNS; getDateFormat returns the format at the index of the
     * first matching pattern.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private static final String[] DATE_PATTERNS = {"\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1,3}",
            "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}", "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}",
            "\\d{4}-\\d{1,2}-\\d{1,2}", "\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}", "\\d{4}/\\d{1,2}/\\d{1,2}"};

    private D() {
    }

    /**
     * 转为去除首尾空白的字符串，空白文本返回null
     */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String s = s(value);
        if (s == null) {
            return 0;
        }
        // Parsing through BigDecimal accepts decimals and exponents: "12.9" gives 12 by truncation
        // and "1e3" gives 1000. Non-numeric text throws NumberFormatException.
        return new BigDecimal(s).longValue();
    }

    public static int i(Object value) {
        // The narrowing cast keeps the low 32 bits, so values beyond the int range wrap around.
        return (int) l(value);
    }

    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = s(value);
        // For text, only "true" in any case or "1" count as true; numbers go through intValue
        // first, so 0.5 gives false.
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Timestamp t(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        String s = s(value);
        if (s == null) {
            return null;
        }
        String format = getDateFormat(s);
        if (format == null) {
            throw new IllegalArgumentException("unknown date format: " + s);
        }
        try {
            // A new SimpleDateFormat is made per call because that class is not thread-safe. It is
            // lenient by default, so an out-of-range field such as month 13 rolls over instead of
            // failing.
            return new Timestamp(new SimpleDateFormat(format).parse(s).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 返回日期字符串所符合的格式，不符合任何格式时返回null
     */
    public static String getDateFormat(String value) {
        String s = s(value);
        if (s != null) {
            for (int i = 0; i < DATE_PATTERNS.length; i++) {
                if (s.matches(DATE_PATTERNS[i])) {
                    return DATE_FORMATS[i];
                }
            }
        }
        return null;
    }
}
