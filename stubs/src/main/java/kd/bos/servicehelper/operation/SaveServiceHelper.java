// Stand-in for the host platform: writing records to the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    /** Stores the records (ids assigned to those without one) and gives them back. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.put(obj);
        }
        return dataEntities;
    }
}
