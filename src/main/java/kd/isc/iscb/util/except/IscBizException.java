/*
 * The business exception of these modules, a KDBizException carrying a localized message and an
 * optional cause.
 */
package kd.isc.iscb.util.except;

import kd.bos.exception.KDBizException;

public class IscBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
