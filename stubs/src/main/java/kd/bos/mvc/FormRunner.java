// Stand-in for the host platform: the user's browser; opens a form with its plug-ins and plays a session's steps.
package kd.bos.mvc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.CloudResourceServer;
import kd.bos.stub.SignInServer;
import kd.bos.stub.Store;

/**
 * Plays a session (see README.md "Start"): after opening and after each step one JSON line of what the view
 * recorded, last {"data": data entity}.
 */
public class FormRunner {
    private final JSONObject session;
    private FormView view;
    private FormDataModel model;

    public FormRunner(JSONObject session) {
        this.session = session;
        Store.clear();
        SessionManager.getCurrent().clear();
        JSONObject data = session.getJSONObject("data");
        if (data != null) {
            Store.load(data);
        }
        JSONObject props = session.getJSONObject("properties");
        if (props != null) {
            for (Map.Entry<String, Object> e : props.entrySet()) {
                System.setProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        SystemParamServiceHelper.setAppParams(session.getJSONObject("appParams"));
        RequestContext.reset();
        RequestContext.get().setCurrUserId(session.containsKey("user") ? session.getLongValue("user") : 1L);
        DynamicObject user = Store.get("bos_user", RequestContext.get().getCurrUserId());
        if (user != null) {
            RequestContext.get().setUserName(user.getString("name"));
        }
        RequestContext.get().setLang(Lang.from(session.getString("lang")));
        try {
            // a session starts like a fresh process: the app's own in-memory caches are dropped
            Class.forName("kd.isc.iscb.platform.core.cache.CacheableObjectManager").getMethod("clearCache").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot clear the caches: " + e, e);
        }
        if (session.containsKey("cloud")) {
            CloudResourceServer.start(session.getJSONObject("cloud"));
        }
        if (session.getBooleanValue("signIn")) {
            SignInServer.start();
        }
    }

    public static void main(String[] args) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (JSONObject line : play(JSON.parseObject(text, Feature.OrderedField))) {
            System.out.println(JSON.toJSONString(line, SerializerFeature.WriteMapNullValue));
        }
        System.out.flush();
        System.exit(0);
    }

    /** Opens the form, plays every step; the printed lines. */
    public static List<JSONObject> play(JSONObject session) {
        FormRunner runner = new FormRunner(session);
        List<JSONObject> lines = new ArrayList<>();
        lines.add(runner.open());
        JSONArray steps = session.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            lines.add(runner.step(steps.getJSONObject(i)));
        }
        JSONObject last = new JSONObject(true);
        last.put("data", Store.toJson(runner.model.getDataEntity()));
        lines.add(last);
        return lines;
    }

    public FormView getView() {
        return view;
    }

    public FormDataModel getModel() {
        return model;
    }

