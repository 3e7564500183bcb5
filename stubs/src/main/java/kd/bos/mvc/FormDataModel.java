// Stand-in for the host platform: the data model of a form over its data entity; changes fire propertyChanged.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final DynamicObject entity;
    private final Map<String, Integer> focus = new HashMap<>();
    /** While the form is being bound, values are set without firing propertyChanged. */
    private boolean binding;

    public FormDataModel(FormView view, DynamicObject entity) {
        this.view = view;
        this.entity = entity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return entity;
    }

    /**
     * The includeEntry flag is ignored here, so the same entity comes back either way; in the host
     * platform the flag decides whether the entry rows are loaded with the entity.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return entity;
    }

    /** The entry holding field: the form's "entries" {entry: [fields]}, else the entry last focused. */
    private String entryOf(String field) {
        JSONObject entries = view.getForm().getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                if (entries.getJSONArray(entry).contains(field)) {
                    return entry;
                }
            }
        }
        return focus.isEmpty() ? null : focus.keySet().iterator().next();
    }

    private DynamicObject row(String field, int row) {
        String entry = entryOf(field);
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds field " + field + " (form \"entries\")");
        }
        return getEntryRowEntity(entry, row);
    }

    private BasedataProp ref(String field) {
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperty(field);
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return entity.getDataEntityType().getProperty(name);
    }

    @Override
    public Object getValue(String key) {
        return entity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        set(entity, key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        set(row < 0 ? entity : row(key, row), key, value, row);
    }

    /** Sets the value; a base data field given a pk holds the record loaded from the store ("x_id" sets "x"). */
    private void set(DynamicObject obj, String key, Object value, int row) {
        if (key.endsWith("_id") && ref(key.substring(0, key.length() - 3)) != null) {
            key = key.substring(0, key.length() - 3);
        }
        JSONObject kinds = view.getForm().getJSONObject("fields");
        if (value instanceof String && kinds != null && "date".equals(kinds.getString(key))) {
            value = Store.toDate(value);
        }
        BasedataProp ref = ref(key);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ref.getBaseEntityId());
        }
        Object old = obj.get(key);
        if (Store.same(old, value)) {
            return;
        }
        obj.set(key, value);
        view.record("values", row < 0 ? key : key + "#" + row, Store.plain(value));
        IDataEntityProperty p = ref != null ? ref : new TextProp(key);
        if (binding) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row < 0 ? 0 : row, obj, old, value)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        List<DynamicObject> rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Inserts data as row number row (appended when row is past the end); a row without id gets one. */
    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject data) {
        if (data.getPkValue() == null) {
            data.set("id", IDService.get().genLongId());
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, data);
        return at;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focus.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = focus.get(entryKey);
        return row == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focus.remove(entryKey);
        focus.put(entryKey, row);
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    /**
     * The body is empty in this stub, so the changed flag is never kept; the host platform keeps
     * it on the model.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    /**
     * The body is empty here, so nothing is written to a page cache, unlike the host platform,
     * which stores the model's state in the page cache.
     */
    @Override
    public void updateCache() {
    }
}
