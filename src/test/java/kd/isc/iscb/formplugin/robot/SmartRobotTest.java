/*
 * Covers the smart robot list, the cloud robot picker, the chat form and the script parse form,
 * each played over a session built by session. The list enables robots by writing gai_prompt rows
 * under the robot's id, sets a language model from a chosen aicc_instance, and opens the picker
 * with the ids the cloud list call returns. The picker's ok updates the robot with the same number
 * or creates a disabled one. Chat and parse answer only through an enabled gai_prompt 1001, and
 * chat sends schema descriptions built from isc_metadata_schema.
 */
package kd.isc.iscb.formplugin.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormRunner;
import kd.bos.stub.Store;

class SmartRobotTest {
	/**
	 * Shared prefix of the cloud calls; the session's cloud key maps the list call and the by-id
	 * call to their canned answers.
	 */
	static final String CLOUD = "kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/";

	/** Two robots (1001 is the data copy script robot), a source schema with an entry and a target schema. */
	static JSONObject session(String form, String steps) {
		// 501's ENTRIES property names src_bill_entry, which is found as schema 502 in group 11,
		// 501's group_id; the cloud answer for 9001 spells the variable type as vartype.
		JSONObject s = JSON.parseObject("{'data': {"
				+ "'isc_smart_robot': [{'id': 1001, 'number': 'ISCB_DataCopyTransScriptEX', 'name': '转换助手', 'enable': '0',"
				+ "  'var_configs': [{'var': 'src', 'var_type': 'String'}, {'var': 'tar', 'var_type': 'String'}]},"
				+ " {'id': 1002, 'number': 'ISCB_Other', 'name': '其他助手', 'enable': '0'}],"
				+ "'aicc_instance': [{'id': 7, 'enable': '1', 'status': 'C', 'service': {'id': 70, 'number': 'gpt-4o'}}],"
				+ "'isc_metadata_schema': ["
				+ " {'id': 501, 'group_id': 11, 'prop_entryentity': ["
				+ "   {'prop_name': 'billno', 'prop_label': '单据编号', 'data_type': 'STRING'},"
				+ "   {'prop_name': 'entryentity', 'prop_label': '明细', 'data_type': 'ENTRIES', 'data_schema': 'src_bill_entry'}]},"
				+ " {'id': 502, 'number': 'src_bill_entry', 'group': {'id': 11}, 'prop_entryentity': ["
				+ "   {'prop_name': 'qty', 'prop_label': '数量', 'data_type': 'DECIMAL'},"
				+ "   {'prop_name': 'material', 'prop_label': '物料', 'data_type': 'BASEDATA', 'data_schema': 'bd_material'}]},"
				+ " {'id': 601, 'prop_entryentity': ["
				+ "   {'prop_name': 'number', 'prop_label': '编码', 'data_type': 'STRING'}]}]},"
				+ "'cloud': {'" + CLOUD + "KD_ISC_GET_CLOUD': [{'id': 9001}, {'id': 9002}],"
				+ " '" + CLOUD + "KD_ISC_GET_CLOUD_BYID': [{'id': 9001, 'number': 'ISCB_DataCopyTransScriptEX', 'name': '转换助手V2',"
				+ "   'var_configs': [{'var': 'src', 'vartype': 'String'}]},"
				+ "  {'id': 9002, 'number': 'ISCB_New', 'name': '新助手', 'model_style': 'CREATIVE', 'var_configs': []}]},"
				+ "'params': {'source_schema': 501, 'target_schema': 601}}");
		// form and steps are put in after parsing, so tests can change the session before playing
		// it.
		s.put("form", form);
		s.put("steps", JSON.parseArray(steps));
		return s;
	}

