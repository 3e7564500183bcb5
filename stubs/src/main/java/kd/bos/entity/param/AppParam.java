// Stand-in for the host platform: which application's parameters are asked for.
package kd.bos.entity.param;

public class AppParam {

    public AppParam(String appId) {
    }
}
