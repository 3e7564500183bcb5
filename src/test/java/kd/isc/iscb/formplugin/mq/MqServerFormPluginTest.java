/*
 * Plays the MQ server form over four stored servers, two connection types and two subscribers. It
 * checks the license messages on opening, the save rules for each server type, enabling, disabling
 * and modifying, and how a connection type's factory class is checked when that type is chosen.
 * play builds a session from a form status, a primary key and the steps, and tip reads the text of
 * a line's first notification. Store is read directly after a play to see what it saved.
 */
package kd.isc.iscb.formplugin.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;
import kd.bos.stub.Store;

class MqServerFormPluginTest {

    /**
     * 9999 is the internal RabbitMQ; 501 is a Kafka server that subscriber 301 listens on; 502 has
     * a type no list knows; 503 is an external RabbitMQ at port 5673 with vhost '/'.
     */
    private static final String SERVERS = "'isc_mq_server': [{'id': 9999, 'type': 'InternalRabbit', 'enable': '1'},"
            + " {'id': 501, 'type': 'ExternalKafka', 'bootstrap_servers': '127.0.0.1:9092', 'enable': '1'},"
            + " {'id': 502, 'type': 'nosuch', 'enable': '0'},"
            + " {'id': 503, 'type': 'ExternalRabbit', 'server_ip': '127.0.0.1', 'server_port': 5673, 'vhost': '/', 'enable': '0'}]";

    private static List<JSONObject> play(String status, String pk, String steps) {
        // sap_rfc names java.util.HashMap as its factory and pulsar names com.example.NoFactory;
        // the second test selects pulsar.
        return FormRunner.play(JSON.parseObject("{'data': {" + SERVERS + ","
                + "'isc_connection_type': [{'id': 11, 'number': 'sap_rfc', 'enable': '1', 'factory': 'java.util.HashMap'},"
                + " {'id': 12, 'number': 'pulsar', 'enable': '1', 'factory': 'com.example.NoFactory'}],"
                + "'isc_mq_subscriber': [{'id': 301, 'enable': '1', 'mq_server': {'id': 501}}, {'id': 302, 'enable': '1', 'mq_server': {'id': 9999}}]},"
                + "'form': 'isc_mq_server', 'status': '" + status + "', 'pk': " + pk + ", 'steps': " + steps + "}"));
    }

