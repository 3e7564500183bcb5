/*
 * Builds the AppParam for the application id iscb, as a new object on every call.
 */
package kd.isc.iscb.platform.core.app;

import kd.bos.entity.param.AppParam;

/**
 * 集成管理应用（iscb）的应用参数。
 */
public class AppParameterServiceHelper {

    public static final String APP_ID = "iscb";

    public static AppParam getAppParam() {
        return new AppParam(APP_ID);
    }
}
