// Stand-in for the host platform: a check box field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name);
    }

    public void setDefValue(boolean value) {
        setDefaultValue(value);
    }
}
