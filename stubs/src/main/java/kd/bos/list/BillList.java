// Stand-in for the host platform: list control; refresh records the pks of the rows it shows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.SetFilterEvent;
import kd.bos.list.events.SetFilterListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {
    private FilterParameter filterParameter;
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private ListSelectedRow currentRow;

    public void addListRowClickListener(ListRowClickListener listener) {
        listen(ListRowClickListener.class, listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    /** Runner hook at the end of a request: set-filter listeners live for one request, the filter parameter stays. */
    public void endRequest() {
        filterListeners.clear();
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public String getEntityId() {
        return view instanceof ListView ? ((ListView) view).getBillFormId() : view.getEntityId();
    }

    /** The filters of the list's query: the filter parameter and what the set-filter listeners add. */
    public List<QFilter> getQFilters() {
        SetFilterEvent e = new SetFilterEvent(this);
        if (filterParameter != null && filterParameter.getFilter() != null) {
            e.getQFilters().add(filterParameter.getFilter());
        }
        for (SetFilterListener l : filterListeners) {
            l.setFilter(e);
        }
        return e.getQFilters();
    }

    public void refresh() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(getEntityId(), "id", getQFilters().toArray(new QFilter[0]))) {
            pks.add(row.getPkValue());
        }
        record("controlData", pks);
    }

    public void clearSelection() {
        currentRow = null;
        if (view instanceof ListView) {
            ((ListView) view).setSelectedRows(new ArrayList<>());
        }
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    /** Runner hook: the user clicks the row with this pk. */
    public void setCurrentSelectedRow(ListSelectedRow row) {
        this.currentRow = row;
    }
}