    /**
     * Only the first notification of the line is read.
     */
    private static String tip(JSONObject line) {
        return line.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void newExternalRabbitIsCheckedSavedAndEnabled() {
        // Trace: saving with no address gives a tip; port 5673 collides with 503; port 5672 plus a
        // custom config saves; enable then passes and modify is refused.
        List<JSONObject> lines = play("ADDNEW", "null", "[{'value': {'type': 'ExternalRabbit'}}, {'operation': 'save'},"
                + " {'value': {'server_ip': '127.0.0.1', 'server_port': 5673}}, {'operation': 'save'}, {'value': {'server_port': 5672}},"
                + " {'click': 'custom_config'},"
                + " {'closed': {'action': 'getCustomParam', 'data': '{\"requestedHeartbeat\":\"30\"}'}}, {'operation': 'save'},"
                + " {'operation': 'enable'}, {'operation': 'modify'}]");
        JSONObject open = lines.get(0);
        // Opening lists exactly these five MQ types, in this order.
        assertEquals("[InternalRabbit, ExternalRabbit, ExternalKafka, ExternalRocket, ExternalMqs]",
                open.getJSONObject("controlData").getJSONObject("type").keySet().toString());
        // With no license, opening shows an expired-license message followed by an
        // insufficient-license one.
        assertEquals("检查到许可失效，请及时续期或者购买许可。", open.getJSONArray("messages").get(0));
        assertTrue(open.getJSONArray("messages").getString(1).startsWith("当前许可不足"));
        // The custom_config button is shown for ExternalRabbit and hidden for InternalRabbit.
        assertEquals(Boolean.TRUE, lines.get(1).getJSONObject("visible").get("custom_config"));
        assertEquals("服务器IP、端口不能为空!", tip(lines.get(2)));
        // a blank virtual host is the stored "/": same address as 503
        assertEquals("已存在相同的配置，请检查服务器IP、端口和虚拟主机!", tip(lines.get(4)));
        // The button opens isc_param_custom_config; its closed callback with action getCustomParam
        // stores the returned JSON, checked in Store at the end.
        assertEquals("isc_param_custom_config", lines.get(6).getJSONArray("shown").getJSONObject(0).get("formId"));
        assertEquals("/", lines.get(4).getJSONObject("values").get("vhost"));
        // Once the address is unused, the save passes and the server gets account '1'.
        assertEquals("1", lines.get(8).getJSONObject("values").get("account"));
        // Enabling the saved server is not cancelled.
        assertNull(lines.get(9).get("cancelled"));
        // Modifying is refused while the server is enabled.
        assertEquals("方案启用中，请先禁用后修改。", tip(lines.get(10)));
        JSONObject data = lines.get(11).getJSONObject("data");
        assertEquals("1", data.get("enable"));
        assertEquals("{\"requestedHeartbeat\":\"30\"}", Store.get("isc_mq_server", data.get("id")).get("custom_config"));
    }

    @Test
    void internalRabbitOnlyOnceAndKafkaNeedsAnUnusedAddress() {
        // Trace: a second InternalRabbit is refused next to 9999, Kafka with no address is
        // refused, the address used by 501 is refused, and then pulsar is chosen as the type.
        List<JSONObject> lines = play("ADDNEW", "null", "[{'value': {'type': 'InternalRabbit'}}, {'operation': 'save'},"
                + " {'value': {'type': 'ExternalKafka'}}, {'operation': 'save'}, {'value': {'bootstrap_servers': '127.0.0.1:9092'}},"
                + " {'operation': 'save'}, {'value': {'type': 'pulsar'}}]");
        assertEquals(Boolean.FALSE, lines.get(1).getJSONObject("visible").get("custom_config"));
        assertTrue(tip(lines.get(2)).startsWith("已存在服务器类型为内部RabbitMQ"));
        assertEquals("连接地址不能为空!", tip(lines.get(4)));
        assertEquals("已存在相同的配置，请检查连接地址!", tip(lines.get(6)));
        // Choosing pulsar gives a tip naming its factory class and disables bar_save.
        assertTrue(tip(lines.get(7)).contains("com.example.NoFactory"));
        assertEquals(Boolean.FALSE, lines.get(7).getJSONObject("enabled").get("bar_save"));
    }

    @Test
    void firstInternalRabbitGets9999() {
        // With an empty Store, the first internal RabbitMQ saved gets id 9999 instead of a
        // generated one.
        Store.clear();
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_mq_server', 'status': 'ADDNEW',"
                + " 'steps': [{'value': {'type': 'InternalRabbit'}}, {'operation': 'save'}]}"));
        assertEquals(9999L, lines.get(2).getJSONObject("values").getLongValue("id"));
    }

    @Test
    void disableStopsListenersAndUnknownTypeCannotBeEnabled() {
        // Disabling 501 sets its subscriber 301 to enable '0' and leaves 302, which listens on
        // 9999.
        List<JSONObject> lines = play("EDIT", "501", "[{'operation': 'disable'}]");
        // The second opening message for 501 says the connection has no license.
        assertEquals("当前连接没有许可！", lines.get(0).getJSONArray("messages").get(1));
        assertEquals("0", Store.get("isc_mq_subscriber", 301L).get("enable"));
        assertEquals("1", Store.get("isc_mq_subscriber", 302L).get("enable"));
        lines = play("EDIT", "502", "[{'operation': 'enable'}]");
        // Enabling 502 is cancelled because its type nosuch matches no connection type.
        assertEquals(Boolean.TRUE, lines.get(1).get("cancelled"));
        assertEquals("连接类型(nosuch)不存在。", lines.get(1).getJSONArray("notifications").getJSONObject(0).get("text"));
        lines = play("ADDNEW", "null", "[{'operation': 'enable'}]");
        // Enabling an unsaved new server is refused, the message naming it by id 0.
        assertEquals("消息队列服务(0)不存在，请先保存。", lines.get(1).getJSONArray("notifications").getJSONObject(0).get("text"));
    }
}
