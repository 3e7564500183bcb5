// Stand-in for the host platform: queries over the stand-in's store giving flat rows of the selected fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** Rows keyed by the select list ("name,group.number"); a reference gives its id. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        List<DynamicObject> found = Store.find(entityName, filters);
        sort(found, orderBys);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        String[] fields = selectFields.split(",");
        for (DynamicObject rec : found) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = rows.addNew();
            for (String field : fields) {
                row.set(field.trim(), Store.plain(first(rec, field.trim())));
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBys, top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /** Sorts by "a, b desc" (nulls first). */
    private static void sort(List<DynamicObject> list, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        String[] keys = orderBys.trim().split("\\s*,\\s*");
        list.sort((x, y) -> {
            for (String key : keys) {
                String[] p = key.trim().split("\\s+");
                int c = Store.compare(first(x, p[0]), first(y, p[0]));
                if (c != 0) {
                    return p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = new ArrayList<>();
        Store.values(obj, path, values);
        return values.isEmpty() ? null : values.get(0);
    }
}