	@Test
	void listEnablesDisablesSetsServerAndOpensCloudRobots() {
		// Trace: enable both robots, set the server from instance 7, then disable 1002 and call
		// update_cloud.
		List<JSONObject> lines = FormRunner.play(session("isc_smart_robot", "[{'select': [1001, 1002]}, {'operation': 'enable'},"
				+ "{'operation': 'set_server'}, {'closed': {'action': 'aicc_instance', 'data': {'rows': [{'pk': 7}]}}},"
				+ "{'select': [1002]}, {'operation': 'disable'}, {'operation': 'update_cloud'}]"));
		// Enabling copies robot 1001 into gai_prompt under the same id, with its name, both
		// variables and one output variable.
		DynamicObject prompt = Store.get("gai_prompt", 1001L);
		assertEquals("转换助手", prompt.getString("name"));
		assertEquals("1", prompt.getString("enable"));
		assertEquals(2, prompt.getDynamicObjectCollection("var_configs").size());
		assertEquals("prompt_output", prompt.getDynamicObjectCollection("out_var_configs").get(0).getString("out_var"));
		// At the end 1002 has no gai_prompt row.
		assertNull(Store.get("gai_prompt", 1002L));
		// Instance 7's service number is written to the robot as language_model.
		assertEquals("gpt-4o", Store.get("isc_smart_robot", 1002L).getString("language_model"));
		assertEquals("服务实例设置成功。", lines.get(4).getJSONArray("notifications").getJSONObject(0).getString("text"));
		JSONObject shown = lines.get(7).getJSONArray("shown").getJSONObject(0);
		assertEquals("isc_smart_cloudrobot_list", shown.getString("formId"));
		// The picker receives both ids from the list call.
		assertEquals(2, shown.getJSONObject("params").getJSONArray("data").size());
	}

	@Test
	void cloudRobotOkUpdatesByNumberOrCreatesDisabledRobot() {
		// The first ok, with both rows chosen, answers with the select-data message; the second,
		// with row 0 alone, closes and returns 'ok'.
		JSONObject s = session("isc_smart_cloudrobot_list", "[{'selectRows': {'entryentity': [0, 1]}}, {'operation': 'ok'},"
				+ "{'selectRows': {'entryentity': [0]}}, {'operation': 'ok'}]");
		// Robot 1001 starts enabled here, and its gai_prompt row takes the new name as well.
		s.getJSONObject("data").getJSONArray("isc_smart_robot").getJSONObject(0).put("enable", "1");
		s.put("params", JSON.parseObject("{'data': [{'id': 9001}, {'id': 9002}]}"));
		List<JSONObject> lines = FormRunner.play(s);
		assertTrue(lines.get(2).toString().contains("请选择要执行的数据。"));
		assertEquals("ok", lines.get(4).get("returned"));
		DynamicObject robot = Store.get("isc_smart_robot", 1001L);
		assertEquals("转换助手V2", robot.getString("name"));
		// The cloud answer has no model_style, so the robot gets BALANCE; vartype is stored as
		// var_type.
		assertEquals("BALANCE", robot.getString("model_style"));
		assertEquals("String", robot.getDynamicObjectCollection("var_configs").get(0).getString("var_type"));
		assertEquals("转换助手V2", Store.get("gai_prompt", 1001L).getString("name"));

		// Row 1, number ISCB_New, matches no robot, so a new one is created, disabled, with the
		// cloud's CREATIVE style.
		s.put("steps", JSON.parseArray("[{'selectRows': {'entryentity': [1]}}, {'operation': 'ok'}]"));
		FormRunner.play(s);
		List<DynamicObject> created = Store.find("isc_smart_robot", new kd.bos.orm.query.QFilter[]{
				new kd.bos.orm.query.QFilter("number", "=", "ISCB_New")});
		assertEquals("0", created.get(0).getString("enable"));
		assertEquals("CREATIVE", created.get(0).getString("model_style"));
	}

