package kd.isc.iscb.formplugin.tools;

import java.io.InputStream;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

/**
 * Base of the script editor forms: the editor size and the JSON resources (context, suggestions)
 * the editor control is fed with.
 */
public abstract class AbstractScriptEditorFormPlugin extends AbstractFormPlugin {

    protected abstract int getHeight();

    protected abstract int getWidth();

    /**
     * The parsed JSON of a class path resource, or defaultValue when it is missing.
     */
    @SuppressWarnings("unchecked")
    protected <T> T readResource(String path, T defaultValue) {
        Object value = parseResource(path);
        return value == null ? defaultValue : (T) value;
    }

    /**
     * The value under key of a class path resource holding a JSON object, or defaultValue.
     */
    @SuppressWarnings("unchecked")
    protected <T> T readResource(String path, T defaultValue, String key) {
        Object value = parseResource(path);
        Object v = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
        return v == null ? defaultValue : (T) v;
    }

    private Object parseResource(String path) {
        InputStream in = AbstractScriptEditorFormPlugin.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return Script.parseJson(NetUtil.readText(in));
        } finally {
            DbUtil.close(in);
        }
    }
}
