// Stand-in for the host platform: combo field edit; the options set are recorded as {value: caption}.
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (ComboItem item : items) {
            shown.put(item.getValue(), item.getCaption() == null ? null : item.getCaption().getLocaleValue());
        }
        record("controlData", shown);
    }
}
