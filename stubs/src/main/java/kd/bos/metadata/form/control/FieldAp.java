// Stand-in for the host platform: a field control of form layout metadata, bound to its field.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private EntityItem<?> field;
    private String backColor;
    private String fieldBackColor;
    private boolean fireUpdEvt;
    private boolean showAttachmentTips;
    private Tips ctlTips;

    public EntityItem<?> getField() {
        return field;
    }

    public void setField(EntityItem<?> field) {
        this.field = field;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFieldBackColor(String fieldBackColor) {
        this.fieldBackColor = fieldBackColor;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setShowAttachmentTips(boolean showAttachmentTips) {
        this.showAttachmentTips = showAttachmentTips;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
