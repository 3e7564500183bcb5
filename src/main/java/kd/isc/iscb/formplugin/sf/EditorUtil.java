/*
 * Resolves the resources a service flow step may call and builds editor pieces around them. Every
 * lookup starts in getResources, which reads the model's "caller" value, loads the service flow
 * with that number and returns its resource rows. getResource scans those rows for an alias, and
 * the alias getters read the type or id off the match or load the record it points to. No result
 * is cached, so each call queries the flow again; getDescByAlias loads it twice and then loads the
 * record. selectVariableProperty and setReturnDataAfterChosedVar work as a pair: the first sends
 * caller, field, row and value to the variable picker, and the second writes the picker's chosen
 * value back into that field and row.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Helpers of the service flow step editors. A step may call the resources imported by its flow,
 * the one numbered "caller"; each resource row names the resource by alias, entity and id.
 */
public class EditorUtil implements Const {

    /**
     * With no caller in the model, or no flow of that number, the result is an empty list rather
     * than null, so callers can loop over it without a check. Only id, number and the resource
     * entries are selected.
     */
    private static List<DynamicObject> getResources(AbstractFormPlugin plugin) {
        String caller = D.s(plugin.getModel().getValue("caller"));
        if (caller == null) {
            return Collections.emptyList();
        }
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(SERVICE_FLOW, "id,number," + RESOURCES,
                new QFilter[]{new QFilter("number", "=", caller)});
        return flow == null ? Collections.<DynamicObject>emptyList() : flow.getDynamicObjectCollection(RESOURCES);
    }

    /**
     * The first row whose alias is equal wins, so duplicate aliases resolve to the earliest row. A
     * null alias never matches and gives null.
     */
    private static DynamicObject getResource(AbstractFormPlugin plugin, String alias) {
        for (DynamicObject res : getResources(plugin)) {
            if (alias != null && alias.equals(D.s(res.get(ALIAS)))) {
                return res;
            }
        }
        return null;
    }

    public static String getTypeByAlias(AbstractFormPlugin plugin, String alias) {
        DynamicObject res = getResource(plugin, alias);
        return res == null ? null : D.s(res.get(RES_TYPE));
    }

    /**
     * 0 is returned when the alias is unknown, so callers cannot tell that case from a stored id
     * of 0.
     */
    public static long getIdByAlias(AbstractFormPlugin plugin, String alias) {
        DynamicObject res = getResource(plugin, alias);
        return res == null ? 0 : D.l(res.get(RES_ID));
    }

    /**
     * The resource record of the alias, or null when the flow imported no such resource of that type.
     */
    public static DynamicObject getObjByAlias(AbstractFormPlugin plugin, String type, String alias) {
        DynamicObject res = getResource(plugin, alias);
        // The requested type must equal the row's stored type. For example, alias "a1" stored as
        // type X but asked for as type Y gives null instead of loading the id under the wrong
        // entity.
        if (res == null || type == null || !type.equals(D.s(res.get(RES_TYPE)))) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(D.l(res.get(RES_ID)), type);
    }

    public static String getDescByAlias(AbstractFormPlugin plugin, String alias) {
        // The type is taken from the resource row itself, so the type check in getObjByAlias
        // passes whenever the alias exists. The result is null only when the alias is unknown or
        // its record is gone.
        String type = getTypeByAlias(plugin, alias);
        DynamicObject obj = getObjByAlias(plugin, type, alias);
        return obj == null ? null : obj.getString("name");
    }

    /**
     * One item per imported resource of the type: the alias as value, "alias name" as caption.
     */
    public static List<ComboItem> getComboItems(AbstractFormPlugin plugin, String type) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject res : getResources(plugin)) {
            if (type != null && type.equals(D.s(res.get(RES_TYPE)))) {
                String alias = D.s(res.get(ALIAS));
                // Each matching record is loaded on its own. A deleted record leaves just the
                // alias as the caption; alias "s1" with name "Order" gives "s1 Order".
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(D.l(res.get(RES_ID)), type);
                String caption = obj == null ? alias : alias + " " + obj.getString("name");
                items.add(new ComboItem(new LocaleString(caption), alias));
            }
        }
        return items;
    }

    /**
     * Read-only combo: the one current value, captioned with the custom param descKey.
     */
    public static void setInstCombo(AbstractFormPlugin plugin, String field, String descKey) {
        String value = D.s(plugin.getModel().getValue(field));
        // The list holds at most one item. An empty field value clears the combo to no items.
        List<ComboItem> items = new ArrayList<>(1);
        if (value != null) {
            String caption = D.s(plugin.getView().getFormShowParameter().getCustomParam(descKey));
            items.add(new ComboItem(new LocaleString(caption == null ? value : caption), value));
        }
        ComboEdit combo = plugin.getView().getControl(field);
        combo.setComboItems(items);
    }

    public static void showView(AbstractFormPlugin plugin, String entityName, long id, CloseCallBack closeCallBack) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entityName);
        param.setPkId(id);
        param.setCloseCallBack(closeCallBack);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The opening form's "editable" custom param decides whether the bill opens in EDIT
        // status; otherwise it opens in VIEW status.
        param.setStatus(D.x(plugin.getView().getFormShowParameter().getCustomParam("editable"))
                ? OperationStatus.EDIT : OperationStatus.VIEW);
        plugin.getView().showForm(param);
    }

    /**
     * Opens the flow variable picker for the focused row of the grid holding the field key. The
     * picker gets caller, field, row and the current value, and returns them with the chosen
     * variable as "value".
     */
    public static void selectVariableProperty(AbstractFormPlugin plugin, String key) {
        // Keys starting with "param_input" belong to the input grid, and any other key is taken as
        // a field of the output grid.
        String entry = key.startsWith("param_input") ? "entryentity_input" : "entryentity_output";
        int row = plugin.getModel().getEntryCurrentRowIndex(entry);
        // A negative index means no row has focus. The error is raised before the picker opens.
        if (row < 0) {
            throw new IscBizException(ResManager.loadKDString("请先选择一行参数。", "EditorUtil_0", "isc-iscb-platform-formplugin"));
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("caller", plugin.getModel().getValue("caller"));
        params.put("field", key);
        params.put("row", row);
        params.put("value", plugin.getModel().getEntryRowEntity(entry, row).get(key));
        // The "get_property" callback comes back to the calling plug-in, which passes the event on
        // to setReturnDataAfterChosedVar.
        FormOpener.showForm(plugin, "isc_sf_variable_selector",
                ResManager.loadKDString("选择变量", "EditorUtil_1", "isc-iscb-platform-formplugin"), params, "get_property");
    }

    @SuppressWarnings("unchecked")
    public static void setReturnDataAfterChosedVar(IDataModel model, ClosedCallBackEvent evt) {
        Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
        // If the picker closes with no data, or with no "field", nothing changes. The row comes
        // from the returned data, so the value lands in the row that had focus when the picker
        // opened, even if focus moved since.
        if (data != null && D.s(data.get("field")) != null) {
            model.setValue(D.s(data.get("field")), data.get("value"), D.i(data.get("row")));
        }
    }
}
