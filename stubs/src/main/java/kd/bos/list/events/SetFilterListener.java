// Stand-in for the host platform: listener adding filters to a list's query.
package kd.bos.list.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent event);
}
