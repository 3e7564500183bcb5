// Stand-in for the host platform: a shared cache region; entries expire after their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null || (Long) e[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e[0];
    }

    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
    }
}
