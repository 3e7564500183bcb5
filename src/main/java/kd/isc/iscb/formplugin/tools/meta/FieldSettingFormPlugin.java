/*
 * Dialog for setting a field's maximum length. afterBindData loads max_length from the
 * field_info_tag JSON passed by the caller, and the "ok" operation checks the value and returns a
 * new field_info_tag, with field_type and row_index echoed back.
 */
package kd.isc.iscb.formplugin.tools.meta;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class FieldSettingFormPlugin extends AbstractFormPlugin{

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
		Map<String , Object> fieldInfo = (Map<String, Object>) Json.toObject(D.s(map.get("field_info_tag")));
		if(fieldInfo == null || fieldInfo.isEmpty()) {
			// With no stored info the field defaults to 50; a stored max_length that reads as 0
			// falls back to the same 50 below.
			this.getModel().setValue("max_length", 50);
			this.getView().updateView("max_length");
		}else {
			if(D.i(fieldInfo.get("max_length")) != 0) {
				this.getModel().setValue("max_length", D.i(fieldInfo.get("max_length")));
			}else {
				this.getModel().setValue("max_length", 50);
			}
			this.getView().updateView("max_length");
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getOperateKey().equals("ok")) {
			Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
			String field_type = D.s(map.get("field_type"));
			String row_index = D.s(map.get("row_index"));
			Map<String,Object> return_data = new HashMap<String, Object>();
			Map<String,Object> temp = new HashMap<String, Object>();
			// Only 1 to 2000 is accepted: 0 or 2001 returns silently with the dialog still open
			// and nothing sent to the parent, while 2000 passes.
			if(D.i(this.getModel().getValue("max_length")) > 2000 || D.i(this.getModel().getValue("max_length")) <= 0) {
				return;
			}
			temp.put("max_length", D.i(this.getModel().getValue("max_length")));
			return_data.put("field_info_tag", Json.toString(temp));
			return_data.put("row_index", row_index);
			return_data.put("field_type", field_type);
			this.getView().returnDataToParent(return_data);
			this.getView().close();
		}
	}
	
}
