// Stand-in for the host platform: metadata of an app with its function packets.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppFunctionPacketElement;

public class AppMetadata {

    private final String id;
    private final String devType;
    private final List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    public AppMetadata(String id, String devType) {
        this.id = id;
        this.devType = devType;
    }

    public String getId() {
        return id;
    }

    public String getDevType() {
        return devType;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }
}
