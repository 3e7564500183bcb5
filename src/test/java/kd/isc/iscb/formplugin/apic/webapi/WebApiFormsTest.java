package kd.isc.iscb.formplugin.apic.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormRunner;
import kd.isc.iscb.formplugin.apic.ApiEchoServer;

public class WebApiFormsTest {

	/**
	 * Rows form a tree by pid: number at the top with example SO1, customer a STRUCT, and qty
	 * under customer (pid 3) as an int array with value 3.
	 */
	private static final String BODY = "'web_req_body':[{'id':1,'pid':0,'req_b_param_name':'number','req_b_param_type':'string','req_b_param_example':'SO1'},"
			+ "{'id':3,'pid':0,'req_b_param_name':'customer','req_b_param_type':'STRUCT'},"
			+ "{'id':4,'pid':3,'req_b_param_name':'qty','req_b_param_type':'int','req_b_param_value':'3','req_b_param_is_array':true}]";

	@Test
	public void testSendsTheRequest() throws Exception {
		try (ApiEchoServer server = new ApiEchoServer()) {
			List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form':'isc_webapi_test','params':{'webapi':11},"
					+ "'data':{'isc_webapi':[{'id':11,'url':'" + server.url("/orders") + "','method':'POST',"
					+ "'web_req_header':[{'req_h_param_name':'X-Token','req_h_param_value':'abc'}],"
					+ "'web_req_param':[{'req_p_param_name':'lang','req_p_param_value':'zh'}]," + BODY + "},"
					+ "{'id':12,'url':'" + server.url("/fail") + "','method':'GET'}]},"
					+ "'steps':[{'operation':'test'}, {'value':{'webapi':12}}, {'operation':'test'}]}"));
			JSONObject body = JSON.parseObject(lines.get(0).getJSONObject("texts").getString("req_body"));
			// qty's value 3 is the first element of the array nested in customer.
			assertEquals(3, body.getJSONObject("customer").getJSONArray("qty").getIntValue(0));
			JSONObject answer = JSON.parseObject(lines.get(1).getJSONObject("texts").getString("resp_body"));
			// The lang query parameter is appended to the URL and the X-Token header is sent.
			assertEquals("/orders?lang=zh", answer.getString("path"));
			assertEquals("abc", answer.getString("x"));
			// The body the server received parses to the same JSON as the shown request body.
			assertEquals(body, JSON.parseObject(answer.getString("body")));
			// The 500 from the /fail path is shown as a notice starting with the status.
			assertTrue(lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text").startsWith("HTTP 500"));
		}
	}

	@Test
	public void multipartRules() {
		// Opened directly so a bare plugin can be bound to its view and model and WebApiFormUtil
		// called on it.
		FormRunner r = new FormRunner(JSON.parseObject("{'form':'isc_webapi','status':'EDIT','pk':11,"
				+ "'data':{'isc_webapi':[{'id':11,'is_multipart':true," + BODY + "}]}}"));
		r.open();
		AbstractFormPlugin form = new AbstractFormPlugin() {
		};
		form.setView(r.getView());
		form.setModel(r.getModel());
		WebApiFormUtil.initRequestBodyTypeCombo(form);
		// With multipart on, checkMultipart returns true and leaves a notice about the allowed
		// types.
		assertTrue(WebApiFormUtil.checkMultipart(form));
		JSONObject rec = r.getView().takeRecord();
		// The type combo then offers only string and IERP_FILE.
		assertEquals("[string, IERP_FILE]", rec.getJSONObject("controlData").getJSONObject("req_b_param_type").keySet().toString());
		assertTrue(rec.getJSONArray("notifications").getJSONObject(0).getString("text").contains("只支持字符串或"));
		// With multipart off, checkMultipart gives false and the combo no longer offers IERP_FILE.
		r.getModel().setValue("is_multipart", false);
		WebApiFormUtil.initRequestBodyTypeCombo(form);
		assertFalse(WebApiFormUtil.checkMultipart(form));
		assertFalse(r.getView().takeRecord().getJSONObject("controlData").getJSONObject("req_b_param_type").containsKey("IERP_FILE"));
	}

	@Test
	public void privacyTagsAreKeptAcrossChanges() {
		// One privacy tag, QTY with id 501.
		String data = "'isc_webapi':[{'id':11," + BODY + "}],'privacy_transdatatag':[{'id':501,'number':'QTY','name':'q'}]";
		// Steps: type (1), API 11 (2), select tree row 2, which is qty (3), open the tag list (4),
		// return tag 501 (5), follow the row 2 link (6), save (7).
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form':'isc_webapi_privacy','data':{" + data + "},'steps':["
				+ "{'value':{'type':'isc_webapi'}}, {'value':{'api':11}}, {'selectRows':{'treeentryentity':[2]}}, {'click':'privacy_num'},"
				+ "{'closed':{'action':'select_strategy','data':{'rows':[{'pk':501,'number':'QTY','name':'q'}]}}},"
				+ "{'hyperlink':{'field':'op','row':2}}, {'operation':'save'}]}"));
		assertEquals("privacy_transdatatag", lines.get(4).getJSONArray("shown").getJSONObject(0).getString("billFormId"));
		assertEquals(501, lines.get(6).getJSONArray("shown").getJSONObject(0).getIntValue("pkId"));
		String tag = lines.get(7).getJSONObject("values").getString("privacy_info_tag");
		// The saved tag nests by field path, fields.customer.fields.qty, holding privacy_num QTY.
		assertEquals("QTY", JSON.parseObject(tag).getJSONObject("fields").getJSONObject("customer").getJSONObject("fields")
				.getJSONObject("qty").getString("privacy_num"));

		// the API loses "number": the tag on qty stays, the change is told
		String changed = "'isc_webapi':[{'id':11,'web_req_body':[{'id':3,'pid':0,'req_b_param_name':'customer','req_b_param_type':'STRUCT'},"
				+ "{'id':4,'pid':3,'req_b_param_name':'qty','req_b_param_type':'int'}]}],"
				+ "'isc_webapi_privacy':[{'id':9,'type':'isc_webapi','api':{'id':11},'privacy_info_tag':" + JSON.toJSONString(tag) + "}]";
		// Record 9 holds the tag saved above, while the API body now has customer at tree row 0
		// and qty at row 1.
		lines = FormRunner.play(JSON.parseObject("{'form':'isc_webapi_privacy','status':'EDIT','pk':9,'data':{" + changed + "},"
				+ "'steps':[{'hyperlink':{'field':'op','row':1}}]}"));
		// The open tells of the change, the row 1 link names QTY, and the tree data keeps QTY on
		// qty at row 1.
		assertTrue(lines.get(0).getJSONArray("notifications").getJSONObject(0).getString("text").contains("已发生变更"));
		assertTrue(lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text").contains("QTY"));
		assertEquals("QTY", lines.get(2).getJSONObject("data").getJSONArray("treeentryentity").getJSONObject(1).getString("privacy_num"));

		// a STRUCT without children now, or stored without them, or an API body now empty: the change is told
		String customer = "{'id':3,'pid':0,'req_b_param_name':'customer','req_b_param_type':'STRUCT'}";
		// Three cases: customer with no children against the old tag, an empty body against the
		// old tag, and customer with qty against a stored tag whose customer has no fields.
		String[][] cases = {{"[" + customer + "]", tag}, {"[]", tag},
				{"[" + customer + ",{'id':4,'pid':3,'req_b_param_name':'qty','req_b_param_type':'int'}]", "{\"fields\":{\"customer\":" + JSON.parseObject(customer) + "}}"}};
		for (String[] c : cases) {
			// Each case opens record 9 in EDIT with API body c[0] and stored tag c[1].
			JSONObject open = FormRunner.play(JSON.parseObject("{'form':'isc_webapi_privacy','status':'EDIT','pk':9,'data':{'isc_webapi':[{'id':11,"
					+ "'web_req_body':" + c[0] + "}],'isc_webapi_privacy':[{'id':9,'type':'isc_webapi','api':{'id':11},'privacy_info_tag':" + JSON.toJSONString(c[1]) + "}]}}")).get(0);
			assertTrue(open.getJSONArray("notifications").getJSONObject(0).getString("text").contains("已发生变更"), open.toString());
		}
	}
}
