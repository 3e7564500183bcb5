/*
 * Runs the whole export while the progress form binds its data. It reads the entity name and the
 * comma-joined ids from custom params, loads those records, writes them into a zip with the export
 * task, has the form util open the result and then closes the view.
 */
package kd.isc.iscb.formplugin.util;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.task.IscExportTask;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Export progress form (isc_export_progress): zips the records "data" (ids joined with ",") of "entity", opens
 * the zip's URL and closes; on failure shows the error and stays open.
 */
public class ExportProgressFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		IFormView view = getView();
		String entity = D.s(view.getFormShowParameter().getCustomParam("entity"));
		// "11,12,13" gives three ids, which are compared with the number of records loaded.
		String[] ids = D.s(view.getFormShowParameter().getCustomParam("data")).split(",");
		try {
			DynamicObject[] objs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
			// Fewer records than ids means some ids no longer exist. For example, 3 ids and 2
			// records reports 1 missing, and nothing is exported.
			if (objs.length < ids.length) {
				throw new IscBizException(String.format(ResManager.loadKDString("%s中有%s条数据不存在。",
						"ExportProgressFormPlugin_0", "isc-iscb-platform-formplugin"), entity, ids.length - objs.length));
			}
			ExportAndImportFormUtil.open(view, IscExportTask.writeZip(entity, objs));
			view.close();
		} catch (Exception ex) {
			FormOpener.showErrorMessage(view, ex);
		}
	}
}
