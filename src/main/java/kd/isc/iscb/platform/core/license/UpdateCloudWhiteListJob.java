/*
 * Runs as a job that fetches the published white list from the public cloud through
 * PublicResourceUtil. For each entry it finds the local isc_white_list row by sign or creates one,
 * stores the hash, and recomputes the state with IscWhiteListUtil.getState. The fixed owner id
 * keeps JobEngine from starting a second update while one is running.
 */
package kd.isc.iscb.platform.core.license;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 从公有云读取白名单（sign、hash），按 sign 新增或更新本地白名单并校验状态。
 */
public class UpdateCloudWhiteListJob extends Job {

    private static final String PATH = "kapi/v2/kdec/kdec_eip_resource/kdec_isc_white_list/query_isc_white_list";

    /** 整个租户只允许一个白名单更新任务 */
    private static final long OWNER_ID = 1600000000000000001L;

    public UpdateCloudWhiteListJob(String title, String params) {
        super(title, params);
    }

    @Override
    public long getOwnerId() {
        return OWNER_ID;
    }

    @Override
    protected void run() throws Exception {
        // The query sends no parameters; each returned map supplies a sign and a hash.
        List<Map<String, Object>> list = PublicResourceUtil.queryListByGet(PATH, Collections.<String, Object>emptyMap());
        for (Map<String, Object> item : list) {
            String sign = D.s(item.get("sign"));
            String hash = D.s(item.get("hash"));
            // The sign is the match key, so a second entry with the same sign updates the row
            // saved for the first.
            DynamicObject row = BusinessDataServiceHelper.loadSingle("isc_white_list", "id,sign,hash,state", new QFilter[]{new QFilter("sign", "=", sign)});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("isc_white_list");
                row.set("sign", sign);
            }
            row.set("hash", hash);
            row.set("state", IscWhiteListUtil.getState(sign, hash));
            // Each row is saved as soon as it is built, not in one batch at the end.
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
