package kd.isc.iscb.util.db;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DbUtil {
    private static final Log LOG = LogFactory.getLog(DbUtil.class);

    /**
     * Closes quietly: null is skipped and a failure is only logged.
     */
    public static void close(AutoCloseable res) {
        if (res == null) {
            return;
        }
        try {
            res.close();
        } catch (Exception e) {
            LOG.warn("close failed: " + e.getMessage(), e);
        }
    }
}
