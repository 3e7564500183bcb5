/*
 * Reads the tenant's license figures from LicenseCache.
 */
package kd.isc.iscb.platform.core.license;

import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;

/**
 * 集成许可的查询入口。
 */
public class IscLicenseUtil {

    public static TenantInfo getTenantLicenseInfo() {
        return LicenseCache.getTenant();
    }

    /**
     * 连接增删后重新计算许可占用。
     */
    public static void refreshCache() {
        // Only clears LicenseCache; any later figures come from the next LicenseCache.getTenant
        // call.
        LicenseCache.clear();
    }

    public static boolean hasUnusedLicenseCount() {
        return getTenantLicenseInfo().getUnusedLicenseCount() > 0;
    }

    public static boolean mqHasLicense(long id) {
        ConnectionInfo cn = getTenantLicenseInfo().getConnection(GroupCategory.MQ_SERVER, id);
        // A queue server unknown to the license data counts as unlicensed.
        return cn != null && cn.hasLicense();
    }
}
