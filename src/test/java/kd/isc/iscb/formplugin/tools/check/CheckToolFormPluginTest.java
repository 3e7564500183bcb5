/*
 * Tests the health-check form over fixed link, data-source, log and schema data. A report is
 * refused before any check has run, and a check with no module selected is refused. A real check
 * runs as a job behind a progress form. Its stored result is bound into the form on refresh and
 * opened by showreport.
 */
package kd.isc.iscb.formplugin.tools.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class CheckToolFormPluginTest {

	/**
	 * Each run follows the same order: showreport too early (1), check with nothing selected (2),
	 * choose the modules (3), check (4), the job's close callback (5), refresh (6) and showreport
	 * (7).
	 */
	private static List<JSONObject> play(String values) {
		return FormRunner.play(JSON.parseObject("{'data': {"
				+ "'isc_database_link': [{'id': 1, 'number': 'LINK_A', 'enable': '1'}, {'id': 2, 'number': 'LINK_B', 'enable': '0'}],"
				+ "'isc_data_source': [{'id': 10}], 'isc_operation_log': [{'id': 30, 'number': 'API_A', 'desc': "
				+ "'测试成功'}, {'id': 31, 'number': 'API_B', 'desc': '测试失败：原因x'}, {'id': 32, 'number': 'T1', 'desc': '定时调用失败：y'}],"
				+ "'isc_metadata_schema': [{'id': 20, 'number': 'S_A', 'group_id': 10}, {'id': 21, 'number': 'S_B', 'group_id': 99}]},"
				+ "'form': 'isc_health_check', 'steps': [{'operation': 'showreport'}, {'operation': 'check'}, {'value': " + values
				+ "}, {'operation': 'check'}, {'closed': {'action': 'ISC_HEALTH_CHECK'}}, {'operation': 'refresh'},"
				+ " {'operation': 'showreport'}]}"));
	}

	@Test
	void checkStoresResultsThatRefreshBinds() {
		List<JSONObject> lines = play("{'link_state': true, 'datasource': true, 'link_source': true, 'apic_log': true}");
		assertEquals("暂无报告数据,请先进行检测", lines.get(1).getJSONArray("notifications").getJSONObject(0).get("text"));
		assertEquals("请先选择检测模块", lines.get(2).getJSONArray("notifications").getJSONObject(0).get("text"));
		assertEquals("isc_job_progress", lines.get(4).getJSONArray("shown").getJSONObject(0).get("formId"));
		JSONObject values = lines.get(6).getJSONObject("values");
		// The report has one "key: findings" line per item, sorted by key. LINK_B is disabled.
		// S_B's group 99 matches no data source, since only 10 exists. API_B and T1 are listed
		// because their descriptions record failures, while API_A does not appear.
		assertEquals("apic_log: API_B, T1\ndatasource: S_B没有数据源\nlink_source: 正常\nlink_state: LINK_B enable=0", values.get("report"));
		// Three items (apic_log, datasource and link_state) report findings other than 正常, so
		// abnormal is 3.
		assertEquals(3, values.get("abnormal"));
		assertTrue(values.get("checktime") instanceof java.util.Date);
		assertEquals("isc_health_report", lines.get(7).getJSONArray("shown").getJSONObject(0).get("formId"));
	}

	@Test
	void licenceItemsReportTheRefusedLicence() {
		// With no licence, licenseinfo reports the expiry and every link is listed as unlicensed,
		// including the disabled LINK_B.
		String report = play("{'licenseinfo': true, 'link_licensestate': true}").get(6).getJSONObject("values").getString("report");
		assertTrue(report.contains("licenseinfo: 许可已于"), report);
		assertTrue(report.contains("link_licensestate: LINK_A没有许可, LINK_B没有许可"), report);
	}
}
