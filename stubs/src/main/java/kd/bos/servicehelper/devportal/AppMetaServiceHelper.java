// Stand-in for the host platform: app metadata, read from the store's bos_devportal_bizapp records
// (id, number, name, isv, devtype, dbroute, rows functionpackets: id, number, name, description, parentid, type).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean fromCache) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                new QFilter[]{new QFilter("id", "=", appId)});
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata(appId, app.getString("devtype"));
        for (DynamicObject row : app.getDynamicObjectCollection("functionpackets")) {
            meta.getAppFunctionPackets().add(new AppFunctionPacketElement(row.getString("id"), row.getString("number"),
                    new LocaleString(row.getString("name")), row.getString("description"), row.getString("parentid"),
                    row.getString("type")));
        }
        return meta;
    }
}
