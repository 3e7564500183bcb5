package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Writes records to a dts data file: {"entity": name, "count": n, "data": [records as JSON]}.
 */
public class ExportAndImportFormUtil {

	/**
	 * Exports the records in this request and opens the file's URL in the view.
	 */
	public static void export(IFormView view, DynamicObject[] objs) {
		open(view, writeDts(objs));
	}

	/**
	 * Grants the view the download of the exported file and opens its URL.
	 */
	public static void open(IFormView view, File file) {
		String url = FileUtil.toUrl(file);
		FileUtil.addDownloadPermission(view.getEntityId(), url, view.getFormShowParameter().getServiceAppId());
		view.openUrl(url);
	}

	public static File writeDts(DynamicObject[] objs) {
		if (objs.length == 0) {
			throw new IscBizException(ResManager.loadKDString("没有要导出的数据。", "ExportAndImportFormUtil_0", "isc-iscb-platform-core"));
		}
		String entity = objs[0].getDataEntityType().getName();
		Map<String, Object> dts = new LinkedHashMap<>();
		dts.put("entity", entity);
		dts.put("count", objs.length);
		dts.put("data", toList(objs));
		try {
			File file = FileUtil.newExportFile(entity, ".dts");
			FileUtil.writeText(file, Json.toString(dts, true));
			return file;
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("导出%1$s失败：%2$s", "ExportAndImportFormUtil_1", "isc-iscb-platform-core"), entity, e.getMessage()), e);
		}
	}

	public static List<Object> toList(DynamicObject[] objs) {
		List<Object> list = new ArrayList<>(objs.length);
		for (DynamicObject obj : objs) {
			list.add(Json.toObject(SerializationUtils.toJsonString(obj)));
		}
		return list;
	}
}
