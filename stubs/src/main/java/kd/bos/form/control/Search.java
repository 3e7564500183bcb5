// Stand-in for the host platform: search box.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        listen(SearchEnterListener.class, listener);
    }
}
