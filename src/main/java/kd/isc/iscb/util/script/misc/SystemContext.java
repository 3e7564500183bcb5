/*
 * Reads the ISC_PROC_ENV system property and passes it to D.x to decide whether the process runs
 * in production.
 */
package kd.isc.iscb.util.script.misc;

import kd.isc.iscb.util.dt.D;

/**
 * 系统运行环境
 */
public final class SystemContext {

    private SystemContext() {
    }

    /**
     * 系统参数ISC_PROC_ENV为true/1时是生产环境
     */
    public static boolean isProcEnv() {
        return D.x(System.getProperty("ISC_PROC_ENV"));
    }
}
