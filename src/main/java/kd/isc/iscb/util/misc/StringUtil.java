/*
 * Null-tolerant string helpers: a blank test, equality, cutting to a length, joining, and
 * flattening an exception's cause chain into one message.
 */
package kd.isc.iscb.util.misc;

import java.util.Collection;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty.
        return s == null || s.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 截断超过最大长度的字符串
     */
    public static String trim(String s, int maxLength) {
        // Null and short strings come back as they are; maxLength must be zero or more once s is
        // longer.
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }

    public static String join(Collection<?> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // Tests the builder length, not a first-item flag, so ["", "a"] joined with "," gives
            // "a"; null values print as "null".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * 异常及其所有原因的消息，逐层连接
     */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // A throwable that names itself as its cause ends the walk.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // Throwables without a message are shown by their class name.
            String msg = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
            // Skips a message already contained in the text, so a wrapper copying its cause's
            // message shows once: "a" caused by "b" gives "a <- b", and "x" wrapping "x" gives
            // "x".
            if (sb.indexOf(msg) < 0) {
                if (sb.length() > 0) {
                    sb.append(" <- ");
                }
                sb.append(msg);
            }
        }
        return sb.toString();
    }
}
