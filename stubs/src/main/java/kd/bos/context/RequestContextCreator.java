// Stand-in for the host platform: restoring a saved request context on this thread.
package kd.bos.context;

public class RequestContextCreator {

    public static void restoreForMQ(RequestContext rc) {
        RequestContext.set(rc);
    }
}
