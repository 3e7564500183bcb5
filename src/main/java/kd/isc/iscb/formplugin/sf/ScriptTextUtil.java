package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Script fields of the service flow step editors (retry scripts), edited in the script editor.
 */
public class ScriptTextUtil {

    public static void openRetryScriptForm(Object script, AbstractFormPlugin plugin, String key, String callback) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("script", D.s(script));
        params.put("remark", key);
        params.put("plugin_name", "isc_sf_retry_script");
        params.put("env", "sf_retry_script");
        ScriptCommonUtil.showEditor(plugin, caption(), params, callback);
    }

    /**
     * The editor's return fills the field of action; a new_tab request reopens the editor in a tab.
     */
    @SuppressWarnings("unchecked")
    public static void retryScriptFormCallBack(ClosedCallBackEvent evt, AbstractFormPlugin plugin, IDataModel model, String action) {
        Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
        if (data == null) {
            return;
        }
        if ("new_tab".equals(data.get("operate"))) {
            ScriptCommonUtil.showTabEditor(plugin, caption(), data, action);
        } else {
            model.setValue(action, data.get("script"));
        }
    }

    private static String caption() {
        return ResManager.loadKDString("重试脚本", "ScriptTextUtil_0", "isc-iscb-platform-formplugin");
    }
}
