// Stand-in for the host platform: a field control of form layout metadata, bound to its field.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private EntityItem<?> field;
    private Tips ctlTips;

    public EntityItem<?> getField() {
        return field;
    }

    public void setField(EntityItem<?> field) {
        this.field = field;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /** Settings of the host that the stand-in does not use. */
    public void setBackColor(String backColor) {
    }

    public void setFieldBackColor(String fieldBackColor) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setShowAttachmentTips(boolean showAttachmentTips) {
    }
}
