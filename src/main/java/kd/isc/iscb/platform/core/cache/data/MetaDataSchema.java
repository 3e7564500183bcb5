package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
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
            throw new IscBizException("元数据(id=" + id + ")不存在。");
        }
        return schema;
    }
}
