// Stand-in for the host platform: a base-data (reference) field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicSimpleProperty createRefIDProp() {
        return new DynamicSimpleProperty(getName() + "_id");
    }

    /** Settings of the host that the stand-in does not use. */
    public void setComplexType(DynamicObjectType complexType) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setIgnoreRefCheck(boolean ignoreRefCheck) {
    }

    public void setRefIdPropName(String refIdPropName) {
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
    }
}
