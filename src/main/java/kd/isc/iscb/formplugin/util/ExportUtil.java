/*
 * Exports the selected records as a dts package or a zip package, choosing the route by record
 * count. Up to 20 primary keys are handled in the foreground: dts goes straight to
 * ExportAndImportFormUtil, and zip opens a progress form with the keys joined into one string.
 * Larger selections go to dispatch, which starts a realtime background job and a job form whose
 * close callback is routed back to the calling plugin. iscExportTaskCallBack then reads the ended
 * task's result, grants download permission on the file and opens its URL.
 */
package kd.isc.iscb.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源导出：导出dts包或zip包，数据量较大时交由后台调度任务处理
 */
public class ExportUtil {

    /**
     * 导出数据为zip包
     * 
     * @param form
     * @param evt
     * @param metaNumber
     */
    public static void showExportForm(AbstractFormPlugin form, AfterDoOperationEventArgs evt, String metaNumber) {
        List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
        Map<String, Object> params = new HashMap<String, Object>();
        // The keys become one comma-separated string, e.g. [101, 102] gives "101,102", and the
        // entity number is passed alongside.
        params.put("data", StringUtil.join(pkIds, ","));
        params.put("entity", metaNumber);
        FormOpener.showForm(form, "isc_export_progress", ResManager.loadKDString("导出zip包", "ExportUtil_1", "isc-iscb-platform-formplugin"),
                params, null);
    }

    /**
     * 导出数据为dts包
     * 
     * @param form
     * @param pkIds
     * @param entity
     */
    public static void exportDts(AbstractFormPlugin form, List<Object> pkIds, String entity) {

        DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
        // The boundary is inclusive: 20 keys export immediately in this request, while 21 keys go
        // to a background job that receives only the keys and the entity.
        if (pkIds.size() <= 20) {
            // 当导出的数据量比较小的时候，可以在完成导出
            ExportAndImportFormUtil.export(form.getView(), dObjects);
        } else {
            // 当导出的数据量比较高的时候，采用后台控制
            dispatch(form, "exportDts", entity, pkIds);
        }
    }

    /**
     * 导出数据为 zip包
     * 
     * @param form
     * @param evt
     * @param entity
     */
    public static void exportZip(AbstractFormPlugin form, AfterDoOperationEventArgs evt, String entity) {
        List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
        // Same 20-key threshold as exportDts; in the small case showExportForm reads the keys from
        // the event again.
        if (pkIds.size() <= 20) {
            showExportForm(form, evt, entity);
        } else {
            dispatch(form, "exportZip", entity, pkIds);
        }
    }

    /**
     * 数据量比较大的时候，以调度任务导出
     * 
     * @param form
     * @param operationKey 用于区分调取的是dts还是zip
     * @param entity 要导出的实体
     * @param pkIds
     */
    public static void dispatch(AbstractFormPlugin form, String operationKey, String entity, List<Object> pkIds) {
        // 设置调度任务的参数
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("iscb");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format(ResManager.loadKDString("集成云资源：%s导出任务", "ExportUtil_2", "isc-iscb-platform-formplugin"), entity));
        // A random UUID gives each dispatch a distinct job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.isc.iscb.platform.core.dts.task.IscExportTask");
        Map<String, Object> params = new HashMap<String, Object>();
        // The operationKey value, "exportDts" or "exportZip", is the only job parameter that tells
        // a dts export apart from a zip export.
        params.put("operationKey", operationKey);
        params.put("entity", entity);
        params.put("pkIds", pkIds);

        jobInfo.setParams(params);// 设置调度任务的参数
        // 回调界面
        CloseCallBack closeCallBack = new CloseCallBack(form, "iscExportTaskCloseCallBack");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // 调取调度界面,传递调度格式和回调界面
        jobFormInfo.setCaption(ResManager.loadKDString("资源导出中...", "ExportUtil_3", "isc-iscb-platform-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Lets the user move the job to the background or stop it from the job form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.isc.iscb.platform.core.dts.task.IscExportTaskClick");
        // 开启调度，执行回调
        JobForm.dispatch(jobFormInfo, form.getView());
    }

    /**
     * 回调函数,导出任务结束后打开下载地址
     * 
     * @param form
     * @param returnData
     */
    public static void iscExportTaskCallBack(AbstractFormPlugin form, Object returnData) {
        // Nothing happens unless returnData is a map whose "taskinfo" entry is a non-blank JSON
        // string of a TaskInfo.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isBlank(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // A task that has not ended leaves the form untouched.
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                @SuppressWarnings("unchecked")
                Map<String, Object> customData = (Map<String, Object>) JSON.parse(data);
                // A task that was stopped or failed ends without data, so there is no file to open.
                if (customData == null) {
                    return;
                }
                // 授权并打开下载地址
                String url = D.s(customData.get("url"));
                IFormView view = form.getView();
                // List views grant the permission against their bill form id, and other views
                // against their own entity id, both under the app id the form was shown with. The
                // permission is added before the URL is opened.
                if (view instanceof ListView) {
                    kd.isc.iscb.platform.core.util.FileUtil.addDownloadPermission(((ListView) view).getBillFormId(), url, view.getFormShowParameter().getServiceAppId());
                } else {
                    kd.isc.iscb.platform.core.util.FileUtil.addDownloadPermission(view.getEntityId(), url, view.getFormShowParameter().getServiceAppId());
                }
                view.openUrl(url);
            }
        }
    }
}
