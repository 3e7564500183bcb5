/*
 * Opens the zip of a stored package export for download. The export record is loaded by id and its
 * file path is checked. Download permission on the file URL is then granted to the package form
 * under the view's app, and the URL is opened in the view.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.File;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Downloads the zip of a package export record.
 */
public class ExportUtil {

	public static void export(long exportId, IFormView view) {
		DynamicObject record = BusinessDataServiceHelper.loadSingle(exportId, "isc_res_packages_export");
		String path = record == null ? null : record.getString("file");
		// A missing record, a null path and a path that is not a regular file all end in the same
		// error.
		if (path == null || !new File(path).isFile()) {
			throw new IscBizException(String.format(ResManager.loadKDString("导出记录(id=%s)的文件不存在。", "ExportUtil_0", "isc-iscb-platform-core"), exportId));
		}
		String url = FileUtil.toUrl(new File(path));
		FileUtil.addDownloadPermission("isc_res_packages", url, view.getFormShowParameter().getServiceAppId());
		view.openUrl(url);
	}
}
