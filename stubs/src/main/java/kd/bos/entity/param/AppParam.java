// Stand-in for the host platform: which application's parameters are asked for.
package kd.bos.entity.param;

public class AppParam {

    private String appId;

    public AppParam() {
    }

    public AppParam(String appId) {
        this.appId = appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