	@Test
	void chatAnswersOnlyThroughTheEnabledRobotWithSchemaDescriptions() {
		String chat = "[{'value': {'chat': '数量乘2'}}, {'operation': 'ok'}, {'value': {'chat': '加上编码'}}, {'operation': 'ok'},"
				+ "{'operation': 'clear'}, {'value': {'chat': '重来'}}, {'operation': 'ok'}]";
		List<JSONObject> off = FormRunner.play(session("isc_smart_robot_chat", chat));
		// With no enabled prompt 1001 the answer says so; message holds one 'P：' line for the
		// question and one 'AI：' line for the answer.
		assertEquals("P：数量乘2\nAI：提示词(id=1001)不存在或未启用。\n", off.get(2).getJSONObject("values").get("message"));

		// Enabling 1001 through the list form stores its gai_prompt row.
		FormRunner.play(session("isc_smart_robot", "[{'select': [1001]}, {'operation': 'enable'}]"));
		JSONObject s = session("isc_smart_robot_chat", chat);
		// The stored row is put into the chat session's data so the chat play finds the enabled
		// prompt.
		s.getJSONObject("data").put("gai_prompt", java.util.Collections.singletonList(Store.toJson(Store.get("gai_prompt", 1001L))));
		List<JSONObject> lines = FormRunner.play(s);
		String two = lines.get(4).getJSONObject("values").getString("message");
		// Each answer names the prompt and the round, and a blank line separates the turns.
		assertTrue(two.startsWith("P：数量乘2\nAI：转换助手（第1轮）：数量乘2\n"));
		assertTrue(two.contains("\n\nP：加上编码\nAI：转换助手（第2轮）：加上编码\n"));
		// src holds schema 501 as a JSON string: each property maps to label(type), entry
		// properties nest under the entry with the entry label as prefix, and BASEDATA adds its
		// data_schema after a colon.
		assertTrue(two.contains("{\\\"billno\\\":\\\"单据编号(STRING)\\\",\\\"entryentity\\\":{\\\"qty\\\":\\\"明细.数量(DECIMAL)\\\""));
		assertTrue(two.contains("\\\"material\\\":\\\"明细.物料(BASEDATA:bd_material)\\\"}}"));
		assertTrue(two.contains("\"tar\":\"{\\\"number\\\":\\\"编码(STRING)\\\"}\""));
		// clear empties the message but keeps counting rounds, so the next answer is round 3.
		assertTrue(lines.get(7).getJSONObject("values").getString("message").startsWith("P：重来\nAI：转换助手（第3轮）：重来"));
	}

	@Test
	void parseSendsScriptOnOpenAndResendReturnsItOnOk() {
		// Opening sends the script param a = 1; at once, resend sends the edited b = 2;, and ok
		// returns the edited script.
		JSONObject s = session("isc_smart_robot_parse", "[{'value': {'script': 'b = 2;'}}, {'operation': 'resend'}, {'operation': 'ok'}]");
		s.getJSONObject("data").put("gai_prompt", JSON.parseArray("[{'id': 1001, 'name': '检查助手', 'enable': '1'}]"));
		s.getJSONObject("params").put("script", "a = 1;");
		List<JSONObject> lines = FormRunner.play(s);
		// The report starts with the prompt name and the script, followed by a variables line.
		assertTrue(lines.get(0).getJSONObject("values").getString("report").startsWith("检查助手：a = 1;\n变量："));
		assertTrue(lines.get(2).getJSONObject("values").getString("report").startsWith("检查助手：b = 2;"));
		assertEquals("b = 2;", lines.get(3).get("returned"));

		// With no script param and an empty editor, resend only tips, and no report is written.
		s.put("params", new JSONObject());
		s.put("steps", JSON.parseArray("[{'operation': 'resend'}]"));
		lines = FormRunner.play(s);
		assertEquals("请输入脚本", lines.get(1).getJSONArray("notifications").getJSONObject(0).get("text"));
		assertNull(lines.get(2).getJSONObject("data").get("report"));
	}
}
