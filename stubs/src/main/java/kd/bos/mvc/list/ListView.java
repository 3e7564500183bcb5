// Stand-in for the host platform: the view of a list form; operations work on its selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(JSONObject form, FormShowParameter parameter) {
        super(form, parameter);
    }

    public String getBillFormId() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return getEntityId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Runner hook: the user selects rows by pk. */
    public void setSelectedRows(List<Object> pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            row.setFormID(getBillFormId());
            selectedRows.add(row);
        }
    }

    @Override
    protected List<Object> operationPks() {
        return new ArrayList<>(java.util.Arrays.asList(selectedRows.getPrimaryKeyValues()));
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selectedRows;
    }

    /** delete / enable / disable work on the selected rows; refresh reloads the list controls. */
    @Override
    protected List<Object> doOperation(String key) {
        List<Object> pks = operationPks();
        if (("delete".equals(key) || "enable".equals(key) || "disable".equals(key)) && !pks.isEmpty()) {
            pks = OperationServiceHelper.executeOperate(key, getBillFormId(), pks.toArray(), OperateOption.create())
                .getSuccessPkIds();
        } else if ("refresh".equals(key)) {
            updateView();
            for (Control c : getControls().values()) {
                if (c instanceof BillList) {
                    ((BillList) c).refresh();
                }
            }
        }
        return pks;
    }
}
