// Stand-in for the host platform: tab container.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<Control> items = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listen(TabSelectListener.class, listener);
    }

    public List<Control> getItems() {
        return items;
    }

    public void activeTab(String tabKey) {
        record("controlData", tabKey);
    }
}
