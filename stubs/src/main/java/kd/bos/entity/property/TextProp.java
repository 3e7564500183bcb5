// Stand-in for the host platform: a text field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    private int maxLenth;
    private boolean password;

    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}
