/*
 * Turns values into JSON text with fastjson and parses JSON text into trees of plain LinkedHashMap
 * and ArrayList, so callers never hold fastjson's JSONObject or JSONArray. Parsing keeps the key
 * order of the text, and plain then copies the parsed tree recursively.
 */
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON工具，解析结果为普通的Map与List
 */
public final class Json {

    private Json() {
    }

    public static String toString(Object value) {
        return toString(value, false);
    }

    /**
     * Null map values are written as "key": null instead of being left out, in both the compact
     * and the pretty form.
     */
    public static String toString(Object value, boolean pretty) {
        return pretty ? JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
                : JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
    }

    public static Object toObject(String json) {
        // Null, empty or whitespace-only text gives null rather than a parse error.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // OrderedField keeps fields in text order, and the LinkedHashMap copies made in plain
        // preserve that order.
        return plain(JSON.parse(json, Feature.OrderedField));
    }

    /**
     * Copies nested JSONObject and JSONArray values depth first; scalars and null come back as
     * they are. For example {"a":[1,{"b":2}]} becomes a map holding a list that holds 1 and
     * another map.
     */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (JSONArray) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
