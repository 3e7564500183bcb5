// Stand-in for the host platform: a text field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }

    /** Settings of the host that the stand-in does not use. */
    public void setMaxLenth(int maxLenth) {
    }

    public void setPassword(boolean password) {
    }
}
