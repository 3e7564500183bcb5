/*
 * Checks the isc_convert_code form and the converters behind it. Curl text becomes an ISC script
 * built on http.request and converts back to the same request, and equal source and target types
 * are refused. HttpItem's curl option parsing, curl generated from a script, and a generated
 * script run against ApiEchoServer are checked directly.
 */
package kd.isc.iscb.formplugin.apic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;
import kd.isc.iscb.platform.core.api.ScriptApiExecutor;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.except.IscBizException;

public class ConvertCodeFormPluginTest {

	/**
	 * A PUT with a query string, a header whose value holds an escaped double quote, and a
	 * single-quoted body whose apostrophe is written shell-style as '\'', decoding to
	 * {"name":"it's"}.
	 */
	private static final String CURL = "curl -X PUT 'http://127.0.0.1:9/api/users?page=1&size=2' \\\n"
			+ " -H 'Content-Type: application/json' -H \"X-Token: a\\\"b\" --data '{\"name\":\"it'\\''s\"}'";

	private static String text(JSONObject line, String key) {
		return line.getJSONObject("texts").getString(key);
	}

	@Test
	public void convertsCurlToScriptAndBack() {
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form':'isc_convert_code','steps':["
				+ "{'value':{'src_code_type':'curl'}}, {'text':{'src_code_editor':" + JSON.toJSONString(CURL) + "}},"
				+ "{'operation':'convert'}, {'operation':'goto_script'}, {'value':{'tar_code_type':'curl'}},"
				+ "{'text':{'src_code_editor':''}}, {'operation':'convert'}]}"));
		String script = text(lines.get(3), "tar_code_editor");
		assertTrue(script.contains("http.request(\"PUT\", url, header, body)"), script);
		// goto_script opens the script editor form.
		assertEquals("isc_script_editorv2", lines.get(4).getJSONArray("shown").getJSONObject(0).getString("formId"));
		// Choosing curl as target switches the source type to isc.
		assertEquals("isc", lines.get(5).getJSONObject("values").getString("src_code_type"));
		// Converting with an empty source editor gives this notice.
		assertEquals("传入的集成云脚本为空", lines.get(7).getJSONArray("notifications").getJSONObject(0).getString("text"));

		List<JSONObject> back = FormRunner.play(JSON.parseObject("{'form':'isc_convert_code','steps':["
				+ "{'value':{'src_code_type':'isc'}}, {'text':{'src_code_editor':" + JSON.toJSONString(script) + "}},"
				+ "{'operation':'convert'}]}"));
		// back.get(3) is the convert of the generated script; parsing its curl must give the first
		// command's URL, headers and body.
		HttpItem item = new HttpItem(text(back.get(3), "tar_code_editor"));
		HttpItem first = new HttpItem(CURL);
		assertEquals("PUT", item.getMethod());
		assertEquals(first.getUrl(), item.getUrl());
		assertEquals("a\"b", item.getHeaders().get("X-Token"));
		assertEquals(first.getHeaders(), item.getHeaders());
		assertEquals("{\"name\":\"it's\"}", item.getBody());
	}

	@Test
	public void sameTypesAreRefused() {
		// A stored record opened in EDIT with curl as both source and target.
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form':'isc_convert_code','status':'EDIT','pk':1,"
				+ "'data':{'isc_convert_code':[{'id':1,'src_code_type':'curl','tar_code_type':'curl'}]},"
				+ "'steps':[{'operation':'convert'}]}"));
		assertEquals("相同代码类型不需要转换", lines.get(1).getJSONArray("notifications").getJSONObject(0).getString("text"));
	}

	@Test
	public void curlDefaultsAndScriptVariables() {
		// -d pairs joined by & move into the query when -G is given, and the method is GET.
		HttpItem get = new HttpItem("curl http://h/x -d a=1 -d b=2 -G");
		assertEquals("GET", get.getMethod());
		assertEquals("http://h/x?a=1&b=2", get.getUrl());
		// --data-raw without -X means POST, and --url supplies the address.
		assertEquals("POST", new HttpItem("curl --url http://h/x --data-raw 1").getMethod());
		// -I means HEAD, -e sets the Referer header, and --cacert is accepted.
		HttpItem head = new HttpItem("curl http://h/x --cacert ca.pem -I -e http://r");
		assertEquals("HEAD http://h/x http://r", head.getMethod() + " " + head.getUrl() + " " + head.getHeaders().get("Referer"));
		// --form is refused with this message.
		assertEquals("不支持curl选项--form，脚本无法发送此类请求",
				assertThrows(IscBizException.class, () -> new HttpItem("curl http://h/x --form a=b")).getMessage());

		// Script variables resolve: host plus '/items/' plus 7 forms the URL, h supplies the
		// headers, and the lower-case method becomes DELETE.
		HttpItem read = Util.generateHttpItemFromIscScript("var host = 'http://h';\nvar h = {Accept: 'text/plain'};\n"
				+ "return http.request('delete', host + '/items/' + 7, h);");
		// The generated curl quotes the URL and puts each header on a continued line indented by
		// two spaces.
		assertEquals("curl -X DELETE 'http://h/items/7' \\\n  -H 'Accept: text/plain'", new CurlGenerator().generate(read));
	}

	@Test
	public void generatedScriptMakesTheRequest() throws Exception {
		try (ApiEchoServer server = new ApiEchoServer()) {
			// The script is generated from this curl command rather than written by hand.
			HttpItem item = new HttpItem("curl -X POST '" + server.url("/orders?lang=zh") + "' -H 'X-Token: t9' "
					+ "-H 'Content-Type: application/json' -d '{\"qty\":2}'");
			// Runs the generated script with null input; the answer is the echo server's JSON
			// text.
			Object answer = ScriptApiExecutor.execute(new IscHttpFuncGenerator().generate(item), null);
			JSONObject request = server.requests.get(0);
			assertEquals("POST", request.getString("method"));
			assertEquals("/orders?lang=zh", request.getString("path"));
			assertEquals("t9", request.getString("x"));
			assertEquals("{\"qty\":2}", request.getString("body"));
			// The echoed X-Token in the answer proves the header was sent.
			assertEquals("t9", JSON.parseObject((String) answer).getString("x"));
		}
	}
}
