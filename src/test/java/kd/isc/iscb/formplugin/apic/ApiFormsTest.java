package kd.isc.iscb.formplugin.apic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.mvc.FormRunner;
import kd.bos.stub.Store;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.platform.core.api.CronExpression;
import kd.isc.iscb.platform.core.api.TimerParam;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;

public class ApiFormsTest {

	/**
	 * Two users, and only user 2 has a password; it serves as the proxy user and as the timer's
	 * job user.
	 */
	private static final String USERS = "'bos_user':[{'id':1,'number':'admin','name':'A'},"
			+ "{'id':2,'number':'zhang','name':'Z','password':'pw2'}]";

	/**
	 * Text of the first notification on a recorded line.
	 */
	private static String note(JSONObject line) {
		return line.getJSONArray("notifications").getJSONObject(0).getString("text");
	}

	@Test
	public void callerNumberIsChecked() {
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form':'isc_api_caller','steps':["
				+ "{'value':{'number':'crm-01'}}, {'operation':'save'}, {'value':{'number':'crm_01'}}, {'operation':'save'}]}"));
		assertEquals("编码只能包含字母、数字、下划线", note(lines.get(1)));
		assertTrue(lines.get(2).getBooleanValue("cancelled"));
		assertFalse(lines.get(4).containsKey("cancelled"));
		assertEquals(1, Store.list("isc_api_caller").size());
	}

	@Test
	public void importFieldReturnsText() {
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form':'isc_import_field','steps':["
				+ "{'text':{'codeeditap':'id\\nnumber'}}, {'click':'btn_ok'}]}"));
		// Clicking OK returns the editor text under inputStr and closes the form.
		assertEquals("id\nnumber", lines.get(2).getJSONObject("returned").getString("inputStr"));
		assertTrue(lines.get(2).getBooleanValue("closed"));
	}

	@Test
	public void unpublishedApiRunsInProcess() {
		// not_publish makes the script API run in process; the ISC_TEST_PASSWORD property is the
		// test password checked by btnok.
		List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form':'isc_api_test','properties':{'ISC_TEST_PASSWORD':'s3'},"
				+ "'params':{'name':'sum','url':'http://127.0.0.1/kapi/app/iscb/order_sum','not_publish':true,"
				+ "'apiEntityType':'isc_apic_by_script','apiNumber':'order_sum','apiPkValue':31,'param':'{\"items\":[2,5]}'},"
				+ "'data':{" + USERS + ",'isc_apic_by_script':[{'id':31,'number':'order_sum',"
				+ "'script':'return {total: input.items[0] + input.items[1]};'}]},"
				+ "'steps':[{'value':{'password':'bad'}}, {'operation':'btnok'}, {'value':{'password':'s3'}}, {'operation':'btnok'}]}"));
		// The first btnok, with the wrong password, ends in an exception.
		assertTrue(lines.get(2).getString("exception").contains("集成云测试密码为空或不正确"));
		// The script sums items [2,5], so total is 2 + 5 = 7.
		assertEquals(7, JSON.parseObject(lines.get(4).getJSONObject("texts").getString("output")).getIntValue("total"));
		// The successful test is written to the operation log.
		assertEquals("测试成功", Store.list("isc_operation_log").get(0).getString("desc"));
	}

	@Test
	public void unknownApiFails() {
		// Calls the dispatcher directly with a URL that names no stored API.
		WebApiContext ctx = new WebApiContext();
		ctx.setRequestURL("http://127.0.0.1/kapi/app/iscb/no_such");
		ApiResult result = new CommonApiDispatcher().doMicroService(ctx);
		assertFalse(result.getSuccess());
		assertTrue(result.getMessage().contains("no_such"), result.getMessage());
	}

	@Test
	public void publishedApiIsPostedWithToken() throws Exception {
		try (ApiEchoServer server = new ApiEchoServer()) {
			// %s takes the steps, so the same session can be played again with none; url_editable
			// lets a step change the URL, and link 41 supplies app1.
			String session = "{'form':'isc_api_test','signIn':true,'properties':{'ISC_TEST_PASSWORD':'s3'},"
					+ "'params':{'name':'add','url':'" + server.url("/kapi/order_add") + "','url_editable':true,'link_id':41,'param':'{\"n\":1}'},"
					+ "'data':{" + USERS + ",'isc_database_link':[{'id':41,'app_id':'app1'}]},'steps':[%s]}";
			List<JSONObject> lines = FormRunner.play(JSON.parseObject(String.format(session,
					"{'value':{'password':'s3'}}, {'value':{'proxy_user':2}}, {'value':{'proxy_user_pwd':'bad'}},"
							+ "{'operation':'btnok'}, {'value':{'proxy_user_pwd':'pw2'}}, {'value':{'url':'" + server.url("/kapi/order_edit") + "'}},"
							+ "{'operation':'btnok'}")));
			assertTrue(lines.get(4).getString("exception").contains("代理用户密码错误"));
			// Only the second btnok reaches the server, so request 0 is it, posted to the edited
			// path with the param text as body.
			JSONObject request = server.requests.get(0);
			assertEquals("{\"n\":1}", request.getString("body"));
			assertEquals("/kapi/order_edit", request.getString("path"));
			assertNotNull(request.getString("token"));
			// The token the server received equals the one echoed back in the form's output.
			assertEquals(request.getString("token"),
					JSON.parseObject(lines.get(7).getJSONObject("texts").getString("output")).getString("token"));
			// the credentials are cached and prefilled on the next open
			lines = FormRunner.play(JSON.parseObject(String.format(session, "")));
			assertEquals("pw2", lines.get(0).getJSONObject("values").getString("proxy_user_pwd"));
		}
	}

	@Test
	public void timerCallsTheApiWhileEnabled() throws Exception {
		try (ApiEchoServer server = new ApiEchoServer()) {
			// Built and stepped by hand so the test can wait between operations.
			FormRunner r = new FormRunner(JSON.parseObject("{'form':'isc_call_api_by_timer','data':{" + USERS + "}}"));
			r.open();
			// A cron firing every second, interval 0, job user 2, and a script that GETs /ping on
			// the echo server.
			r.step(JSON.parseObject("{'value':{'number':'T1','name':'t','start_time':'2024-01-01 00:00:00',"
					+ "'end_time':'2099-01-01 00:00:00','interval':'0','cron_expr':'* * * * * ?','exe_job_user':'zhang',"
					+ "'format_script_tag':'return http.request(\"GET\", \"" + server.url("/ping") + "\", {}, null);'}}"));
			// Enabling an unsaved record is refused with this notice.
			assertEquals("请先保存数据", note(r.step(JSON.parseObject("{'operation':'enable'}"))));
			r.step(JSON.parseObject("{'operation':'save'}"));
			r.step(JSON.parseObject("{'operation':'enable'}"));
			// Waits 2.5 seconds so the every-second cron fires at least once.
			Thread.sleep(2500);
			r.step(JSON.parseObject("{'operation':'disable'}"));
			int calls = server.requests.size();
			assertTrue(calls >= 1, "calls " + calls);
			// Another 1.5 seconds after disabling must bring no new request.
			Thread.sleep(1500);
			assertEquals(calls, server.requests.size());
			DynamicObject log = Store.list("isc_operation_log").get(0);
			assertTrue(log.getString("desc").startsWith("定时调用成功"), log.getString("desc"));
			// The log's creator is 2, the job user's id in USERS.
			assertEquals(2L, log.getLong("creator"));
		}
	}

	@Test
	public void cronFromIntervalRunsOnItsTimes() {
		// Start time 2024-03-01 08:07:30.000.
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 1, 8, 7, 30);
		c.set(Calendar.MILLISECOND, 0);
		// With a 15-minute interval the start's second 30 and minute 7 become "30 7/15 * * * ?",
		// every 15 minutes from minute 7 of each hour.
		String cron = DataCopyTaskUtil.buildCron("15", DataCopyTaskUtil.getTimeSpan(c.getTimeInMillis()));
		assertEquals("30 7/15 * * * ?", cron);
		TimerParam p = new TimerParam(cron, c.getTime(), null, "15");
		long next = p.next(c.getTimeInMillis());
		// The next run after 08:07:30 is 08:22:30, fifteen minutes on.
		assertEquals(c.getTimeInMillis() + 15 * 60000L, next);
		// A 120-minute interval becomes every 2 hours from hour 0, still at minute 7 second 30.
		assertEquals("30 7 0/2 * * ?", DataCopyTaskUtil.buildCron("120", DataCopyTaskUtil.getTimeSpan(c.getTimeInMillis())));
		// The end is 09:07:30, before the next midnight, so a daily midnight cron has no run left
		// and next gives -1.
		assertEquals(-1, new TimerParam("0 0 0 * * ?", c.getTime(), new java.util.Date(c.getTimeInMillis() + 3600000L), "0")
				.next(c.getTimeInMillis()));
		c.set(2024, Calendar.MARCH, 2, 12, 0, 0); // Saturday noon, the first time named after Friday morning
		// Month names match in any case and the day range SAT-MON wraps past the end of the week;
		// the search starts from 08:22:30.
		assertEquals(c.getTimeInMillis(), new CronExpression("0 0 12 ? jan,MAR SAT-MON").next(next, Long.MAX_VALUE));
	}
}
