package kd.isc.iscb.formplugin.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class ApiFunctionEditorFormPluginTest {

    /**
     * The WebAPI body holds user and org at the top level (pid 0), while code sits under org (pid
     * 2). The script function add takes INT a and b and returns INT. The fixed_value u1 is passed
     * in for the user input.
     */
    static final String OPEN_GET_USER = "{'form': 'isc_sf_function_editor',"
            + "'params': {'func': 'getUser', 'caller': 'flow1', 'editable': true, 'input': {'user': {'fixed_value': 'u1'}}},"
            + "'data': {'isc_service_flow': [{'id': 1, 'number': 'flow1', 'resources': ["
            + "{'alias': 'getUser', 'res_type': 'isc_webapi', 'res_id': 21}, {'alias': 'sum', 'res_type': 'isc_script_function', 'res_id': 31}]}],"
            + "'isc_webapi': [{'id': 21, 'name': 'user', 'web_req_body': [{'id': 1, 'pid': 0, 'req_b_param_name': 'user', 'req_b_param_type': 'STRING'},"
            + " {'id': 2, 'pid': 0, 'req_b_param_name': 'org', 'req_b_param_type': 'STRUCT'}, {'id': 3, 'pid': 2, 'req_b_param_name': 'code'}]}],"
            + "'isc_script_function': [{'id': 31, 'name': 'add', 'return_type': 'INT', 'params': [{'name': 'a', 'type': 'INT'}, {'name': 'b', 'type': 'INT'}]}]}";

    @Test
    void stepEditorFillsRowsFromTheFlowResourcesAndReturnsTheParams() {
        // The steps run in this order: view the WebAPI (1), switch the type to script function
        // (2), try to return (3), pick sum (4), select input row 1 (5), open its variable picker
        // (6), feed back $b and $r (7, 8), and return (9).
        List<JSONObject> lines = FormRunner.play(JSON.parseObject(OPEN_GET_USER + ","
                + "'steps': [{'click': 'view'}, {'value': {'func_type': 'isc_script_function'}}, {'operation': 'returndata'},"
                + "{'value': {'func': 'sum'}}, {'row': {'entryentity_input': 1}}, {'click': 'param_input_var'},"
                + "{'closed': {'action': 'get_property', 'data': {'field': 'param_input_var', 'row': 1, 'value': '$b'}}},"
                + "{'closed': {'action': 'get_property', 'data': {'field': 'param_output_var', 'row': 0, 'value': '$r'}}},"
                + "{'operation': 'returndata'}]}"));
        assertEquals("isc_webapi", lines.get(0).getJSONObject("values").get("func_type"));
        // The func combo maps each alias to its alias followed by the resource name, so getUser
        // becomes "getUser user".
        assertEquals("{\"getUser\":\"getUser user\"}", lines.get(0).getJSONObject("controlData").getString("func"));
        JSONObject view = lines.get(1).getJSONArray("shown").getJSONObject(0);
        assertEquals("isc_webapi", view.get("formId"));
        assertEquals(21, view.getIntValue("pkId"));
        // After step 2 the combo lists only the script-function alias, shown as "sum add".
        assertEquals("{\"sum\":\"sum add\"}", lines.get(2).getJSONObject("controlData").getString("func"));
        // the alias still names a WebAPI: refused
        assertTrue(lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text").contains("脚本函数"));
        // Row 1 was selected in step 5, so the picker opened in step 6 is told to write back into
        // row 1.
        JSONObject picker = lines.get(6).getJSONArray("shown").getJSONObject(0);
        assertEquals(1, picker.getJSONObject("params").getIntValue("row"));
        // Inputs are keyed by parameter name. The single output is named result and takes the
        // function's INT return type, and the description is the function name add.
        JSONObject returned = lines.get(9).getJSONObject("returned");
        assertEquals("add", returned.get("description"));
        assertEquals("$b", returned.getJSONObject("input").getJSONObject("b").get("var_value"));
        assertEquals("INT", returned.getJSONObject("output").getJSONObject("result").get("type"));
        assertEquals("$r", returned.getJSONObject("output").getJSONObject("result").get("var_value"));
    }

    @Test
    void webApiInputsAreTheTopLevelBodyFieldsMergedWithPassedValues() {
        JSONObject data = FormRunner.play(JSON.parseObject(OPEN_GET_USER + "}")).get(1).getJSONObject("data");
        // Only the pid-0 body fields become input rows, so code under org is left out. The user
        // row picks up u1 from the passed fixed_value, while org, which has no passed value, gets
        // no value key.
        assertEquals("[{\"param_input_name\":\"user\",\"param_input_type\":\"STRING\",\"param_input_value\":\"u1\"},"
                + "{\"param_input_name\":\"org\",\"param_input_type\":\"STRUCT\"}]", data.getString("entryentity_input"));
    }
}
