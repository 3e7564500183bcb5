/*
 * Wraps the platform's show-parameter setup so plug-ins can open forms, bills, selection lists and
 * job progress forms with one call. Most methods fill a FormShowParameter or one of its subclasses
 * and pass it to show. show applies the form id, an optional caption, custom params, a close
 * callback and the show type, then displays the form from the plug-in's view. showF7 instead
 * builds its list parameter through ShowFormHelper and shows it directly. Every callback here is
 * bound to the calling plug-in, so the named action reaches that plug-in when the opened form
 * closes. The job methods start a job through JobEngine and then open the progress form with the
 * job's id.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Opens forms, lists and job progress forms from a plug-in.
 */
public class FormOpener {

	/**
	 * Used only by the showErrorMessage overloads.
	 */
	private static final Log logger = LogFactory.getLog(FormOpener.class);

	/**
	 * Progress form of a background job: custom params "jobId" (the JobInfo id) and "returnData"
	 * (the params given to startJob), which the form returns to the parent when it closes.
	 */
	public static final String JOB_PROGRESS_FORM = "isc_job_progress";

	/**
	 * Opens modal, with no caption and no callback, so nothing is reported back to the caller.
	 */
	public static void showForm(AbstractFormPlugin form, String formId, Map<String, Object> params) {
		showForm(form, formId, null, params, null);
	}

	public static void showForm(AbstractFormPlugin form, String formId, String caption, Map<String, Object> params,
			String callback) {
		// Opens the same way as showModalForm; both use the Modal show type.
		show(form, new FormShowParameter(), formId, caption, params, callback, ShowType.Modal);
	}

	public static void showModalForm(AbstractFormPlugin form, String formId, String caption,
			Map<String, Object> params, String callback) {
		show(form, new FormShowParameter(), formId, caption, params, callback, ShowType.Modal);
	}

	public static void showTabForm(AbstractFormPlugin form, String formId, String caption, Map<String, Object> params,
			String callback) {
		show(form, new FormShowParameter(), formId, caption, params, callback, ShowType.MainNewTabPage);
	}

	/**
	 * The record opens read-only and without a callback.
	 */
	public static void showView(AbstractFormPlugin form, String formId, Object pk) {
		BillShowParameter p = new BillShowParameter();
		p.setPkId(pk);
		p.setStatus(OperationStatus.VIEW);
		show(form, p, formId, null, null, null, ShowType.Modal);
	}

	public static void showAddNew(AbstractFormPlugin form, String formId, Map<String, Object> params,
			String callback) {
		BillShowParameter p = new BillShowParameter();
		// ADDNEW status opens a blank bill instead of loading a record.
		p.setStatus(OperationStatus.ADDNEW);
		show(form, p, formId, null, params, callback, ShowType.Modal);
	}

	public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback,
			boolean multiSelect) {
		showF7(form, entity, filters, callback, multiSelect, true, true);
	}

	public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback,
			boolean multiSelect, boolean hasRight, boolean showTitle) {
		ListShowParameter p = ShowFormHelper.createShowListForm(entity, multiSelect, 0);
		p.setHasRight(hasRight);
		p.setShowTitle(showTitle);
		// Null filters show the whole list. A null callback means the selection is not reported
		// back.
		if (filters != null) {
			setFilter(p, Arrays.asList(filters));
		}
		if (callback != null) {
			p.setCloseCallBack(new CloseCallBack(form, callback));
		}
		form.getView().showForm(p);
	}

	public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters) {
		ListShowParameter p = new ListShowParameter();
		// The entity serves both as the bill form of the list and, in show, as the form id; the
		// list opens in a new main tab.
		p.setBillFormId(entity);
		if (filters != null) {
			setFilter(p, filters);
		}
		show(form, p, entity, null, null, null, ShowType.MainNewTabPage);
	}

	/**
	 * Opens the list of a form that was generated at run time (not shipped with the app).
	 */
	public static void openExistedBillList(AbstractFormPlugin form, String entity, List<QFilter> filters) {
		openBillList(form, entity, filters);
	}

	public static void showErrorMessage(IFormView view, Throwable e) {
		// The full throwable, with its stack, goes to the log, while the user sees the cascaded
		// message text.
		logger.error(e.getMessage(), e);
		view.showErrorNotification(StringUtil.getCascadeMessage(e));
	}

	public static void showErrorMessage(IFormView view, String message, String detail) {
		// The detail goes only to the log; the notification shows just the message.
		logger.error(message + "\n" + detail);
		view.showErrorNotification(message);
	}

	public static void startJob(AbstractFormPlugin form, Job job) {
		startJob(form, job, null, null);
	}

	public static void startJob(AbstractFormPlugin form, Job job, String callback) {
		startJob(form, job, callback, null);
	}

	/**
	 * Starts the job in the background and shows its progress form; on closing the form returns
	 * params to the callback.
	 */
	public static void startJob(AbstractFormPlugin form, Job job, String callback, Map<String, Object> params) {
		// The job is started before the progress form opens, so the form gets the id of a job that
		// is already running. If start throws, no form opens.
		JobInfo info = JobEngine.start(job);
		reopenJob(form, info.getId(), job.getTitle(), callback, params);
	}

	public static void reopenJob(AbstractFormPlugin form, long jobId, String title) {
		reopenJob(form, jobId, title, null, null);
	}

	public static void reopenJob(AbstractFormPlugin form, long jobId, String title, String callback) {
		reopenJob(form, jobId, title, callback, null);
	}

	public static void reopenJob(AbstractFormPlugin form, long jobId, String title, String callback,
			Map<String, Object> params) {
		Map<String, Object> custom = new HashMap<>(2);
		custom.put("jobId", jobId);
		// "returnData" is put even when params is null, and the progress form hands it back to the
		// callback when it closes.
		custom.put("returnData", params);
		show(form, new FormShowParameter(), JOB_PROGRESS_FORM, title, custom, callback, ShowType.Modal);
	}

	private static void setFilter(ListShowParameter p, List<QFilter> filters) {
		// The filters are joined with AND in list order, so [a, b, c] becomes a.and(b).and(c). An
		// empty list sets a null filter.
		QFilter all = null;
		for (QFilter filter : filters) {
			all = all == null ? filter : all.and(filter);
		}
		p.getListFilterParameter().setFilter(all);
	}

	private static void show(AbstractFormPlugin form, FormShowParameter p, String formId, String caption,
			Map<String, Object> params, String callback, ShowType showType) {
		p.setFormId(formId);
		// Null caption, params or callback leave the parameter's defaults in place; showView
		// depends on this to keep the pk and VIEW status it set.
		if (caption != null) {
			p.setCaption(caption);
		}
		if (params != null) {
			p.setCustomParams(params);
		}
		if (callback != null) {
			p.setCloseCallBack(new CloseCallBack(form, callback));
		}
		p.getOpenStyle().setShowType(showType);
		form.getView().showForm(p);
	}
}
