/*
 * Tests ExportUtil's export of data-copy records, driven by a list view opened with FormRunner.
 * exportDts writes two ids as a DTS file in the request. For 21 ids it runs a scheduled task
 * instead, whose result comes back through the plugin's closedCallBack to iscExportTaskCallBack.
 * exportZip opens a progress form. Replaying that form writes a zip of the successful ids and
 * closes it, or raises an error when an id matches no record.
 */
package kd.isc.iscb.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormRunner;
import kd.bos.schedule.form.JobForm;

class ExportUtilTest {

	/**
	 * Reads the file behind the record's first url as UTF-8 text.
	 */
	private static String dts(JSONObject record) throws Exception {
		File file = new File(new URI(record.getJSONArray("urls").getString(0)));
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void exportDtsInRequestOrThroughScheduledTask() throws Exception {
		JSONArray records = new JSONArray();
		List<Object> ids = new ArrayList<>();
		for (int i = 1; i <= 21; i++) {
			records.add(JSON.parseObject("{'id': " + i + "}"));
			ids.add((long) i);
		}
		JSONObject session = JSON.parseObject("{'form': 'isc_res_packages_list', 'data': {}}");
		session.getJSONObject("data").put("isc_data_copy", records);
		FormRunner r = new FormRunner(session);
		r.open();
		// Forwards each closed form's return data to iscExportTaskCallBack, so the scheduled
		// task's result reaches ExportUtil.
		AbstractFormPlugin plugin = new AbstractFormPlugin() {
			public void closedCallBack(ClosedCallBackEvent e) {
				ExportUtil.iscExportTaskCallBack(this, e.getReturnData());
			}
		};
		plugin.setView(r.getView());

		// Two ids are written at once, and the file's count is 2.
		ExportUtil.exportDts(plugin, ids.subList(0, 2), "isc_data_copy");
		Map<?, ?> small = JSON.parseObject(dts(r.getView().takeRecord()));
		assertEquals(2, small.get("count"));

		// With 21 ids a job form is shown and awaited for up to 10000 ms, after which the file's
		// count is 21.
		ExportUtil.exportDts(plugin, ids, "isc_data_copy");
		assertTrue(JobForm.await(10000));
		JSONObject record = r.getView().takeRecord();
		assertEquals("bos_jobform", record.getJSONArray("shown").getJSONObject(0).get("formId"));
		Map<?, ?> big = JSON.parseObject(dts(record));
		assertEquals(21, big.get("count"));

		// a task stopped or failed ends without data: nothing is opened
		ExportUtil.iscExportTaskCallBack(plugin, Collections.singletonMap("taskinfo", "{'taskEnd': true}"));
		assertNull(r.getView().takeRecord().get("urls"));
	}

	@Test
	void exportZipOfFewRecordsThroughProgressForm() throws Exception {
		JSONObject session = JSON.parseObject("{'form': 'isc_res_packages_list', 'data': {'isc_data_copy': [{'id': 1}, {'id': 2}, {'id': 3}]}}");
		FormRunner r = new FormRunner(session);
		r.open();
		AbstractFormPlugin plugin = new AbstractFormPlugin() {
		};
		plugin.setView(r.getView());
		OperationResult result = new OperationResult();
		result.getSuccessPkIds().addAll(Arrays.asList(1L, 2L, 3L));
		// The successful pk ids 1, 2 and 3 are the ones passed to the progress form.
		ExportUtil.exportZip(plugin, new AfterDoOperationEventArgs(plugin, "exportzip", result), "isc_data_copy");
		JSONObject shown = r.getView().takeRecord().getJSONArray("shown").getJSONObject(0);
		session.put("form", shown.get("formId"));
		session.put("params", shown.get("params"));
		// The shown form is replayed with its own form id and params, which writes one zip entry
		// per id.
		JSONObject opened = FormRunner.play(session).get(0);
		try (ZipFile zip = new ZipFile(new File(new URI(opened.getJSONArray("urls").getString(0))))) {
			assertEquals(3, zip.size());
		}
		assertTrue(opened.getBooleanValue("closed"));

		// Id 9 matches no record, so the progress form raises an error.
		session.getJSONObject("params").put("data", "1,9,3");
		opened = FormRunner.play(session).get(0);
		assertEquals("error", opened.getJSONArray("notifications").getJSONObject(0).get("kind"));
	}
}
