// Stand-in for the host platform: JSON (de)serialisation of beans and maps.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object obj) {
        if (obj instanceof DynamicObject) {
            return Store.toJson((DynamicObject) obj).toJSONString();
        }
        return JSON.toJSONString(obj);
    }
}
