/*
 * Tests three form helpers against an in-memory host view. The first opens a field-picking form
 * chosen by the data source's connection type. The second writes batch field-selector results into
 * entry rows, and the third fills a notice-method combo by target system. Each test builds a fresh
 * view with view() and reads the outcome back from view.takeRecord(), a JSON of the forms shown
 * and the control data set.
 */
package kd.isc.iscb.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class FormUtilsTest {

	/** A host view of a message integration form with an entry of selected fields. */
	private static FormView view() {
		// Declares notice_method as a combo and fields as an entry grid, the two controls the
		// tests address.
		FormView view = new FormView(JSON.parseObject("{'controls': {'notice_method': 'ComboEdit', 'fields': 'EntryGrid'}}"),
				new FormShowParameter());
		// The model holds a new isc_msg_object record, so getDataEntity(true) in the batch test
		// reaches its "fields" entry.
		view.setModel(new FormDataModel(view, BusinessDataServiceHelper.newDynamicObject("isc_msg_object")));
		return view;
	}

	@Test
	void entryFilterOpensPropertyTreeOnlyForSelfOrIerpSources() {
		// Cleared first so records loaded elsewhere cannot answer the lookups by id.
		Store.clear();
		// group_id ties schema 501 to source 11 (ierp) and schema 601 to source 12 (db); the
		// connection type of that source decides the form opened.
		Store.load(JSON.parseObject("{'isc_data_source': [{'id': 11, 'connection_type': 'ierp'}, {'id': 12, 'connection_type': 'db'}],"
				+ "'isc_metadata_schema': [{'id': 501, 'group_id': 11}, {'id': 601, 'group_id': 12}]}"));
		// An empty plugin is enough; the test only gives it the view that records the shown forms.
		AbstractFormPlugin plugin = new AbstractFormPlugin() {
		};
		FormView view = view();
		plugin.setView(view);
		Map<String, Object> param = new HashMap<>();
		// Schema 501 leads to an ierp source: the property tree is expected, and "$type" = "src"
		// is written into the param map passed in.
		EntryFilterUtil.showFormByConnType(plugin, 501, param, "filter");
		EntryFilterUtil.showFormByConnType(plugin, 601, new HashMap<String, Object>(), "filter");
		// Both calls land in one record in call order: index 0 for schema 501, index 1 for 601.
		JSONObject shown = view.takeRecord();
		assertEquals("isc_meta_property_tree", shown.getJSONArray("shown").getJSONObject(0).get("formId"));
		assertEquals("src", param.get("$type"));
		assertEquals("isc_meta_properties", shown.getJSONArray("shown").getJSONObject(1).get("formId"));
		assertEquals("filter", shown.getJSONArray("shown").getJSONObject(1).get("callback"));
	}

	@Test
	void batchSelectorsFillTheRowOrAddNewFieldsOnce() {
		FormView view = view();
		// The live entry collection, so rows added here and by the helper are both seen by the
		// asserts.
		DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection("fields");
		rows.addNew().set("field", "a");
		rows.addNew();
		// $row 1 points at the empty second row, which is filled in place from the single result
		// (full_name B becomes desc).
		BatchSelectorsUtil.setReturnListValues(view, JSON.parseObject("{'$row': 1, 'resultList': ["
				+ "{'full_number': 'b', 'full_name': 'B', 'data_type': 'STRING'}]}"), "fields", "field", "desc", "type");
		assertEquals("B", rows.get(1).getString("desc"));
		rows.addNew();
		// Row 0 already holds a and e is typed ENTRIES; a size of 3 with c/DATE in row 2 means
		// only c is taken, into the target row, and nothing is appended.
		BatchSelectorsUtil.setReturnListValues(view, JSON.parseObject("{'$row': 2, 'resultList': ["
				+ "{'full_number': 'a', 'data_type': 'STRING'}, {'full_number': 'e', 'data_type': 'ENTRIES'},"
				+ "{'full_number': 'c', 'full_name': 'C', 'data_type': 'DATE'}]}"), "fields", "field", "desc", "type");
		assertEquals(3, rows.size());
		assertEquals("c", rows.get(2).getString("field"));
		assertEquals("DATE", rows.get(2).getString("type"));
	}

	@Test
	void noticeMethodsFollowTheTargetSystem() {
		FormView view = view();
		// For "erp" the combo gets three items keyed by value, each with its caption.
		MsgUtil.setNoticeMethod("erp", view);
		assertEquals(JSON.parseObject("{'message': '消息', 'todo': '待办', 'warning': '预警'}"),
				view.takeRecord().getJSONObject("controlData").get("notice_method"));
		// An unknown system gives an empty item map rather than an error.
		MsgUtil.setNoticeMethod("unknown", view);
		assertEquals(new JSONObject(), view.takeRecord().getJSONObject("controlData").get("notice_method"));
		// A message number is "PC-ISC-MSG-" followed by exactly 21 digits.
		assertTrue(MsgUtil.getMsgNumber().matches("PC-ISC-MSG-\\d{21}"));
	}
}
