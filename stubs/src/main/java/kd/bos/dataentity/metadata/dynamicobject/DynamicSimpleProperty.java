// Stand-in for the host platform: a property holding one plain value.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name) {
        super(name);
    }

    /** Settings of the host that the stand-in does not use. */
    public void setPrimaryKey(boolean primaryKey) {
    }

    public void setPrivacyType(long privacyType) {
    }

    public void setDefaultValue(Object defaultValue) {
    }
}
