/*
 * Keeps a single TenantInfo under one fixed key. It is loaded on first access and reused until the
 * map is cleared, and the map is registered with CacheableObjectManager.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;

/**
 * 缓存租户许可，避免每次打开界面都询问许可服务。
 */
public class LicenseCache {

    private static final String TENANT = "tenant";

    private static final Map<String, TenantInfo> CACHE = new ConcurrentHashMap<String, TenantInfo>();

    static {
        CacheableObjectManager.register(CACHE);
    }

    public static TenantInfo getTenant() {
        TenantInfo tenant = CACHE.get(TENANT);
        if (tenant == null) {
            tenant = TenantInfo.load();
            CACHE.put(TENANT, tenant);
        }
        return tenant;
    }

    /**
     * After clearing, the next getTenant calls TenantInfo.load again and so picks up changed
     * licenses or connections.
     */
    public static void clear() {
        CACHE.clear();
    }
}
