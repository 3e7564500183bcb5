// Stand-in for the host platform: an item of entity metadata (field or entry), T its default value type.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> {

    private String key;
    private LocaleString name;
    private String parentId;
    private T defValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public T getDefValue() {
        return defValue;
    }

    public void setDefValue(T defValue) {
        this.defValue = defValue;
    }

    /** Settings of the host that the stand-in does not use. */
    public void setId(String id) {
    }

    public void setFieldName(String fieldName) {
    }

    public void setMustInput(boolean mustInput) {
    }
}
