// Stand-in for the host platform: argument checks that fail with a business error.
package kd.bos.orm.util;

import kd.bos.exception.KDBizException;

public class Assert {

    public static void notNull(Object obj, String message) {
        if (obj == null) {
            throw new KDBizException(message);
        }
    }
}
