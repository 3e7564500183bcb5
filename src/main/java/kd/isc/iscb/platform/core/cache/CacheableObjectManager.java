/*
 * Holds a static list of registered maps; clearCache empties each one, and the copy-on-write list
 * lets registering and clearing run on different threads.
 */
package kd.isc.iscb.platform.core.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 登记各处的内存缓存，便于数据变化后统一清空。
 */
public class CacheableObjectManager {

    private static final List<Map<?, ?>> CACHES = new CopyOnWriteArrayList<Map<?, ?>>();

    public static void register(Map<?, ?> cache) {
        CACHES.add(cache);
    }

    public static void clearCache() {
        for (Map<?, ?> cache : CACHES) {
            cache.clear();
        }
    }
}
