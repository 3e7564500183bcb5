/*
 * Runs as a scheduled task that exports records of one entity. execute loads the records by their
 * primary keys and writes either a zip through writeZip or a dts file through
 * ExportAndImportFormUtil. It then reports the file's URL back through feedbackCustomdata.
 */
package kd.isc.iscb.platform.core.dts.task;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Scheduled export of many records (params operationKey exportDts|exportZip, entity, pkIds): writes
 * the dts data file or a zip with one JSON file per record and hands back {"url": file URL}.
 */
public class IscExportTask extends AbstractTask {

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) {
		String entity = D.s(params.get("entity"));
		List<?> pkIds = (List<?>) params.get("pkIds");
		DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds.toArray(),
				EntityMetadataCache.getDataEntityType(entity));
		File file;
		// Only operationKey exportZip gives a zip; exportDts, a missing key or any other value
		// writes the dts file.
		if ("exportZip".equals(params.get("operationKey"))) {
			file = writeZip(entity, objs);
		} else {
			file = ExportAndImportFormUtil.writeDts(objs);
		}
		feedbackCustomdata(Collections.<String, Object>singletonMap("url", FileUtil.toUrl(file)));
	}

	public static File writeZip(String entity, DynamicObject[] objs) {
		// The list is read by index, matching each record to the entry at the same position.
		List<Object> list = ExportAndImportFormUtil.toList(objs);
		Map<String, String> entries = new LinkedHashMap<>();
		for (int i = 0; i < objs.length; i++) {
			String number = objs[i].getString("number");
			// The entry name is entity/number.json, or the primary key when number is null: record
			// number A01 of isc_x becomes "isc_x/A01.json". Two records with the same name share
			// one key, and the later one replaces the earlier.
			entries.put(entity + "/" + (number == null ? D.s(objs[i].getPkValue()) : number) + ".json",
					Json.toString(list.get(i), true));
		}
		try {
			File file = FileUtil.newExportFile(entity, ".zip");
			FileUtil.writeZip(file, entries);
			return file;
		} catch (Exception e) {
			// Any failure while creating or writing the file is rethrown as IscBizException naming
			// the entity and the cause's message.
			throw new IscBizException(String.format(ResManager.loadKDString("导出%s失败：%s", "IscExportTask_0", "isc-iscb-platform-core"), entity, e.getMessage()), e);
		}
	}
}
