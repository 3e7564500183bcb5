// Stand-in for the host platform: the open views of the session, by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    /** Page id of the main (portal) page, the parent of the form the runner opens. */
    public static final String MAIN_PAGE = "main";
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public synchronized void clear() {
        views.clear();
    }
}
