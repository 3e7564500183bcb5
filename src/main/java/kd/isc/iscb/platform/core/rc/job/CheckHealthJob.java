/*
 * Runs a health check over the items named by the keys of the JSON params, checking them in sorted
 * key order. The outcome is stored through Util.saveCheckRecord as four values: the time, the
 * user, the number of abnormal items and a report with one line per item. The license items read
 * the cached TenantInfo, datasource and apic_log query their own entities, and every other item
 * goes through RULES, which lists the numbers of records whose field holds a given value. An item
 * is abnormal when check returns at least one entry.
 */
package kd.isc.iscb.platform.core.rc.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Health check of the selected items (params: JSON map item -> item) against this system's records;
 * the check time, user, abnormal count and report are stored through rc.Util as the last check.
 */
public class CheckHealthJob extends Job {

	private static final long OWNER_ID = 20231001L;

	/**
	 * item -> entity, field, value: the records of the entity with that value are abnormal.
	 */
	private static final Map<String, String[]> RULES = new LinkedHashMap<>();

	static {
		// One entity can serve several items with different fields, as isc_mq_server does for
		// link_message and mq_serverstate.
		rule("link_state", "isc_database_link", "enable", "0");
		rule("link_message", "isc_mq_server", "enable", "0");
		rule("link_message2", "isc_call_api_by_mq", "enable", "0");
		rule("link_source", "isc_data_source", "enable", "0");
		rule("tps_control", "isc_tps_control", "enable", "0");
		rule("dc_params", "isc_data_copy", "enable", "0");
		rule("dc_trigger_params", "isc_data_copy_trigger", "enable", "0");
		rule("dc_triggermsg", "isc_call_api_by_evt", "enable", "0");
		rule("dc_triggermsg2", "isc_mq_bill_data_sub_reader", "enable", "0");
		rule("dc_execution", "isc_data_copy_execution", "state", "F");
		rule("dc_execlog", "isc_data_copy_exec_log", "state", "F");
		rule("serviceflow", "isc_service_flow", "enable", "0");
		rule("controlparams", "isc_param_config", "enable", "0");
		rule("mq_serverstate", "isc_mq_server", "state", "0");
		rule("meta_schema_api", "isc_apic_by_schema", "enable", "0");
		rule("dc_schema_api", "isc_apic_by_dc", "enable", "0");
		rule("dc_trigger_api", "isc_apic_by_trigger", "enable", "0");
		rule("by_vc_api", "isc_apic_by_vc", "enable", "0");
		rule("by_sf_api", "isc_apic_by_sf", "enable", "0");
		rule("apic_script", "isc_call_api_by_timer", "enable", "0");
	}

	/**
	 * Registering an item a second time overwrites its earlier rule.
	 */
	private static void rule(String item, String entity, String field, String value) {
		RULES.put(item, new String[] { entity, field, value });
	}

	public CheckHealthJob(String params, String title) {
		super(title, params);
	}

	@Override
	public long getOwnerId() {
		return OWNER_ID;
	}

	@Override
	protected void run() {
		@SuppressWarnings("unchecked")
		Map<String, Object> items = (Map<String, Object>) Json.toObject(getParams());
		List<String> lines = new ArrayList<>();
		int abnormal = 0;
		// Sorting the keys makes the report order independent of the JSON order; for example, keys
		// "tps_control" and "apic_log" report apic_log first.
		for (String item : new TreeSet<>(items.keySet())) {
			List<String> found = check(item);
			// Counts items, not findings, so an item with three findings adds one.
			abnormal += found.isEmpty() ? 0 : 1;
			lines.add(item + ": " + (found.isEmpty() ? ResManager.loadKDString("正常", "CheckHealthJob_0",
					"isc-iscb-platform-core") : StringUtil.join(found, ", ")));
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("checktime", new Date());
		values.put("checkuser", RequestContext.get().getUserName());
		values.put("abnormal", abnormal);
		values.put("report", StringUtil.join(lines, "\n"));
		// Each run stores a new batch instead of overwriting the previous one.
		Util.saveCheckRecord(values);
	}

	/**
	 * The problems found for the item, empty when none.
	 */
	private static List<String> check(String item) {
		List<String> found = new ArrayList<>();
		TenantInfo tenant;
		switch (item) {
		case "licenseinfo":
			// Uses the cached tenant, so the result reflects the license state as of the last
			// cache load.
			tenant = LicenseCache.getTenant();
			if (tenant.isExpired()) {
				found.add(String.format(ResManager.loadKDString("许可已于%s过期", "CheckHealthJob_1", "isc-iscb-platform-core"),
						D.s(tenant.getExpiredDate())));
			}
			// An expired tenant always gets this finding too, since getUnusedLicenseCount is 0
			// once expired.
			if (tenant.getUnusedLicenseCount() <= 0) {
				found.add(ResManager.loadKDString("没有未使用的许可", "CheckHealthJob_2", "isc-iscb-platform-core"));
			}
			return found;
		// link_licensestate covers every category, while mq_license looks only at MQ_SERVER
		// groups; connections in state "expired" are reported as lacking a license as well.
		case "link_licensestate":
		case "mq_license":
			tenant = LicenseCache.getTenant();
			for (AccountInfo account : tenant.getAccounts().values()) {
				for (GroupInfo group : account.getGroups().values()) {
					if ("mq_license".equals(item) && group.getCategory() != GroupCategory.MQ_SERVER) {
						continue;
					}
					for (ConnectionInfo cn : group.getConnections().values()) {
						if (!cn.hasLicense()) {
							found.add(String.format(ResManager.loadKDString("%s没有许可", "CheckHealthJob_3",
									"isc-iscb-platform-core"), cn.getNumber()));
						}
					}
				}
			}
			return found;
		case "datasource":
			// Reports every metadata schema whose group_id matches no isc_data_source record.
			for (DynamicObject schema : QueryServiceHelper.query("isc_metadata_schema", "number,group_id", null)) {
				if (!QueryServiceHelper.exists("isc_data_source", D.l(schema.get("group_id")))) {
					found.add(String.format(ResManager.loadKDString("%s没有数据源", "CheckHealthJob_4",
							"isc-iscb-platform-core"), schema.get("number")));
				}
			}
			return found;
		case "apic_log":
			// The API test and the timed call record a failure only in the description, in these words;
			// each API with failures is named once.
			QFilter failed = new QFilter("desc", "like", String.format(ResManager.loadKDString("测试失败：原因%s",
					"APITestFormPlugin_10", "isc-iscb-platform-formplugin"), "%"));
			failed.or(new QFilter("desc", "like", ResManager.loadKDString("定时调用失败：", "ApiTimerTriggerUtil_3",
					"isc-iscb-platform-core") + "%"));
			for (DynamicObject row : QueryServiceHelper.query("isc_operation_log", "number", new QFilter[] { failed })) {
				// String.valueOf turns a null number into the text "null".
				String api = String.valueOf(row.get("number"));
				// Each API is listed once, in first-seen order.
				if (!found.contains(api)) {
					found.add(api);
				}
			}
			return found;
		default:
			String[] rule = RULES.get(item);
			// The rule gives entity, field and value. The query reads number and that field, and
			// the field is compared through D.s with the value, so a record X with state F under
			// dc_execution yields "X state=F".
			for (DynamicObject row : QueryServiceHelper.query(rule[0], "number," + rule[1], null)) {
				if (rule[2].equals(D.s(row.get(rule[1])))) {
					found.add(row.get("number") + " " + rule[1] + "=" + rule[2]);
				}
			}
			return found;
		}
	}
}
