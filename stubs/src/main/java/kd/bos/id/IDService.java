// Stand-in for the host platform: the id service, handing out increasing longs.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();
    private final AtomicLong next = new AtomicLong(100000000000L);

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return next.incrementAndGet();
    }
}
