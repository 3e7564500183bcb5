/*
 * A background job that serializes every resource listed in a package's entry rows into one zip,
 * then saves an export record pointing at it. The JSON params are parsed once in the constructor:
 * packagesId becomes the owner id, billId the new record's id, and number the export number
 * written into both the manifest and the record. run fails on an absent package or an empty entry
 * list. It loads each resource by its type entity and primary key and fails on the first missing
 * one, so no zip or record is written for a partial package.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Exports the resources of one package (params: packagesId, billId, number) into a zip and stores
 * the export record isc_res_packages_export (id billId) that points to it. Owner id: the package id.
 */
public class PackagesExportJob extends Job {

	/**
	 * Parsed job parameters, read by getOwnerId and run on each call.
	 */
	private final Map<String, Object> param;

	@SuppressWarnings("unchecked")
	public PackagesExportJob(String title, String params) {
		super(title, params);
		this.param = (Map<String, Object>) Json.toObject(params);
	}

	@Override
	public long getOwnerId() {
		return D.l(param.get("packagesId"));
	}

	@Override
	protected void run() throws Exception {
		DynamicObject pkg = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_res_packages");
		if (pkg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("资源包(id=%s)不存在。", "PackagesExportJob_0", "isc-iscb-platform-core"), getOwnerId()));
		}
		List<DynamicObject> rows = pkg.getDynamicObjectCollection("entryentity");
		if (rows.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("资源包%s中没有资源。", "PackagesExportJob_1", "isc-iscb-platform-core"), pkg.getString("number")));
		}
		Map<String, String> entries = new LinkedHashMap<>();
		List<Object> manifest = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			// res_type is a reference row; its primary key serves as the entity name and also as
			// the resource's folder inside the zip.
			String entity = D.s(((DynamicObject) row.get("res_type")).getPkValue());
			Object pk = row.get("res_pk");
			DynamicObject res = BusinessDataServiceHelper.loadSingle(pk, entity);
			if (res == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("资源%1$s %2$s不存在。", "PackagesExportJob_2", "isc-iscb-platform-core"), entity, row.getString("res_number")));
			}
			// Entry names are entity/number.json. Two rows with the same entity and number share
			// one key, so the later content overwrites the earlier one while both stay in the
			// manifest.
			String name = entity + "/" + res.getString("number") + ".json";
			entries.put(name, SerializationUtils.toJsonString(res));
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("entity", entity);
			item.put("pk", res.getPkValue());
			item.put("number", res.getString("number"));
			item.put("name", res.getString("name"));
			item.put("file", name);
			manifest.add(item);
		}
		Map<String, Object> head = new LinkedHashMap<>();
		head.put("number", param.get("number"));
		head.put("package", pkg.getString("number"));
		head.put("resources", manifest);
		// The manifest goes in last, so the insertion-ordered map makes it the last zip entry. It
		// lists each resource in row order with its entity, pk, number, name and entry name.
		entries.put("manifest.json", Json.toString(head, true));

		File file = FileUtil.newExportFile("package_" + pkg.getString("number"), ".zip");
		FileUtil.writeZip(file, entries);

		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("isc_res_packages_export");
		record.set("id", D.l(param.get("billId")));
		record.set("number", D.s(param.get("number")));
		record.set("packages", getOwnerId());
		// res_count counts package rows, not distinct zip entries.
		record.set("res_count", rows.size());
		record.set("file", file.getAbsolutePath());
		record.set("creator", RequestContext.get().getCurrUserId());
		record.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { record });
	}
}
