/*
 * Tests the v2 common script editor form. On opening it sends the editor control its context: API
 * names, variable suggestions, library typings and a help tree of examples for the current scene.
 * After that it handles the editor's custom events. query_example_code inserts an example between
 * marker comments. return_script_data closes the form and returns the script only if it compiles.
 * An MQ subscriber script that has no return is refused with a tip.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class NewSceneScriptExecuteFromPluginTest {

    /**
     * The script is sent as URL-safe Base64 without padding, in the shape the editor control sends
     * it.
     */
    private static String ret(String script, String remark) {
        return "{'custom': {'key': 'common_script_editorv2', 'event': 'return_script_data', 'args': {'script': '"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(script.getBytes(StandardCharsets.UTF_8)) + "', 'remark': '" + remark + "'}}}";
    }

    @Test
    void editorIsFedAndReturnsOnlyACompilingScript() {
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_common_scriptv2',"
                + "'params': {'env': 'data_copy_mapping_script', 'plugin_name': 'data_copy_mapping_script', 'script': 'return $src;',"
                + " 'context_variables': ['$src', 'bad name', 'myVar']},"
                + "'data': {'isc_script_scene': [{'id': 1, 'number': 'data_copy_mapping_script', 'name': 'mapping'},"
                + "  {'id': 3, 'number': 'other'}],"
                + " 'isc_script_example': [{'id': 11, 'name': 'ex', 'group': {'id': 1, 'number': 'data_copy_mapping_script'}, 'script_code_tag': 'var v = 1;'},"
                + "  {'id': 13, 'group': {'id': 3, 'number': 'other'}}]},"
                + "'steps': [{'custom': {'key': 'common_script_editorv2', 'event': 'query_example_code', 'args': 'leaf_11'}},"
                + ret("var a = ;", "r") + "," + ret("var t = 1;\nreturn t;", "sum") + "]}"));
        JSONObject data = lines.get(0).getJSONObject("controlData").getJSONObject("common_script_editorv2");
        JSONObject context = data.getJSONObject("context");
        // apis keeps only myVar. $src becomes a suggestion, and the invalid name "bad name" is
        // dropped.
        assertEquals("[\"myVar\"]", context.getString("apis"));
        assertEquals("$src", context.getJSONArray("suggestions").getJSONObject(0).get("label"));
        // $tar is suggested even though it was not passed in, so it comes from the scene.
        assertEquals("$tar", context.getJSONArray("suggestions").getJSONObject(1).get("label"));
        assertTrue(context.getString("libSource").contains("declare function"));
        assertEquals(Boolean.FALSE, data.get("enableRobot"));
        // The help tree holds only the examples whose group is the current scene, so example 13 of
        // scene other is left out. Each leaf id is "leaf_" followed by the example id.
        JSONObject group = data.getJSONObject("helper").getJSONArray("children").getJSONObject(0);
        assertEquals("leaf_11", group.getJSONArray("children").getJSONObject(0).get("id"));
        assertEquals(1, data.getJSONObject("helper").getJSONArray("children").size());
        JSONObject insert = lines.get(1).getJSONObject("controlData").getJSONObject("common_script_editorv2");
        // The example code is wrapped in start and end marker comments, each on its own line.
        assertEquals("\n//开始\nvar v = 1;\n//结束\n", insert.getJSONObject("info").get("script"));
        JSONObject error = lines.get(2).getJSONArray("notifications").getJSONObject(0);
        assertEquals("error", error.get("kind"));
        // Step 2 sends "var a = ;", which fails to compile: an error notification is raised and
        // nothing is returned.
        assertTrue(error.getString("text").contains("syntax error"), error.getString("text"));
        assertNull(lines.get(2).get("returned"));
        // Step 3 compiles, so the script is returned unchanged and the form closes.
        assertEquals("var t = 1;\nreturn t;", lines.get(3).getJSONObject("returned").get("script"));
        assertEquals(Boolean.TRUE, lines.get(3).get("closed"));
    }

    @Test
    void mqScriptWithoutReturnIsRefused() {
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_common_scriptv2',"
                + "'params': {'plugin_name': 'isc_mq_subscriber_reader'}, 'steps': [" + ret("var x = 1;", "r") + "]}"));
        // The refusal is raised as a tip, not an error.
        assertEquals("tip", lines.get(1).getJSONArray("notifications").getJSONObject(0).get("kind"));
        assertNull(lines.get(1).get("returned"));
    }
}
