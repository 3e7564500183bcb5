// Stand-in for the host platform: show parameter of a list (or list selector) form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final kd.bos.entity.filter.FilterParameter listFilterParameter = new kd.bos.entity.filter.FilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Ignored in this stub, unlike the platform, where it sets whether the selector picks several
     * rows.
     */
    public void setMultiSelect(boolean multiSelect) {
    }

    public void setF7Style(int f7Style) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setSelectedRow(Object selectedRow) {
    }

    public kd.bos.entity.filter.FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
