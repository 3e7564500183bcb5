package kd.isc.iscb.formplugin.util;

/**
 * Finds the script scene of the editor that opens the script help, from its plugin_name (the form or
 * env of the script).
 */
public class ShowScriptHelpUtil {

    public static ScriptScens getScensByPluginName(String pluginName) {
        String name = pluginName == null ? "" : pluginName;
        if (name.startsWith("isc_mq_")) {
            return ScriptScens.MQ;
        }
        if (name.startsWith("isc_call_api_by_") || name.startsWith("api_") || name.startsWith("isc_api")
                || name.startsWith("isc_webapi")) {
            return ScriptScens.API;
        }
        if (name.startsWith("data_copy_") || name.startsWith("isc_data_copy")) {
            return ScriptScens.DATA_COPY;
        }
        if (name.startsWith("isc_sf_") || name.startsWith("sf_") || name.startsWith("isc_service_flow")) {
            return ScriptScens.SERVICE_FLOW;
        }
        return ScriptScens.ALL;
    }
}
