package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Metadata schema records (isc_metadata_schema): name, number, full_name, group (the data source)
 * and the property rows prop_entryentity.
 */
public class MetaDataSchema {
    public static DynamicObject get(long id) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
        if (schema == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("元数据(id=%s)不存在。", "MetaDataSchema_0", "isc-iscb-platform-core"), id));
        }
        return schema;
    }
}
