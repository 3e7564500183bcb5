// Stand-in for the host platform: the job form, which runs a scheduled job and reports back when it ends.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    private static int running;

    /**
     * Shows the job form (recorded as "bos_jobform") and runs the job's task class in a background thread; then
     * calls the close callback with {"taskinfo": TaskInfo JSON} (data: the task's custom data as JSON). A task
     * that fails calls no callback: its error is shown on the view as an error notification.
     */
    public static void dispatch(JobFormInfo formInfo, IFormView view) {
        JobInfo job = formInfo.getJobInfo();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_jobform");
        p.setCaption(formInfo.getCaption());
        p.setCustomParam("jobName", job.getName());
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
        RequestContext ctx = RequestContext.get().copy();
        synchronized (JobForm.class) {
            running++;
        }
        Thread t = new Thread(() -> {
            try {
                RequestContext.set(ctx);
                TaskInfo info = run(job, ctx, view);
                if (info != null) {
                    callBack(formInfo.getCloseCallBack(), view, info);
                }
            } finally {
                synchronized (JobForm.class) {
                    running--;
                    JobForm.class.notifyAll();
                }
            }
        }, "job-form");
        t.setDaemon(true);
        t.start();
    }

    /** Waits until every dispatched job has ended and called back; false when the time is up first. */
    public static synchronized boolean await(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (running > 0) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            JobForm.class.wait(left);
        }
        return true;
    }

    /** The ended task, or null when it failed. */
    private static TaskInfo run(JobInfo job, RequestContext ctx, IFormView view) {
        TaskInfo info = new TaskInfo();
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).newInstance();
            task.execute(ctx, job.getParams() == null ? new HashMap<String, Object>() : job.getParams());
            info.setData(JSON.toJSONString(task.getCustomData()));
        } catch (Throwable e) {
            System.err.println("job " + job.getName() + " failed: " + e);
            view.showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
            return null;
        }
        info.setTaskEnd(true);
        return info;
    }

    private static void callBack(CloseCallBack cb, IFormView view, TaskInfo info) {
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", JSON.toJSONString(info));
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), data));
        }
    }
}
