// Stand-in for the host platform: grid showing an entry of the model (key = entry name).
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        listen(RowClickEventListener.class, listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        listen(CellClickListener.class, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(HyperLinkClickListener.class, listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows;
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
        record("controlData", rows);
    }

    /** Runner hook: the user ticks rows. */
    public void setSelection(int[] rows) {
        this.selectRows = rows;
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    public void setCellStyle(List<CellStyle> styles) {
        record("controlData", styles);
    }

    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
