/*
 * Loads an isc_data_source record through the cached load of BusinessDataServiceHelper and wraps
 * it. get throws IscBizException with the id when no record comes back, so every DataSource holds
 * a record. getConfig returns that loaded record itself.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A data source (isc_data_source record) with its connection_type ("self", "ierp" ...).
 */
public class DataSource {
    private final DynamicObject config;

    private DataSource(DynamicObject config) {
        this.config = config;
    }

    public static DataSource get(long id) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(id, "isc_data_source");
        if (config == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据源(id=%s)不存在。", "DataSource_0", "isc-iscb-platform-core"), id));
        }
        return new DataSource(config);
    }

    public DynamicObject getConfig() {
        return config;
    }
}
