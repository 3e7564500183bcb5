// Stand-in for the host platform: a control of a form; keeps its listeners and reports to its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    /** What the user typed into the control (runner "text" step) or what the plug-in set. */
    protected String text;
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listen(ClickListener.class, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listen(ItemClickListener.class, listener);
    }

    protected void listen(Class<?> type, Object listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> type) {
        List<Object> list = listeners.get(type);
        return list == null ? new ArrayList<T>() : new ArrayList<>((List<T>) (List<?>) list);
    }

    /** Runner hook: the user types text into the control. */
    public void input(String text) {
        this.text = text;
    }

    /** Reports to the view what the plug-in asked of this control (kind "texts" or "controlData"). */
    protected void record(String kind, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).record(kind, key, value);
        }
    }
}
