// Stand-in for the host platform: the view of an open form; records what the plug-ins ask of the screen.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.list."};
    private static final List<String> LIST_KINDS = java.util.Arrays.asList("notifications", "messages", "shown", "urls",
        "updated");
    private static int pages;

    protected final JSONObject form;
    protected final FormShowParameter parameter;
    protected final String pageId;
    protected FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private IFormView parentView;
    private JSONObject rec = new JSONObject(true);

    public FormView(JSONObject form, FormShowParameter parameter) {
        this.form = form;
        this.parameter = parameter;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page" + (++pages);
        parameter.setPageId(pageId);
        SessionManager.getCurrent().put(this);
    }

    public JSONObject getForm() {
        return form;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(FormDataModel model) {
        this.model = model;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** The forms shown by the plug-ins so far (their close callbacks are played by the runner). */
    public List<FormShowParameter> getShownForms() {
        return shown;
    }

    /** Notes what was asked of the screen: keyed kinds get {key: value}, list kinds a new item, others the value. */
    public void record(String kind, String key, Object value) {
        if (key != null) {
            JSONObject map = rec.getJSONObject(kind);
            if (map == null) {
                rec.put(kind, map = new JSONObject(true));
            }
            map.put(key, value);
        } else if (LIST_KINDS.contains(kind)) {
            JSONArray list = rec.getJSONArray(kind);
            if (list == null) {
                rec.put(kind, list = new JSONArray());
            }
            list.add(value);
        } else {
            rec.put(kind, value);
        }
    }

    public JSONObject takeRecord() {
        JSONObject r = rec;
        rec = new JSONObject(true);
        return r;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        String entity = form.getString("entity");
        return entity == null ? parameter.getFormId() : entity;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject kinds = form.getJSONObject("controls");
            String kind = kinds == null ? null : kinds.getString(k);
            Control c = kind == null ? new Control() : newControl(kind);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    private static Control newControl(String kind) {
        for (String p : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(p + kind).newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(kind, e);
            }
        }
        throw new IllegalArgumentException("unknown control class " + kind);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getMainView() {
        return SessionManager.getCurrent().getView(SessionManager.MAIN_PAGE);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    private void notify(String kind, String text) {
        JSONObject n = new JSONObject(true);
        n.put("kind", kind);
        n.put("text", text);
        record("notifications", null, n);
    }

    @Override
    public void showTipNotification(String text) {
        notify("tip", text);
    }

    /**
     * The duration is dropped, and the tip is recorded like any other; the host platform keeps the
     * tip on screen for that duration.
     */
    @Override
    public void showTipNotification(String text, Integer duration) {
        notify("tip", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        notify("success", text);
    }

    @Override
    public void showErrorNotification(String text) {
        notify("error", text);
    }

    /**
     * The text is only recorded under "messages"; the host platform shows it to the user in a
     * message box.
     */
    @Override
    public void showMessage(String text) {
        record("messages", null, text);
    }

    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        record("messages", null, detail == null ? text : text + "\n" + detail);
    }

    /**
     * Visibility is only recorded per key, and no control changes; the host platform shows or
     * hides the controls on the page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record("visible", key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record("enabled", key, enable);
        }
    }

    @Override
    public void updateView() {
        record("updated", null, "*");
    }

    @Override
    public void updateView(String key) {
        record("updated", null, key);
    }

    @Override
    public void updateView(String key, int row) {
        record("updated", null, key + "#" + row);
    }

    /**
     * The form is not opened here: its parameters are recorded under "shown" and kept for the
     * runner's "closed" step, whereas the host platform opens the page for the user.
     */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId("page" + (++pages));
        }
        shown.add(p);
        IFormView app = SessionManager.getCurrent().getView(parameter.getAppId() + SessionManager.MAIN_PAGE);
        ShowType type = p.getOpenStyle().getShowType();
        if (app != null && (type == ShowType.MainNewTabPage || type == ShowType.NewTabPage)) {
            // A tab of the main page: a view without plug-ins under the page id, a page in the app view's tab.
            new FormView(new JSONObject(), p);
            TabPage page = new TabPage();
            page.setKey(p.getPageId());
            app.<Tab>getControl("_submaintab_").getItems().add(page);
        }
        JSONObject s = new JSONObject(true);
        s.put("formId", p.getFormId());
        s.put("caption", p.getCaption());
        s.put("params", p.getCustomParams());
        s.put("callback", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
        s.put("showType", String.valueOf(p.getOpenStyle().getShowType()));
        s.put("status", String.valueOf(p.getStatus()));
        if (p instanceof kd.bos.list.ListShowParameter) {
            kd.bos.list.ListShowParameter lp = (kd.bos.list.ListShowParameter) p;
            s.put("billFormId", lp.getBillFormId());
            s.put("filter", lp.getListFilterParameter().getFilter() == null ? null : lp.getListFilterParameter().getFilter().toString());
        } else if (p instanceof kd.bos.bill.BillShowParameter) {
            s.put("pkId", ((kd.bos.bill.BillShowParameter) p).getPkId());
        }
        record("shown", null, s);
    }

    /**
     * The data is only recorded under "returned"; it does not reach the parent's close callback
     * from here.
     */
    @Override
    public void returnDataToParent(Object data) {
        record("returned", null, data);
    }

    /**
     * beforeClosed is raised, but a cancel set on the event does not stop the close in this stub,
     * while the host platform keeps the form open when the event is cancelled.
     */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        record("closed", null, Boolean.TRUE);
    }

    /**
     * The URL is only recorded; the host platform opens it in the browser.
     */
    @Override
    public void openUrl(String url) {
        record("urls", null, url);
    }

    /** What was asked of the other view (e.g. the app view activating a tab) is recorded here. */
    @Override
    public void sendFormAction(IFormView view) {
        JSONObject other = ((FormView) view).takeRecord();
        for (String kind : other.keySet()) {
            Object v = other.get(kind);
            if (v instanceof JSONObject) {
                for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                    record(kind, e.getKey(), e.getValue());
                }
            } else if (v instanceof JSONArray) {
                for (Object item : (JSONArray) v) {
                    record(kind, null, item);
                }
            } else {
                record(kind, null, v);
            }
        }
    }

    /** The pks an operation works on: the form's record. */
    protected List<Object> operationPks() {
        List<Object> pks = new ArrayList<>();
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && !"0".equals(pk.toString())) {
            pks.add(pk);
        }
        return pks;
    }

    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : operationPks()) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** Runs an operation as the host does: beforeDoOperation, the store effect unless cancelled, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        // Only save, enable, disable, delete and the entry operations named in the form's
        // "operations" have a store effect here (see doOperation); any other key only raises the
        // two events, while the host platform runs the operation's own service.
        AbstractOperate op = AbstractOperate.of(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            record("cancelled", null, Boolean.TRUE);
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(true);
        result.getSuccessPkIds().addAll(doOperation(operateKey));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The store effect of the operation (an entry operation: its effect on the entry); gives the pks it succeeded on. */
    protected List<Object> doOperation(String key) {
        DynamicObject entity = model.getDataEntity();
        JSONObject entryOps = form.getJSONObject("operations");
        if (entryOps != null && entryOps.containsKey(key)) {
            newEntryRow(key, entryOps.getString(key));
        } else if ("save".equals(key)) {
            SaveServiceHelper.save(new DynamicObject[] {entity});
        } else if ("enable".equals(key) || "disable".equals(key)) {
            entity.set("enable", "enable".equals(key) ? "1" : "0");
            SaveServiceHelper.save(new DynamicObject[] {entity});
        } else if ("delete".equals(key) && !operationPks().isEmpty()) {
            OperationServiceHelper.executeOperate(key, getEntityId(), operationPks().toArray(), OperateOption.create());
        }
        return operationPks();
    }

    /**
     * newentry appends a row to the entry, insertsubentry inserts a child (pid = the focused row's id) after the
     * focused row; the new row gets the focus.
     */
    private void newEntryRow(String key, String entry) {
        DynamicObject row = new DynamicObject(model.getEntryEntity(entry).getDynamicObjectType());
        int at = model.getEntryRowCount(entry);
        if ("insertsubentry".equals(key)) {
            at = model.getEntryCurrentRowIndex(entry);
            row.set("pid", model.getEntryRowEntity(entry, at++).getPkValue());
        }
        at = model.createNewEntryRow(entry, at, row);
        model.setEntryCurrentRowIndex(entry, at);
        updateView(entry, at);
    }

    public Map<String, Control> getControls() {
        return new LinkedHashMap<>(controls);
    }
}
