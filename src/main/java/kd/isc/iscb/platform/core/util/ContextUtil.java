package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The calling context: tenant settings and running as another user.
 */
public class ContextUtil {

	/** A setting of the tenant; here the system property of that name. */
	public static String getTenantProperty(String key) {
		return System.getProperty(key);
	}

	/**
	 * Makes a copy of the context, run as the user, this thread's context and returns it; null when
	 * no user is given. The caller restores the old context.
	 */
	public static RequestContext restoreAndGetContext(RequestContext current, String userId) {
		long id = D.l(userId);
		if (id == 0) {
			return null;
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle(id, "bos_user");
		if (user == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("用户（id=%s）不存在", "ContextUtil_0",
					"isc-iscb-platform-core"), id));
		}
		RequestContext rc = current.copy();
		rc.setCurrUserId(id);
		rc.setUserName(D.s(user.get("name")));
		RequestContext.set(rc);
		return rc;
	}
}
