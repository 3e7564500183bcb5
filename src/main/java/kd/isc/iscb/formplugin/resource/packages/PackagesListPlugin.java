/*
 * Handles the resource package list's operations. Exporting requires exactly one selected row: it
 * either starts a PackagesExportJob with a new batch number or reopens the job already registered
 * for that package. Both paths use the callback id started. When the job form closes and no
 * running job remains for the package, closedCallBack finds the export record by batch number and
 * downloads it through ExportUtil. Other operations open the import form or filtered lists of
 * export and import records.
 */
package kd.isc.iscb.formplugin.resource.packages;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.platform.core.resource.packages.PackagesExportJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class PackagesListPlugin extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();
		if ("export".equals(key) || "export_record".equals(key)) {

			ListSelectedRowCollection collection = args.getListSelectedData();
			// Both export operations act on one package, and afterDoOperation reads only the first
			// success primary key.
			if (collection.size() != 1) {
				// 只能选择一条数据进行导出
				String tips = ResManager.loadKDString("只能选择一条数据进行导出", "PackagesListPlugin_1",
						"isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("export".equals(key)) {
			Object pk = args.getOperationResult().getSuccessPkIds().get(0);
			startExportJob(D.l(pk));
		} else if ("import".equals(key)) {
			openImportForm();
		} else if ("export_record".equals(key)) {
			Object pk = args.getOperationResult().getSuccessPkIds().get(0);
			// The export records are filtered to those whose packages field equals the selected
			// package.
			QFilter qFilter = new QFilter("packages", "=", pk);
			FormOpener.openBillList(this, "isc_res_packages_export", Collections.singletonList(qFilter));
		} else if ("import_record".equals(key)) {
			// Import records are narrowed to those whose res_type matches the package entity's
			// title.
			QFilter qFilter = new QFilter("res_type", "=", FileResourceUtil.getEntityTitle("isc_res_packages"));
			FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(qFilter));
		}
	}

	private void openImportForm() {
		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_imp_packages");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("entity", "isc_res_packages");
		param.setStatus(OperationStatus.ADDNEW);
		// 导入集成资源包
		param.setCaption(ResManager.loadKDString("导入集成资源包", "PackagesListPlugin_3",
				"isc-iscb-platform-formplugin"));
		getView().showForm(param);
	}

	private void startExportJob(long packagesId) {
		// Jobs are looked up by package id as owner, so a second export request for the same
		// package reopens the existing job instead of starting another.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(packagesId);

		if (jobs.isEmpty()) {
			startNewJob(packagesId);
		} else {
			openRunningJob(packagesId, jobs);
		}
	}

	private void openRunningJob(long packagesId, List<JobInfo> jobs) {
		JobInfo jobInfo = jobs.get(0);
		// The batch number is taken from the text after the first colon, matching the title format
		// built in startNewJob.
		String exportNumber = jobInfo.getTitle().split(":")[1];
		Map<String, Object> param = new HashMap<>(1);
		param.put("number", exportNumber);
		param.put("packagesId", packagesId);
		FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "started", param);
	}

	private void startNewJob(long packagesId) {
		long billId = IDService.get().genLongId();
		// The batch number is a murmur hash of a freshly generated id, and that id is also passed
		// to the job as billId.
		String number = Hash.mur32(billId);
		// 解析资源包并导出，批号:%s
		String title = String.format(ResManager.loadKDString("解析资源包并导出，批号:%s", "PackagesListPlugin_2",
				"isc-iscb-platform-formplugin"), number);
		Map<String, Object> param = new HashMap<>(3);
		param.put("billId", billId);
		param.put("number", number);
		param.put("packagesId", packagesId);

		// The job receives its parameters as JSON, and the same map goes to the job form, which
		// returns it in closedCallBack.
		Job job = new PackagesExportJob(title, Json.toString(param));
		FormOpener.startJob(this, job, "started", param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("started".equals(action)) {

			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			// The download happens only when no job owned by this package is still running; if the
			// form closes while the job runs, nothing is downloaded.
			boolean jobComplete = !JobEngine.existsRunningJobWithOwnerId(D.l(returnData.get("packagesId")));

			if (jobComplete) {
				downloadZip(returnData);
			}
		}
	}

	private void downloadZip(Map<String, Object> returnData) {
		String exportNumber = D.s(returnData.get("number"));

		QFilter filter = new QFilter("number", "=", exportNumber);
		// If no export record has this batch number, no download is attempted.
		DynamicObject query = QueryServiceHelper.queryOne("isc_res_packages_export", "id", new QFilter[] { filter });
		if (query != null) {
			try {
				ExportUtil.export(D.l(query.get("id")), getView());
			} catch (Throwable t) {
				FormOpener.showErrorMessage(getView(), t);
			}
		}
	}
}
