// Stand-in for the host platform: a query filter, evaluated here against the stand-in's records.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Chained filters, each {"and"|"or", QFilter}, applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject record) {
        boolean r = testSelf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            r = "and".equals(nest[0]) ? r && next : r || next;
        }
        return r;
    }

    private boolean testSelf(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        Store.values(record, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (accept(Store.plain(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean accept(Object v) {
        switch (cp) {
            case "=":
                return Store.same(v, value);
            case "!=":
                return !Store.same(v, value);
            case ">":
                return v != null && Store.compare(v, value) > 0;
            case ">=":
                return v != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && Store.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "like":
                return v != null && like(v.toString());
            case "match":
                return v != null && value != null && v.toString().toLowerCase().contains(value.toString().toLowerCase());
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object o : items(value)) {
            if (Store.same(v, o)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private boolean like(String text) {
        // Only % acts as a wildcard in this stub, and _ is matched as a literal character, unlike
        // SQL LIKE, where _ stands for any single character.
        String[] parts = String.valueOf(value).split("%", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    /** Readable form for the runner's lines, e.g. "enable = 1 and status = C". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " "
            + (value instanceof Object[] ? items(value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
