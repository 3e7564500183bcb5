// Stand-in for the host platform: a function packet (business unit) of an app.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {

    private final String id;
    private final String number;
    private final LocaleString name;
    private final String description;
    private final String parentId;
    private final String type;

    public AppFunctionPacketElement(String id, String number, LocaleString name, String description, String parentId, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.parentId = parentId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }
}
