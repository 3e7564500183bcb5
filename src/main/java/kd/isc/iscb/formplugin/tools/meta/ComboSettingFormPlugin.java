/*
 * Lets a user edit the key/value options of a drop-down field in a dialog and hands them back to
 * the calling form. afterBindData rebuilds the entryentity grid from the field_info_tag custom
 * parameter. The "ok" operation turns the grid back into that same nested shape, so the two
 * methods must agree on it: field_info_tag is a JSON object whose comb_setting member is itself a
 * JSON string holding the key-to-value map. field_type and row_index pass through unchanged so the
 * parent can tell which of its rows the result belongs to.
 */
package kd.isc.iscb.formplugin.tools.meta;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ComboSettingFormPlugin extends AbstractFormPlugin{

	@SuppressWarnings("unchecked")
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
		String field_type = D.s(map.get("field_type"));
		Map<String , Object> fieldInfo = (Map<String, Object>) Json.toObject(D.s(map.get("field_info_tag")));
		if(fieldInfo == null || fieldInfo.isEmpty()) {
			return;
		}else {
			// comb_setting is parsed a second time because it is stored as a string inside
			// field_info_tag, not as a nested object.
			Map<String , Object> comb_setting = (Map<String, Object>) Json.toObject(D.s(fieldInfo.get("comb_setting")));
			if(comb_setting == null || comb_setting.isEmpty()) {
				return;
			}else {
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
				// The grid is emptied before any rows are added, so for a field_type other than
				// "combo" it ends up blank rather than keeping whatever rows it had.
				entryEntity.clear();
				if("combo".equals(field_type)) {
					for(Map.Entry<String , Object> entry : comb_setting.entrySet()) {
						DynamicObject item = entryEntity.addNew();
						item.set("key", entry.getKey());
						item.set("value", entry.getValue());
	                }
				}
				this.getView().updateView("entryentity");
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getOperateKey().equals("ok")) {
			Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
			String field_type = D.s(map.get("field_type"));
			String row_index = D.s(map.get("row_index"));
			Map<String,Object> temp = new HashMap<String, Object>();
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
			List<String> list = new ArrayList<String>();
			// Rows whose key reads as null are skipped. For keys a, b, a, the third row finds a
			// already in list, shows the duplicate tip and returns, so nothing is sent back and
			// the dialog stays open.
			for(DynamicObject row : entryEntity) {
				String key = D.s(row.getString("key"));
				if(key != null) {
					temp.put(key, row.get("value"));
					if(list.contains(key)) {
						this.getView().showTipNotification(ResManager.loadKDString("下拉值不允许重复。","ComboSettingFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
						return;
					}else {
						list.add(key);
					}
				}
			}
			Map<String,Object> m = new HashMap<String, Object>(1);
			m.put("comb_setting", Json.toString(temp));
			Map<String,Object> res = new HashMap<String, Object>(2);
			res.put("field_info_tag", Json.toString(m));
			res.put("field_type", field_type);
			res.put("row_index", row_index);
			this.getView().returnDataToParent(res);
			this.getView().close();
		}
	}
	
}