    /** Opens the form: plug-ins made, initialize, registerListener, new data (a list too) or the record pk loaded, bind. */
    public JSONObject open() {
        String formId = session.getString("form");
        JSONObject form = EntityMetadataCache.readForm(formId);
        if (form == null) {
            throw new IllegalArgumentException("no form definition forms/" + formId + ".json");
        }
        boolean list = form.getBooleanValue("list");
        OperationStatus status = OperationStatus.valueOf(session.getString("status") == null ? "ADDNEW" : session.getString("status"));
        FormShowParameter p = list ? new ListShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        p.setCaption(form.getString("name"));
        p.setAppId("iscb");
        p.setStatus(status);
        p.setCustomParams(session.getJSONObject("params"));
        p.setParentPageId(SessionManager.MAIN_PAGE);
        view = list ? new ListView(form, p) : new FormView(form, p);
        view.setParentView(openMainPage(p.getAppId()));
        String entity = view.getEntityId();
        DynamicObject data;
        if (list || status == OperationStatus.ADDNEW) {
            data = BusinessDataServiceHelper.newDynamicObject(entity);
        } else {
            ((BillShowParameter) p).setPkId(session.get("pk"));
            data = BusinessDataServiceHelper.loadSingle(session.get("pk"), entity);
            if (data == null) {
                throw new IllegalArgumentException("no " + entity + " record " + session.get("pk"));
            }
        }
        model = new FormDataModel(view, data);
        view.setModel(model);
        JSONArray plugins = form.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(plugins.getString(i)).newInstance();
                plugin.setView(view);
                plugin.setModel(model);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("plug-in " + plugins.getString(i) + ": " + e, e);
            }
        }
        return run("open", () -> {
            EventObject e = new EventObject(view);
            each(p1 -> p1.initialize());
            each(p1 -> p1.registerListener(e));
            if (list || status == OperationStatus.ADDNEW) {
                each(p1 -> p1.afterCreateNewData(e));
            } else {
                each(p1 -> p1.afterLoadData(e));
            }
            model.setBinding(true);
            each(p1 -> p1.beforeBindData(e));
            model.setBinding(false);
            each(p1 -> p1.afterBindData(e));
        });
    }

    /** The main page (parent of the form) and the app's page holding the main tab "_submaintab_" of tab forms. */
    private static FormView openMainPage(String appId) {
        FormShowParameter app = new FormShowParameter();
        app.setFormId(appId);
        app.setAppId(appId);
        app.setPageId(appId + SessionManager.MAIN_PAGE);
        JSONObject tabs = new JSONObject();
        tabs.put("controls", java.util.Collections.singletonMap("_submaintab_", "Tab"));
        new FormView(tabs, app);
        FormShowParameter main = new FormShowParameter();
        main.setFormId("main");
        main.setAppId(appId);
        main.setPageId(SessionManager.MAIN_PAGE);
        return new FormView(new JSONObject(), main);
    }

    /** Plays one step {kind: argument}; the line of what the view recorded. */
    public JSONObject step(JSONObject step) {
        String kind = step.keySet().iterator().next();
        Object arg = step.get(kind);
        return run(kind, () -> play(kind, arg));
    }

    private void each(Consumer<AbstractFormPlugin> call) {
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            call.accept(p);
        }
    }

    /** Runs the action; an exception escaping the plug-ins is recorded as "exception" (the host shows it). */
    private JSONObject run(String kind, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
            view.record("exception", null, e.toString());
        }
        try {
            JobForm.await(60000); // the line shows what dispatched jobs reported back
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Control c : view.getControls().values()) {
            if (c instanceof BillList) {
                ((BillList) c).endRequest();
            }
        }
        JSONObject line = new JSONObject(true);
        line.put("step", kind);
        line.putAll((JSONObject) plain(view.takeRecord()));
        return line;
    }

    /** Recorded values as JSON: records as their JSON, texts as text, beans by their getters. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return Store.toJson((DynamicObject) v);
        } else if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        } else if (v instanceof Map) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return o;
        } else if (v instanceof Collection || v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Collection<?>) v) {
                a.add(plain(x));
            }
            return a;
        }
        return JSON.toJSON(v);
    }

    @SuppressWarnings("unchecked")
    private void play(String kind, Object arg) {
        JSONObject a = arg instanceof JSONObject ? (JSONObject) arg : null;
        String key = a == null || a.isEmpty() ? null : a.keySet().iterator().next();
        Object v = key == null ? null : a.get(key);
        boolean onControl = java.util.Arrays.asList("selectRows", "row", "doubleRow", "cell", "node", "menu", "query",
            "search", "tab").contains(kind);
        Control c = key == null || !onControl ? null : view.getControl(key);
        switch (kind) {
            case "value":
                if (a.containsKey("field")) {
                    model.setValue(a.getString("field"), a.get("value"), a.containsKey("row") ? a.getIntValue("row") : -1);
                } else {
                    for (Map.Entry<String, Object> e : a.entrySet()) {
                        model.setValue(e.getKey(), e.getValue());
                    }
                }
                break;
            case "text":
                for (Map.Entry<String, Object> e : a.entrySet()) {
                    view.getControl(e.getKey()).input(e.getValue() == null ? null : e.getValue().toString());
                }
                break;
            case "click":
                Control button = view.getControl((String) arg);
                for (ClickListener l : button.getListeners(ClickListener.class)) {
                    l.click(new EventObject(button));
                }
                break;
            case "item":
                for (Control ctl : view.getControls().values()) {
                    for (ItemClickListener l : ctl.getListeners(ItemClickListener.class)) {
                        l.itemClick(new ItemClickEvent(ctl, (String) arg));
                    }
                }
                break;
            case "operation":
                view.invokeOperation((String) arg);
                break;
            case "select":
                ((ListView) view).setSelectedRows((List<Object>) arg);
                break;
            case "selectRows":
                JSONArray rows = a.getJSONArray(key);
                int[] sel = new int[rows.size()];
                for (int i = 0; i < sel.length; i++) {
                    sel[i] = rows.getIntValue(i);
                }
                ((EntryGrid) c).setSelection(sel);
                break;
            case "row":
            case "doubleRow":
                row(c, v, "doubleRow".equals(kind));
                break;
            case "cell":
                model.setEntryCurrentRowIndex(key, a.getIntValue(key));
                for (CellClickListener l : c.getListeners(CellClickListener.class)) {
                    l.cellClick(new CellClickEvent(c, a.getIntValue(key)));
                }
                break;
            case "node":
            case "menu":
            case "query":
                node(kind, c, a.getString(key));
                break;
            case "search":
                for (SearchEnterListener l : c.getListeners(SearchEnterListener.class)) {
                    l.search(new SearchEnterEvent(c, (String) v));
                }
                break;
            case "tab":
                for (TabSelectListener l : c.getListeners(TabSelectListener.class)) {
                    l.tabSelected(new TabSelectEvent(c, (String) v));
                }
                break;
            case "hyperlink":
                for (Control ctl : view.getControls().values()) {
                    for (HyperLinkClickListener l : ctl.getListeners(HyperLinkClickListener.class)) {
                        l.hyperLinkClick(new HyperLinkClickEvent(ctl, a.getString("field"), a.getIntValue("row")));
                    }
                }
                break;
            case "custom":
                Object args = a.get("args");
                String customKey = a.getString("key");
                CustomEventArgs ce = new CustomEventArgs(customKey == null ? view : view.getControl(customKey),
                    a.getString("event"), args == null || args instanceof String ? (String) args : JSON.toJSONString(args));
                each(p -> p.customEvent(ce));
                break;
            case "closed":
                closed(a.getString("action"), a.get("data"));
                break;
            case "f7":
                f7(a.getString("field"), a.get("value"), a.containsKey("row") ? a.getIntValue("row") : -1);
                break;
            case "postback":
                String field = a.getString("field");
                int row = a.containsKey("row") ? a.getIntValue("row") : -1;
                BeforeFieldPostBackEvent pb = new BeforeFieldPostBackEvent(view.getControl(field), a.get("value"), row);
                each(p -> p.beforeFieldPostBack(pb));
                if (pb.isCancel()) {
                    view.record("cancelled", null, Boolean.TRUE);
                } else {
                    model.setValue(field, a.get("value"), row);
                }
                break;
            case "package":
                packageData(a.getString("column"), a.getIntValue("row"));
                break;
            case "close":
                view.close();
                break;
            default:
                throw new IllegalArgumentException("unknown step kind " + kind);
        }
    }

    /** A row click on an entry grid (row number) or a list (pk of the row). */
    private void row(Control c, Object row, boolean twice) {
        if (c instanceof BillList) {
            ListSelectedRow r = new ListSelectedRow(row);
            r.setFormID(((BillList) c).getEntityId());
            ((BillList) c).setCurrentSelectedRow(r);
            if (view instanceof ListView) {
                ((ListView) view).setSelectedRows(java.util.Collections.singletonList(row));
            }
            for (ListRowClickListener l : c.getListeners(ListRowClickListener.class)) {
                if (!twice) {
                    l.listRowClick(new ListRowClickEvent(c));
                }
            }
            return;
        }
        int n = ((Number) row).intValue();
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).setSelection(new int[] {n});
        }
        model.setEntryCurrentRowIndex(c.getKey(), n);
        for (RowClickEventListener l : c.getListeners(RowClickEventListener.class)) {
            if (twice) {
                l.entryRowDoubleClick(new RowClickEvent(c, n));
            } else {
                l.entryRowClick(new RowClickEvent(c, n));
            }
        }
        for (CellClickListener l : c.getListeners(CellClickListener.class)) {
            if (twice) {
                l.cellDoubleClick(new CellClickEvent(c, n));
            }
        }
    }

    /** node: tree node click (the node gets the focus); menu: tree menu click; query: children asked for. */
    private void node(String kind, Control c, String id) {
        if (c instanceof TreeView && "node".equals(kind)) {
            TreeView tree = (TreeView) c;
            TreeNode node = tree.find(tree.getNodes(), id);
            tree.focusNode(node == null ? new TreeNode(null, id, null) : node);
        }
        TreeNodeEvent e = new TreeNodeEvent(c, id);
        if ("node".equals(kind)) {
            for (TreeNodeClickListener l : c.getListeners(TreeNodeClickListener.class)) {
                l.treeNodeClick(e);
            }
        } else if ("menu".equals(kind)) {
            for (TreeMenuClickListener l : c.getListeners(TreeMenuClickListener.class)) {
                l.treeMenuClick(e);
            }
        } else {
            for (TreeNodeQueryListener l : c.getListeners(TreeNodeQueryListener.class)) {
                l.queryTreeNodeChildren(e);
            }
        }
        if (e.isCancel()) {
            view.record("cancelled", null, Boolean.TRUE);
        }
    }

    /** A child form shown under action closes with data: its callback plug-in (else every plug-in) is called back. */
    private void closed(String action, Object data) {
        if (data instanceof JSONObject && ((JSONObject) data).containsKey("rows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object o : ((JSONObject) data).getJSONArray("rows")) {
                JSONObject r = (JSONObject) o;
                ListSelectedRow row = new ListSelectedRow(r.get("pk"));
                row.setFormID(r.getString("formId"));
                row.setNumber(r.getString("number"));
                row.setName(r.getString("name"));
                rows.add(row);
            }
            data = rows;
        }
        Object target = null;
        String page = null;
        Object given = data; // the latest form shown under the action is the one closing
        for (FormShowParameter p : view.getShownForms()) {
            CloseCallBack cb = p.getCloseCallBack();
            if (cb != null && action != null && action.equals(cb.getActionId())) {
                target = cb.getPlugin();
                page = p.getPageId();
                if (given == null && p.getCustomParam("jobId") != null) {
                    data = jobReturn(p);
                }
            } else if (cb == null && action == null && p.getCustomParam("jobId") != null) {
                jobReturn(p); // a job progress form without callback closes once its job has ended
            }
        }
        // a closing tab form leaves the main tab
        kd.bos.form.IFormView app = SessionManager.getCurrent().getView(view.getFormShowParameter().getAppId() + SessionManager.MAIN_PAGE);
        if (page != null && app != null) {
            String key = page;
            app.<kd.bos.form.container.Tab>getControl("_submaintab_").getItems().removeIf(c -> key.equals(c.getKey()));
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, action, data);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (target == null || target == p || p.getClass().getName().equals(target)) {
                p.closedCallBack(e);
            }
        }
    }

    /** A job progress form (FormOpener) closes by itself once its job has ended, returning its "returnData". */
    private static Object jobReturn(FormShowParameter p) {
        try {
            Class.forName("kd.isc.iscb.platform.core.job.JobEngine").getMethod("await", long.class, long.class)
                .invoke(null, ((Number) p.getCustomParam("jobId")).longValue(), 60000L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot wait for job: " + e, e);
        }
        return p.getCustomParam("returnData");
    }

    /** F7 on a base data field: beforeF7Select (may cancel), the value set, afterF7Select. */
    private void f7(String field, Object value, int row) {
        Control c = view.getControl(field);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(c, model.getProperty(field));
        for (BeforeF7SelectListener l : c.getListeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            view.record("cancelled", null, Boolean.TRUE);
            return;
        }
        model.setValue(field, value, row);
        for (AfterF7SelectListener l : c.getListeners(AfterF7SelectListener.class)) {
            l.afterF7Select(new AfterF7SelectEvent(c));
        }
    }

    /** A list cell of column in row number row (records of the listed entity) is packed; its text is recorded. */
    private void packageData(String column, int row) {
        DynamicObject rec = Store.list(((ListView) view).getBillFormId()).get(row);
        PackageDataEvent e = new PackageDataEvent(new DynamicTextColumnDesc(column), rec);
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).packageData(e);
            }
        }
        view.record("texts", column + "#" + row, e.getFormatValue());
    }
}
