/*
 * Lets the user pick one released RPA flow from a grid and hands it back to the calling form.
 * After data binding it reads the flow list passed in the form's custom parameters, rebuilds the
 * entry grid with one row per released flow and refreshes the view. Choosing happens either
 * through the "select" operation, which needs exactly one selected row, or by double-clicking a
 * row. Either way the row's id, number, label and version go back to the parent as a map and the
 * dialog closes.
 */
package kd.isc.iscb.formplugin.sf.rpa;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

public class RPAFlowFormPlugin extends AbstractFormPlugin implements CellClickListener {

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String RPA_FLOW_LIST = "rpa_flow_list";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registered here so that double-clicks on the grid reach cellDoubleClick; the literal key
        // matches ENTRY_ENTITY.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initEntry();
    }

    /**
     * 初始化流程分录.
     */
    private void initEntry() {
        // 初始化界面参数
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass a list of maps under this key; each map's keys are read by name in
        // initEntryByList.
        List<Map<String, Object>> dcList = (List<Map<String, Object>>) params.get(RPA_FLOW_LIST);
        initEntryByList(dcList);
    }

    private void initEntryByList(List<Map<String, Object>> dcList) {
        // Existing rows are cleared first, so binding again rebuilds the grid instead of appending
        // duplicate rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);

        for (Map<String, Object> rpa : dcList) {
            // Flows whose workStatus is not exactly "release" get no row, so the grid can hold
            // fewer rows than the passed list.
            if ("release".equals(D.s(rpa.get("workStatus")))) {
                DynamicObject obj = entries.addNew();
                obj.set("id", rpa.get("id"));
                obj.set("number", rpa.get("procCode"));
                obj.set("org", rpa.get("curOrgName"));
                obj.set("label", rpa.get("procLabel"));
                obj.set("version", rpa.get("procVer"));
                obj.set("createdate", D.t(rpa.get("publishTime")));
                obj.set("developer", rpa.get("developerUser"));

                obj.set("desc", rpa.get("procDesc"));
            }
        }
        // Without this refresh the newly added rows stay in the model and are not shown on the
        // grid.
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("select".equals(operateKey)) {
            int[] rowNum = this.getView().<EntryGrid>getControl(ENTRY_ENTITY).getSelectRows();
            // With zero or several selected rows nothing is returned and the dialog stays open.
            if (rowNum.length == 1) {
                Map<String, Object> selectedRowData = getSelectedRowData(rowNum[0]);
                this.getView().returnDataToParent(selectedRowData);
                this.getView().close();
            }
        }
    }

    private Map<String, Object> getSelectedRowData(int row) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        // The "name" key is filled from the grid's label column, not from a name field.
        Map<String, Object> data = new HashMap<>(4);
        data.put("id", rowEntity.getString("id"));
        data.put("number", rowEntity.getString("number"));
        data.put("name", rowEntity.getString("label"));
        data.put("version", rowEntity.getString("version"));
        return data;
    }

    /**
     * Single clicks do nothing; only a double-click picks a row.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // The double-clicked row index is used directly, whatever rows are currently selected.
        Map<String, Object> data = getSelectedRowData(evt.getRow());
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
