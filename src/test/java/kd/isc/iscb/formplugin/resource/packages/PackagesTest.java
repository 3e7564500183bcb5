/*
 * Exercises resource packages: a package form holding data copy and service flow records, up to
 * the count set by the isc_packages_limit property, and a list form whose export runs a job that
 * writes a zip. session wraps the shared DATA with a limit of 2, a form key and steps. The last
 * test starts a blocking job keyed export:abc and shows that a second export opens that running
 * job's progress form.
 */
package kd.isc.iscb.formplugin.resource.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;

class PackagesTest {

	/**
	 * Package P1 already holds rows for 101 and 201; record 102 has no number and no modify time.
	 */
	private static final String DATA = "{'bos_objecttype': [{'id': 'isc_data_copy'}, {'id': 'isc_service_flow'}],"
			+ "'isc_data_copy': [{'id': 101, 'number': 'DC001', 'modifytime': '2024-01-01 10:00:00'},"
			+ " {'id': 102}], 'isc_service_flow': [{'id': 201, 'number': 'SF001'}],"
			+ "'isc_res_packages': [{'id': 1, 'number': 'P1', 'entryentity': [{'id': 11, 'res_type': {'id': 'isc_data_copy'}, 'res_pk': 101},"
			+ " {'id': 12, 'res_type': {'id': 'isc_service_flow'}, 'res_pk': 201}]}]}";

	/**
	 * The limit is given as the string '2' and comes back as the number 2 in the selector params.
	 */
	private static JSONObject session(String form, String steps) {
		return JSON.parseObject("{'properties': {'isc_packages_limit': '2'}, 'data': " + DATA + ", 'form': '" + form
				+ "', 'steps': " + steps + "}");
	}

	@Test
	void packageFormKeepsTheLimit() {
		String rows = "{'rows': [{'pk': 101, 'formId': 'isc_data_copy'}, {'pk': 201, 'formId': 'isc_service_flow'},"
				+ " {'pk': 102, 'formId': 'isc_data_copy'}]}";
		// Trace: the first save, before any resource is chosen, is cancelled; choose_res opens the
		// selector; three rows come back; the second save passes.
		List<JSONObject> lines = FormRunner.play(session("isc_res_packages", "[{'operation': 'save'},"
				+ " {'operation': 'choose_res'}, {'closed': {'action': 'select_res', 'data': " + rows + "}}, {'operation': 'save'}]"));
		assertEquals(Boolean.TRUE, lines.get(1).get("cancelled"));
		// The selector is opened with the limit in its params.
		assertEquals(2, lines.get(2).getJSONArray("shown").getJSONObject(0).getJSONObject("params").get("limit"));
		// Three chosen rows exceed the limit of 2: the tip names the limit and only two rows are
		// kept.
		assertTrue(lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text").contains("2"));
		assertEquals(2, lines.get(3).getJSONObject("values").get("res_count"));
		JSONObject data = lines.get(5).getJSONObject("data");
		// Entry rows copy the chosen record's number and modify time into res_number and res_time.
		assertEquals("DC001", data.getJSONArray("entryentity").getJSONObject(0).get("res_number"));
		assertEquals("2024-01-01 10:00:00", data.getJSONArray("entryentity").getJSONObject(0).get("res_time"));
		assertEquals(null, lines.get(4).get("cancelled"));
	}

	@Test
	void exportDownloadsTheZipOfThePackage() throws Exception {
		// Trace: select package 1, export, then the progress form closes with action started; the
		// line for that close carries the download URL.
		List<JSONObject> lines = FormRunner.play(session("isc_res_packages_list",
				"[{'select': [1]}, {'operation': 'export'}, {'closed': {'action': 'started'}}]"));
		JSONObject shown = lines.get(2).getJSONArray("shown").getJSONObject(0);
		assertEquals("isc_job_progress", shown.get("formId"));
		// The URL is a file URI, so the zip is opened straight from disk.
		String url = lines.get(3).getJSONArray("urls").getString(0);
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(new URI(url)))) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		// One JSON file per resource, in a folder named by its type and named by its record
		// number, plus manifest.json.
		assertEquals("[isc_data_copy/DC001.json, isc_service_flow/SF001.json, manifest.json]", names.toString());
	}

	@Test
	void secondExportReopensTheRunningJob() throws Exception {
		// The latch keeps the job running until the second export has been checked.
		CountDownLatch latch = new CountDownLatch(1);
		FormRunner r = new FormRunner(session("isc_res_packages_list", "[]"));
		r.open();
		// The part of the key after 'export:', here abc, comes back as the number in the progress
		// form's returnData.
		JobInfo running = JobEngine.start(new Job("export:abc", "{}") {
			public long getOwnerId() {
				return 1;
			}

			protected void run() throws Exception {
				latch.await();
			}
		});
		r.step(JSON.parseObject("{'select': [1]}"));
		JSONObject shown = r.step(JSON.parseObject("{'operation': 'export'}")).getJSONArray("shown").getJSONObject(0);
		// The export goes to the running job's progress form instead of a new job.
		assertEquals(running.getId(), shown.getJSONObject("params").getLongValue("jobId"));
		assertEquals("abc", shown.getJSONObject("params").getJSONObject("returnData").get("number"));
		// Releasing the latch and then waiting up to 5000 ms lets the job finish before the test
		// ends.
		latch.countDown();
		assertTrue(JobEngine.await(running.getId(), 5000));
	}
}
