// Stand-in for the host platform: edit control bound to a model field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected String fieldKey;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataEntityProperty getProperty() {
        return EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperty(getFieldKey());
    }

    public void addTips(Tips tips) {
        record("controlData", tips);
    }
}
