/*
 * Maps each callable resource kind to its entity name and turns a loaded resource record into
 * lists of parameter maps keyed param_input_* or param_output_*. Each constant implements getInput
 * and getOutput over its own fields, and all of them share the private param helper to build the
 * three-key maps. toString returns the entity name, so a constant can stand where the entity
 * string is needed. A null record yields an empty list from both methods.
 */
package kd.isc.iscb.platform.core.sf.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;

/**
 * Resource kinds a service flow step can call, named by their entity. Each gives the input and
 * output parameter rows (param_input_name/type/title, param_output_name/type/title) of one
 * resource record.
 */
public enum ApiResourceType {
    /** WebAPI: the top-level request body fields in, the response out. */
    WEB_API("isc_webapi") {
        @Override
        public List<Map<String, String>> getInput(DynamicObject api) {
            List<Map<String, String>> list = new ArrayList<>();
            if (api != null) {
                for (DynamicObject row : api.getDynamicObjectCollection("web_req_body")) {
                    // Only rows whose pid is zero, or blank since D.l maps blank to 0, are
                    // top-level; nested body fields are skipped.
                    if (D.l(row.get("pid")) == 0) {
                        list.add(param("input", row.getString("req_b_param_name"), row.getString("req_b_param_type"),
                                row.getString("req_b_param_desc")));
                    }
                }
            }
            return list;
        }

        @Override
        public List<Map<String, String>> getOutput(DynamicObject api) {
            List<Map<String, String>> list = new ArrayList<>();
            if (api != null) {
                // The output is one STRUCT parameter named response, whatever the API declares.
                list.add(param("output", "response", "STRUCT", ResManager.loadKDString("响应内容", "ApiResourceType_0", "isc-iscb-platform-core")));
            }
            return list;
        }
    },
    /** Script function: its params rows in, its return value out. */
    SCRIPT_FUNCTION("isc_script_function") {
        @Override
        public List<Map<String, String>> getInput(DynamicObject func) {
            List<Map<String, String>> list = new ArrayList<>();
            if (func != null) {
                for (DynamicObject row : func.getDynamicObjectCollection("params")) {
                    list.add(param("input", row.getString("name"), row.getString("type"), row.getString("description")));
                }
            }
            return list;
        }

        @Override
        public List<Map<String, String>> getOutput(DynamicObject func) {
            List<Map<String, String>> list = new ArrayList<>();
            // D.s treats a blank return_type as absent, so a function with no or blank return type
            // has no output row.
            if (func != null && D.s(func.get("return_type")) != null) {
                list.add(param("output", "result", func.getString("return_type"), func.getString("return_desc")));
            }
            return list;
        }
    };

    private final String entity;

    ApiResourceType(String entity) {
        this.entity = entity;
    }

    public abstract List<Map<String, String>> getInput(DynamicObject obj);

    public abstract List<Map<String, String>> getOutput(DynamicObject obj);

    /**
     * kind is input or output; for example, param("input", "id", "long", "Key") gives the keys
     * param_input_name, param_input_type and param_input_title.
     */
    private static Map<String, String> param(String kind, String name, String type, String title) {
        Map<String, String> map = new HashMap<>(4);
        map.put("param_" + kind + "_name", name);
        map.put("param_" + kind + "_type", type);
        map.put("param_" + kind + "_title", title);
        return map;
    }

    @Override
    public String toString() {
        return entity;
    }
}
