package kd.isc.iscb.util.script.misc;

import kd.isc.iscb.util.dt.D;

/**
 * 系统运行环境
 */
public final class SystemContext {

    /**
     * 标记生产环境的系统参数（true/1）
     */
    public static final String PROC_ENV = "ISC_PROC_ENV";

    private SystemContext() {
    }

    public static boolean isProcEnv() {
        return D.x(System.getProperty(PROC_ENV));
    }
}
