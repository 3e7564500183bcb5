// Stand-in for the host platform: navigation tree menu.
package kd.bos.form.control;

import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listen(TreeMenuClickListener.class, listener);
    }
}
