/*
 * Tests the custom parameter form. It shows a JSON configuration as key/value rows and returns the
 * edited rows as JSON text. The edit and help parameters control whether the toolbar, the OK
 * button and the help link are visible, and clicking help opens the text in a dialog.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class ParamCustomConfigFormPluginTest {

    @Test
    void rowsEditedAndReturnedAsJson() {
        // The rows follow the key order of the configuration, so row 1 is retries, which is set to
        // "5".
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_param_custom_config',"
                + " 'params': {'configuration': '{\"acks\":\"all\",\"retries\":3}', 'edit': true, 'help': 'one per row'},"
                + " 'steps': [{'value': {'field': 'value', 'value': '5', 'row': 1}}, {'click': 'help'}, {'operation': 'return'}]}"));
        assertEquals(Boolean.TRUE, lines.get(0).getJSONObject("visible").get("btnok"));
        assertEquals(Boolean.TRUE, lines.get(0).getJSONObject("visible").get("help"));
        JSONObject shown = lines.get(2).getJSONArray("shown").getJSONObject(0);
        assertEquals("isc_text_content_dialog", shown.get("formId"));
        assertEquals("one per row", shown.getJSONObject("params").get("content"));
        // The returned value is JSON text. The edited value comes back as the string "5", while
        // acks keeps its value.
        assertEquals(JSON.parseObject("{'acks': 'all', 'retries': '5'}"), JSON.parseObject(lines.get(3).getString("returned")));
        assertEquals(Boolean.TRUE, lines.get(3).get("closed"));
    }

    @Test
    void withoutEditAndHelpTheFormOnlyShows() {
        JSONObject open = FormRunner.play(JSON.parseObject("{'form': 'isc_param_custom_config', 'params': {'configuration': '{\"a\":1}'}}")).get(0);
        // With neither edit nor help passed, the toolbar, the OK button and the help link are all
        // hidden.
        assertEquals(JSON.parseObject("{'advcontoolbarap': false, 'btnok': false, 'help': false}"), open.getJSONObject("visible"));
    }
}
