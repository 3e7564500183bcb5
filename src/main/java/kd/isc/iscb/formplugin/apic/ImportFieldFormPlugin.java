/*
 * Shows a dialog with input tips. When OK is clicked, the text from its code editor is handed back
 * to the parent form under the key "inputStr", and the dialog closes.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.GetDemoTipsUtil;
import kd.isc.iscb.util.dt.D;

public class ImportFieldFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_ok");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The tips text is filled in before binding, so it appears as soon as the dialog opens.
		this.getModel().setValue("textareafield", GetDemoTipsUtil.getImportFieldTips());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Object src = evt.getSource();

		this.getView().getFormShowParameter().getCustomParams();
		if (src instanceof Control) {

			Control srcControl = (Control) src;
			if ("btn_ok".equals(srcControl.getKey())) {
				CodeEdit control = (CodeEdit) this.getView().getControl("codeeditap");
				String inputStr = D.s(control.getText());
				Map<String, String> returns = new HashMap<>();
				returns.put("inputStr", inputStr);
				// The parent receives this map in its close callback, and the dialog closes right
				// after.
				this.getView().returnDataToParent(returns);
				this.getView().close();
			}
		}
	}

}
