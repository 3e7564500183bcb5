// Stand-in for the host platform: running an operation on records of the stand-in's store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    /** delete removes the records, enable/disable set enable "1"/"0"; others change nothing. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
        OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(entityNumber, pk);
            if (obj == null) {
                missing.add(pk);
                continue;
            }
            if ("delete".equals(operationKey)) {
                Store.remove(entityNumber, pk);
            } else if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
                obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                Store.put(obj);
            }
            result.getSuccessPkIds().add(pk);
        }
        if (!missing.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("records not found: " + missing);
        }
        return result;
    }

    /** save stores the records (ids given when missing); other operations as with pks. */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
        DynamicObject[] dataEntities, OperateOption option) {
        // Save here only stores the records, and the result never reports a failure, whereas the
        // platform's save runs the entity's validators and operation plugins and can fail.
        if ("save".equals(operationKey)) {
            OperationResult result = new OperationResult();
            for (DynamicObject obj : dataEntities) {
                result.getSuccessPkIds().add(Store.put(obj));
            }
            return result;
        }
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return executeOperate(operationKey, entityNumber, pks, option);
    }
}
