/*
 * Drives two selector forms with FormRunner.play, which returns one JSON line for the opening, one
 * per step and then one holding the form data. The op-param selector marks the keys it is passed,
 * describes them, shows them as editable text and returns a clicked row's default. The
 * aggregate-function selector chains clicked functions with '::' and returns the chain merged into
 * its own parameters.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class SelectorsTest {

	@Test
	void opParamsSelectsPassedParamsAndReturnsDefaultsOfClickedRow() {
		// op_param arrives as a JSON string holding a string and a number; the editor text later
		// shows the number as '5', so values come back as strings.
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_op_params_selector',"
				+ "'params': {'op_param': '{\"WF\": \"true\", \"mykey\": 5}'}, 'steps': [{'row': {'entryentity': 0}}, {'click': 'btnok'}]}"));
		JSONObject open = lines.get(0);
		// Indices 8 and 9 are selected: WF is the ninth shipped row (see the next test), and
		// mykey, which no shipped row describes, lands after them with the hand-added note.
		assertEquals(JSON.parseArray("[8, 9]"), open.getJSONObject("controlData").get("entryentity"));
		assertTrue(open.getJSONObject("texts").getString("markdownap").contains("WF：是否进入工作流"));
		assertTrue(open.getJSONObject("texts").getString("markdownap").contains("mykey：非集成云提供，用户手动添加"));
		assertEquals(JSON.parseObject("{'WF': 'true', 'mykey': '5'}"), JSON.parseObject(open.getJSONObject("texts").getString("codeeditap")));
		// Row 0 is clicked before OK, so the returned op_param is that row's default alone;
		// neither WF nor mykey from the passed parameters is in it.
		assertEquals(JSON.parseObject("{'autogeneratebillno': 'true'}"),
				JSON.parseObject(lines.get(2).getJSONObject("returned").getString("op_param")));
	}

	@Test
	void opParamsOfAnEarlierOpeningDoNotStay() {
		// An opening with other keys is played first only to show that its selection does not
		// reach the next opening.
		FormRunner.play(JSON.parseObject("{'form': 'isc_op_params_selector', 'params': {'op_param': '{\"other\": 1, \"WF\": \"true\"}'}}"));
		// A value that is not JSON leaves the editor text empty and the list at its nine shipped
		// rows, with row 8 keeping its own default.
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_op_params_selector', 'params': {'op_param': 'not json'}}"));
		JSONArray rows = lines.get(1).getJSONObject("data").getJSONArray("entryentity");
		assertEquals(9, rows.size());
		assertEquals("{\"WF\": \"false\"}", rows.getJSONObject(8).get("default"));
		assertEquals("", lines.get(0).getJSONObject("texts").get("codeeditap"));
	}

	@Test
	void aggrFnChainsClickedFunctionsAndReturnsParamsOnClose() {
		// Four row clicks build the chain step by step: after the second click the editor holds
		// 'sum::', and OK returns 'sum::int::count' beside the passed x.
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_aggr_fn_selector', 'params': {'x': 1}, 'steps': ["
				+ "{'row': {'entryentity': 2}}, {'row': {'entryentity': 13}}, {'row': {'entryentity': 16}}, {'row': {'entryentity': 3}},"
				+ "{'click': 'btnok'}]}"));
		assertEquals(21, lines.get(6).getJSONObject("data").getJSONArray("entryentity").size());
		// The help text shown on opening already carries the to_eas_id(BOSTYPE) example.
		assertTrue(lines.get(0).getJSONObject("texts").getString("markdownap").contains("to_eas_id(BOSTYPE)"));
		assertEquals("sum::", lines.get(2).getJSONObject("texts").get("codeeditap"));
		assertTrue(lines.get(3).getJSONObject("texts").getString("markdownap").contains("int"));
		assertEquals(JSON.parseObject("{'x': 1, 'aggr_fn': 'sum::int::count'}"), lines.get(5).get("returned"));

		// Double-clicking row 1 and then closing without OK still returns the chosen function,
		// avg, with no other parameters.
		lines = FormRunner.play(JSON.parseObject("{'form': 'isc_aggr_fn_selector', 'steps': [{'doubleRow': {'entryentity': 1}}, {'close': null}]}"));
		assertEquals(JSON.parseObject("{'aggr_fn': 'avg'}"), lines.get(2).get("returned"));
	}
}
