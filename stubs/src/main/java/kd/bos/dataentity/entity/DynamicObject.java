// Stand-in for the host platform: a data record, values kept in a map by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/**
 * In this stub a record holds its values in a live, insertion-ordered map that getValues hands out
 * directly, with no check against the type's properties; get tries the exact key before the "_id"
 * and dotted forms, the typed getters convert through Store, and reading an entry collection
 * stores a new empty one.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The value by name; "a.b" follows the nested object held in a, "a_id" gives the id of reference a. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = Store.plain(get(name));
        return v == null ? null : v.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public long getLong(String name) {
        BigDecimal d = Store.toNumber(get(name));
        return d == null ? 0L : d.longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Store.bool(v);
    }

    /** The nested object; a plain id of a base-data property is loaded from the store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            return BusinessDataServiceHelper.loadSingleFromCache(v, ((BasedataProp) p).getBaseEntityId());
        }
        return null;
    }

    /** The entry rows; an empty collection is made on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name));
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return Store.toJson(this).toJSONString();
    }
}
