// Stand-in for the host platform: form (layout) metadata, its panels in order.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.container.FlexPanelAp;

public class FormMetadata extends ControlAp {

    private final List<FlexPanelAp> items = new ArrayList<>();

    public List<FlexPanelAp> getItems() {
        return items;
    }
}
