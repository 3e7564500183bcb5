// Stand-in for the host platform: application parameters, the settings the runner gives (session "appParams").
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static void setAppParams(Map<String, Object> params) {
        PARAMS.clear();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getValue() != null) {
                    PARAMS.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * appParam is ignored here, unlike the platform, which reads the named app's parameters.
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return PARAMS.get(key);
    }
}
