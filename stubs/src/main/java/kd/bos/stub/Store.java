// Stand-in for the host platform: its database, records per entity name, kept in memory.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd"};

    private Store() {
    }

    /** Adds {entity: [records]}; a nested object is a reference, a list of objects entry rows. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object rec : (List<Object>) e.getValue()) {
                put(fromJson(EntityMetadataCache.getDataEntityType(e.getKey()), (Map<String, Object>) rec));
            }
        }
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    public static synchronized List<DynamicObject> list(String entity) {
        return find(entity, null);
    }

    /** Copies of the records of entity that pass all filters. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : rows(entity)) {
            if (QFilter.testAll(filters, rec)) {
                found.add(copy(rec));
            }
        }
        return found;
    }

    /** A copy of the record of entity with primary key pk, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        for (DynamicObject rec : rows(entity)) {
            if (same(rec.getPkValue(), pk)) {
                return copy(rec);
            }
        }
        return null;
    }

    /** Stores a copy of obj under its type's name, replacing the record with its pk; missing ids are assigned. */
    public static synchronized Object put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (entity == null || entity.isEmpty()) {
            throw new IllegalArgumentException("record without entity name: " + obj);
        }
        assignIds(obj);
        List<DynamicObject> list = rows(entity);
        DynamicObject stored = copy(obj);
        for (int i = 0; i < list.size(); i++) {
            if (same(list.get(i).getPkValue(), obj.getPkValue())) {
                list.set(i, stored);
                return obj.getPkValue();
            }
        }
        list.add(stored);
        return obj.getPkValue();
    }

    public static synchronized void remove(String entity, Object pk) {
        for (Iterator<DynamicObject> it = rows(entity).iterator(); it.hasNext();) {
            if (same(it.next().getPkValue(), pk)) {
                it.remove();
                return;
            }
        }
    }

    private static List<DynamicObject> rows(String entity) {
        return DATA.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            obj.set("id", IDService.get().genLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy (nested objects and entry rows copied too). */
    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else {
                c.set(e.getKey(), v instanceof DynamicObject ? copy((DynamicObject) v) : v);
            }
        }
        return c;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            json.put(e.getKey(), jsonValue(e.getValue()));
        }
        return json;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) v);
        }
        return v;
    }

    /** A record from JSON: a nested object becomes a reference (typed by a basedata field), a list of objects entry rows. */
    @SuppressWarnings("unchecked")
    private static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof Map) {
                IDataEntityProperty p = type.getProperty(key);
                DynamicObjectType t = p instanceof BasedataProp
                    ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId())
                    : new DynamicObjectType(key);
                obj.set(key, fromJson(t, (Map<String, Object>) v));
            } else if (v instanceof List && isRows((List<Object>) v)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (List<Object>) v) {
                    rows.add(fromJson(rows.getDynamicObjectType(), (Map<String, Object>) row));
                }
            } else {
                obj.set(key, ("id".equals(key) || "pid".equals(key)) && v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        return obj;
    }

    private static boolean isRows(List<Object> list) {
        for (Object o : list) {
            if (!(o instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    /** The values at a property path; "a.b" follows references and fans out over entry rows, "a_id" is a's id. */
    public static void values(DynamicObject obj, String path, List<Object> out) {
        Map<String, Object> m = obj.getValues();
        if (m.containsKey(path)) {
            out.add(m.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (obj.get(path) != null) {
                out.add(obj.get(path));
            }
            return;
        }
        Object head = m.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            values((DynamicObject) head, rest, out);
        } else if (head instanceof Collection) {
            for (Object row : (Collection<?>) head) {
                if (row instanceof DynamicObject) {
                    values((DynamicObject) row, rest, out);
                }
            }
        } else if (head != null && "id".equals(rest)) {
            out.add(head);
        }
    }

    /** The plain value compared and queried: a reference gives its id, a text its string. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Equality as a query sees it: numbers by value, booleans as 1/0, null equal to "". */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    /** Order as a query sees it: nulls first, numbers and dates by value, else text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean bool(Object v) {
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toNumber(Object v) {
        v = plain(v);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        try {
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.matches("\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
