/*
 * Tests the script editor opened from a field of the function-editor form and the configurable
 * script size limit. retryScript plays that form with a step list, and the test reads the record
 * of step n at index n. Its first argument sets the open_scene_editorv2 app parameter, which picks
 * the new or the old editor.
 */
package kd.isc.iscb.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class ScriptCommonUtilTest {

    /**
     * Extra steps are spliced after the first click on wait_for_premise, so they must begin with a
     * comma; the field starts as "return $ok;".
     */
    private static List<JSONObject> retryScript(boolean newEditor, String steps) {
        return FormRunner.play(JSON.parseObject("{'form': 'isc_sf_function_editor', 'appParams': {'open_scene_editorv2': " + newEditor
                + "}, 'params': {'editable': true, 'wait_for_premise': 'return $ok;'}, 'steps': [{'click': 'wait_for_premise'}" + steps + "]}"));
    }

    @Test
    void showEditorOpensModalThenReusesTheTabOrOpensTheOldEditor() {
        // The first close returns the script with operate new_tab, the second click finds that tab
        // open, and the last close hands back "return 1;".
        List<JSONObject> lines = retryScript(true, ",{'closed': {'action': 'wait_for_premise', 'data': {'script': 'return $ok;',"
                + " 'operate': 'new_tab', 'remark': 'wait_for_premise', 'plugin_name': 'isc_sf_retry_script', 'env': 'sf_retry_script'}}},"
                + "{'click': 'wait_for_premise'}, {'closed': {'action': 'wait_for_premise', 'data': {'script': 'return 1;'}}}");
        // Record 1, the first click, shows a modal isc_common_scriptv2 carrying the field's
        // current script.
        JSONObject modal = lines.get(1).getJSONArray("shown").getJSONObject(0);
        assertEquals("isc_common_scriptv2", modal.get("formId"));
        assertEquals("return $ok;", modal.getJSONObject("params").get("script"));
        // Record 2: closing with operate new_tab opens the editor as a main new tab.
        assertEquals("MainNewTabPage", lines.get(2).getJSONArray("shown").getJSONObject(0).get("showType"));
        // the editor tab is open already: it is activated, nothing new is shown
        assertTrue(lines.get(3).getJSONObject("controlData").containsKey("_submaintab_"));
        // Record 4: the script returned by the last close is written into the field.
        assertEquals("return 1;", lines.get(4).getJSONObject("values").get("wait_for_premise"));
        // With the new-editor parameter false, the same click opens isc_script_editor_new instead.
        assertEquals("isc_script_editor_new", retryScript(false, "").get(1).getJSONArray("shown").getJSONObject(0).get("formId"));
    }

    @Test
    void sizeLimitComesFromTheSetting() {
        System.setProperty("ISC_SCRIPT_CONTENT_LIMIT_SIZE", "5");
        try {
            // The limit is inclusive: a length of 5 passes with the limit at 5, and 6 fails.
            assertTrue(ScriptCommonUtil.scripSizeLessThanThreshold("12345"));
            assertFalse(ScriptCommonUtil.scripSizeLessThanThreshold("123456"));
            // The warning text names the limit taken from the setting.
            assertTrue(ScriptCommonUtil.getScriptContentWarn("sf_script_node").contains("脚本已超过5字节"));
        } finally {
            // Cleared in finally so later checks and tests see the default limit.
            System.clearProperty("ISC_SCRIPT_CONTENT_LIMIT_SIZE");
        }
        // With no setting, 4096 NUL characters still fall within the default limit.
        assertTrue(ScriptCommonUtil.scripSizeLessThanThreshold(new String(new char[4096])));
    }
}
