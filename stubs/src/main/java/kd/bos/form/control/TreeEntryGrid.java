// Stand-in for the host platform: tree-shaped entry grid.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
    }
}
