/*
 * Tests the schema tree that TreeModel builds from metadata schemas in the stub Store. The result
 * is serialized with fastjson, and the test walks the nodes' text, longText, parentid and
 * children.
 */
package kd.isc.iscb.formplugin.sf.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

class TreeModelTest {

	@Test
	void schemaTreeListsEntriesWithTheirPlainProperties() {
		Store.clear();
		// Schema 501 is in group 11. Its entryentity field points at number src_bill_entry, which
		// two schemas share: 503 in group 12 and 502 in group 11. Its files field points at
		// bos_attachment, which is not loaded.
		Store.load(JSON.parseObject("{'isc_metadata_schema': ["
				+ "{'id': 501, 'name': '源单', 'group_id': 11, 'prop_entryentity': ["
				+ "  {'prop_name': 'billno', 'prop_label': '单据编号', 'data_type': 'STRING'},"
				+ "  {'prop_name': 'files', 'data_type': 'ENTRIES', 'data_schema': 'bos_attachment'},"
				+ "  {'prop_name': 'entryentity', 'data_type': 'ENTRIES', 'data_schema': 'src_bill_entry'}]},"
				+ "{'id': 503, 'number': 'src_bill_entry', 'name': '他源明细', 'group': {'id': 12}},"
				+ "{'id': 502, 'number': 'src_bill_entry', 'name': '明细', 'full_name': '源单.明细', 'group': {'id': 11}, 'prop_entryentity': ["
				+ "  {'prop_name': 'qty', 'prop_label': '数量', 'data_type': 'DECIMAL'},"
				+ "  {'prop_name': 'subentry', 'data_type': 'ENTRIES', 'data_schema': 'src_bill_sub'}]}]}"));
		JSONObject root = (JSONObject) JSON.toJSON(new TreeModel("src_bill", 501L, "", 0));
		assertEquals("源单(src_bill)", root.get("text"));
		// The root's single child is the entryentity entry; files does not appear.
		assertEquals(1, root.getJSONArray("children").size());
		JSONObject entry = root.getJSONArray("children").getJSONObject(0);
		assertEquals("明细(entryentity)", entry.get("text"));
		// The entry's text and longText come from schema 502, the one in group 11 like the root,
		// not from 503.
		assertEquals("源单.明细", entry.get("longText"));
		// Inside the entry only qty appears. subentry points at src_bill_sub, which is not loaded.
		assertEquals(1, entry.getJSONArray("children").size());
		JSONObject qty = entry.getJSONArray("children").getJSONObject(0);
		assertEquals("数量(qty)", qty.get("text"));
		assertEquals("entryentity", qty.get("parentid"));
		// A plain property is a leaf, so it has no children key at all.
		assertNull(qty.get("children"));
	}
}
