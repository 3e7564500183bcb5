/*
 * Tests the RPA flow picker, which lists flows passed in as a form parameter and returns the
 * chosen one. Selecting or double-clicking a row returns it with its fields renamed and closes the
 * picker, as the double-click replay shows.
 */
package kd.isc.iscb.formplugin.sf.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class RPAFlowFormPluginTest {

	@Test
	void releasedFlowsListedAndOneRowOrDoubleClickReturnsIt() {
		// f2 is a draft, so only f1 and f3 are listed, and list row 1 is f3.
		JSONObject s = JSON.parseObject("{'form': 'isc_rpa_flow_list', 'params': {'rpa_flow_list': ["
				+ "{'id': 'f1', 'procLabel': '开票', 'workStatus': 'release'},"
				+ "{'id': 'f2', 'workStatus': 'draft'},"
				+ "{'id': 'f3', 'procCode': 'P003', 'procLabel': '对账', 'procVer': '2.0', 'workStatus': 'release'}]},"
				+ "'steps': [{'selectRows': {'entryentity': [0, 1]}}, {'operation': 'select'},"
				+ "{'selectRows': {'entryentity': [1]}}, {'operation': 'select'}]}");
		List<JSONObject> lines = FormRunner.play(s);
		assertEquals(2, lines.get(5).getJSONObject("data").getJSONArray("entryentity").size());
		// Selecting two rows and pressing select returns nothing.
		assertNull(lines.get(2).get("returned"));
		// procCode, procLabel and procVer come back as number, name and version.
		assertEquals(JSON.parseObject("{'id': 'f3', 'number': 'P003', 'name': '对账', 'version': '2.0'}"), lines.get(4).get("returned"));

		// The same session is replayed with a double-click in place of the earlier steps.
		s.put("steps", JSON.parseArray("[{'doubleRow': {'entryentity': 0}}]"));
		lines = FormRunner.play(s);
		assertEquals("开票", lines.get(1).getJSONObject("returned").get("name"));
		assertEquals(Boolean.TRUE, lines.get(1).get("closed"));
	}
}
