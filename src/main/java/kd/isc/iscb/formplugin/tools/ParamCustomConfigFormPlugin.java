/*
 * Shows a key/value table built from a JSON map that the opening form passes in the
 * "configuration" parameter. The "return" operation sends the edited table back to the parent as
 * JSON and closes the form. The "edit" parameter decides whether the table toolbar and OK button
 * are visible. The "help" parameter, when present, shows a help button that opens its text in a
 * dialog.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ParamCustomConfigFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("help");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String cfgStr = (String) this.getView().getFormShowParameter().getCustomParam("configuration");
        // A missing, empty or empty-map configuration leaves the entry table as the form model
        // created it.
        Map<String, Object> configuration = (Map<String, Object>) Json.toObject(cfgStr);
        if (configuration != null && !configuration.isEmpty()) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // The existing rows are cleared first, so the passed map fully replaces the defaults
            // instead of being added to them.
            entryentity.clear();
            int i = 0;
            for (Map.Entry<String, Object> item : configuration.entrySet()) {
                DynamicObject itemObj = entryentity.addNew();
                itemObj.set("key", item.getKey());
                itemObj.set("value", item.getValue());
            }
            this.getView().updateView("entryentity");
        }

        // When "edit" is missing or false, the toolbar and OK button are hidden, which leaves a
        // read-only view.
        boolean edit = D.x(this.getView().getFormShowParameter().getCustomParam("edit"));
        this.getView().setVisible(edit, "advcontoolbarap", "btnok");

        String helpText = (String) this.getView().getFormShowParameter().getCustomParam("help");
        // The help button appears only when help text was passed in. The click handler reads the
        // same parameter again.
        this.getView().setVisible(helpText != null, "help");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("return".equals(args.getOperateKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // The key and value are read with getString, so the result has string values even if
            // the configuration held numbers. If two rows share a key, the later row wins.
            Map<String, Object> returnData = new HashMap<String, Object>(entryentity.size());
            for (DynamicObject entry : entryentity) {
                returnData.put(entry.getString("key"), entry.getString("value"));
            }
            // The data is sent to the parent before the view closes, so the parent's close
            // callback receives it.
            this.getView().returnDataToParent(Json.toString(returnData, true));
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("help".equals(control.getKey())) {
            String helpText = (String) this.getView().getFormShowParameter().getCustomParam("help");
            String title = ResManager.loadKDString("帮助", "ParamCustomConfigFormPlugin_0", "isc-iscb-platform-formplugin");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("content", helpText);
            // Opens the shared text dialog with the help text as its "content" parameter. No close
            // callback is registered.
            FormOpener.showForm(this, "isc_text_content_dialog", title, params, null);
        }
    }
}
