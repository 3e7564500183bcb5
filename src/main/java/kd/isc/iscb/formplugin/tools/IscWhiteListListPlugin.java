/*
 * Customizes the whitelist list page in four ways. The export menu is shown only when the JVM
 * property ISC_WHITE_LIST_ROLE is "admin". After a state sync, the list is refreshed. The cloud
 * whitelist update runs as a background job, and the list is refreshed when that job's form
 * closes. A computed license_group column is filled from each row's sign or hash field.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.platform.core.license.UpdateCloudWhiteListJob;
import kd.isc.iscb.util.misc.Json;

public class IscWhiteListListPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This is read from JVM system properties, not user data. So every user of the same server
        // instance sees the same menu state.
        String role = System.getProperty("ISC_WHITE_LIST_ROLE");
        if ("admin".equals(role)) {
            getView().setVisible(Boolean.TRUE, "menu_export");
        } else {
            getView().setVisible(Boolean.FALSE, "menu_export");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("sync_state".equals(e.getOperateKey())) {
            // Only the rows whose sync succeeded are passed on. The cache is cleared and the list
            // reloaded only when refreshState reports true.
            Object[] ids = e.getOperationResult().getSuccessPkIds().toArray();
            if (IscWhiteListUtil.refreshState(ids)) {
                CacheableObjectManager.clearCache();
                getView().invokeOperation("refresh");
            }
        } else if ("update_white_list".equals(e.getOperateKey())) {
            updateWhiteList();
        }
    }

    private void updateWhiteList() {
        // The job gets an empty JSON map as its parameter. It is built first so its owner id can
        // be used to look up a job that is already running.
        UpdateCloudWhiteListJob updateJob = new UpdateCloudWhiteListJob(ResManager.loadKDString("更新云端白名单", "IscWhiteListListPlugin_0", "isc-iscb-platform-formplugin"), Json.toString(Collections.emptyMap()));
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
        // If a job with this owner already exists, the first one is reopened instead of starting a
        // second one. The "update_white_list" action id ties the job form's closing back to
        // closedCallBack.
        if (jobs.isEmpty()) {
            FormOpener.startJob(this, updateJob, "update_white_list");
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), "update_white_list");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if ("update_white_list".equals(action)) {
            // Reloads the list after the job form closes, whether or not the update succeeded.
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the dynamic text column keyed license_group is formatted. All other columns keep
        // their default display.
        if (e.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc source = (DynamicTextColumnDesc) e.getSource();
            if ("license_group".equals(source.getKey())) {
                DynamicObject row = e.getRowData();
                e.setFormatValue(getLicenseGroup(row));
            }
        }
    }

    // The group is the part after ';' in the sign, otherwise the part after '/' in the hash.
    private String getLicenseGroup(DynamicObject row) {
        String sign = row.getString("sign");
        int semicolon = sign.indexOf(';');
        // A separator at index 0 is not accepted, so ";x" falls through to the hash. With sign
        // "abc;g1" the result is "g1". With a sign that has no separator and hash "h/g2", the
        // result is "g2". If neither matches, the result is an empty string.
        if (semicolon > 0) {
            return sign.substring(semicolon + 1);
        }

        String hash = row.getString("hash");
        int slash = hash.indexOf('/');
        if (slash > 0) {
            return hash.substring(slash + 1);
        }

        return "";
    }
}
