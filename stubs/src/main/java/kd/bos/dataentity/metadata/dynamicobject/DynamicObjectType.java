// Stand-in for the host platform: the type of a dynamic object (entity name and properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The property by name, also one declared on the parent (entry fields are declared flat). */
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p == null && parent != null ? parent.getProperty(name) : p;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    /** The type of the rows of entry (collection) field name, made on first use. */
    public synchronized DynamicObjectType getEntryType(String name) {
        DynamicObjectType t = entryTypes.get(name);
        if (t == null) {
            t = new DynamicObjectType(name);
            t.parent = this;
            entryTypes.put(name, t);
        }
        return t;
    }
}
