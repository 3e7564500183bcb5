/*
 * Reads the tenant property isc_packages_limit as the per-package resource cap, falling back to
 * 500 when it is zero or negative.
 */
package kd.isc.iscb.formplugin.resource.packages;

import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;

public class PackagesUtil {

	public static int getPackagesLimit() {
		int limit = D.i(ContextUtil.getTenantProperty("isc_packages_limit"));
		if (limit <= 0) {
			return 500;
		}
		return limit;
	}

}
