/*
 * Filters the request-body parameter-type combo of the web API form and validates request-body
 * rows, both based on the form's multipart flag. initRequestBodyTypeCombo reads the full item list
 * from the combo's property metadata and filters it with getTypeComboItems. It then refreshes the
 * web_req_body entry. With multipart set, only "string" and "IERP_FILE" types are kept; otherwise
 * every type except "IERP_FILE" is kept. checkMultipart applies the same multipart rule to rows
 * already entered.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.util.dt.D;

public class WebApiFormUtil implements Const {

	public static void initRequestBodyTypeCombo(AbstractFormPlugin form) {
		// The source items come from the ComboProp metadata, not from the edit's current options,
		// so each call filters from the property's list.
		ComboEdit comboEdit = (ComboEdit)form.getView().getControl("req_b_param_type");
		ComboProp comboProp = (ComboProp)comboEdit.getProperty();
		List<ValueMapItem> items = comboProp.getComboItems();
		List<ComboItem> newList = getTypeComboItems(form, items);
		comboEdit.setComboItems(newList);
		// Refreshes the entry so its rows show the new option list.
		form.getView().updateView("web_req_body");
	}

	/**
	 * Keeps metadata order. For example, items string, int and IERP_FILE give string and int when
	 * multipart is off, and string and IERP_FILE when it is on.
	 */
	private static List<ComboItem> getTypeComboItems(AbstractFormPlugin form, List<ValueMapItem> items) {
		List<ComboItem> newList = new ArrayList<>();
		if (isMultipart(form)) {
			for (ValueMapItem item : items) {
				if (isMultipartSupportedType(item.getValue())) {
					newList.add(new ComboItem(item.getName(), item.getValue()));
				}
			}
		} else {
			for (ValueMapItem item : items) {
				if (!"IERP_FILE".equals(item.getValue())) {
					newList.add(new ComboItem(item.getName(), item.getValue()));
				}
			}
		}
		return newList;
	}

	public static boolean isMultipart(AbstractFormPlugin form) {
		return D.x(form.getView().getModel().getValue("is_multipart"));
	}

	private static boolean isMultipartSupportedType(String value) {
		return "string".equals(value) || "IERP_FILE".equals(value);
	}

	/**
	 * Returns true after showing a tip for the first offending row, so a caller can stop. It
	 * returns false when multipart is off, the entry is empty, or every row passes.
	 */
	public static boolean checkMultipart(AbstractFormPlugin form) {
		if (isMultipart(form)) {
			DynamicObject dataEntity = form.getView().getModel().getDataEntity(true);
			DynamicObjectCollection reqBody = dataEntity.getDynamicObjectCollection("web_req_body");
			for (DynamicObject item : reqBody) {
				// The array check runs first, so a row that is both an array and an unsupported
				// type gets the single-value message.
				if (item.getBoolean("req_b_param_is_array")) {
					String tip = ResManager.loadKDString("multipart/form-data格式只支持单值参数", "WebApiFormPlugin_40", "isc-iscb-platform-formplugin", new Object[0]);
					form.getView().showTipNotification(tip);
					
					return true;
				}
				// A null type is rejected too, because the literal-first equals calls return false
				// for null.
				if (!isMultipartSupportedType(item.getString("req_b_param_type"))) {
					String tip = ResManager.loadKDString("multipart/form-data格式只支持字符串或苍穹附件类型参数", "WebApiFormPlugin_41", "isc-iscb-platform-formplugin", new Object[0]);
					form.getView().showTipNotification(tip);
					return true;
				}
			}
		}
		return false;
	}
}
