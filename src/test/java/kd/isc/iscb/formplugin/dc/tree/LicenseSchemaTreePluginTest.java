/*
 * Opens the license schema tree for accounts 1 and 2 and four license categories, then selects the
 * root node, searches for 'MQ' and selects account node 1. The tree shows one node per account
 * with one child per category. The type combo lists connection types and MQ types together, and
 * the entry list follows the selected node and the search text. No license is held, so each
 * connection shows license_status 'no'. Afterwards the tenant license info records account 2's
 * groups.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;

class LicenseSchemaTreePluginTest {

    /**
     * Three database links split over accounts 1 and 2, and two MQ servers; the internal one, id
     * 9999, has no account.
     */
    private static final String DATA = "'data': {'isc_connection_type': [{'id': 11, 'number': 'sap_rfc', 'name': 'SAP RFC'}],"
            + "'isc_database_link': [{'id': 101, 'number': 'erp', 'name': 'ERP', 'database_type': 'MySQL', 'createtime': '2024-01-05 10:00:00', 'account': '1'},"
            + " {'id': 102, 'number': 'crm', 'name': 'CRM', 'database_type': 'WebAPI', 'createtime': '2024-03-01 09:00:00', 'account': '1'},"
            + " {'id': 103, 'number': 'sap', 'name': 'SAP', 'database_type': 'sap_rfc', 'createtime': '2024-02-01 09:00:00', 'account': '2'}],"
            + "'isc_mq_server': [{'id': 9999, 'number': 'mq_in', 'name': 'MQ', 'type': 'InternalRabbit', 'createtime': '2023-12-01 08:00:00'},"
            + " {'id': 201, 'number': 'mq_kafka', 'name': 'Kafka', 'type': 'ExternalKafka', 'createtime': '2024-04-01 08:00:00', 'account': '2'}]}";

    @Test
    void treeListsAccountsAndConnectionsAllUnlicensed() {
        // acId and licenseCatagory pick the node selected on opening: account 2, category
        // MQ_SERVER.
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{" + DATA + ", 'form': 'isc_license_schema_tree',"
                + "'params': {'accountId': '1,2', 'license_catagory': 'MQ_SERVER,BIZ_WEBAPI,BIZ_DEDICATED,BIZ_OTHER', 'acId': '2', 'licenseCatagory': 'MQ_SERVER'},"
                + "'steps': [{'node': {'treeviewap': 'root'}}, {'search': {'searchap': 'MQ'}}, {'node': {'treeviewap': '1'}}]}"));
        JSONObject open = lines.get(0);
        JSONArray accounts = open.getJSONObject("controlData").getJSONArray("treeviewap").getJSONObject(0).getJSONArray("children");
        // Two account nodes under the root, and the second has one child for each of the four
        // listed categories.
        assertEquals(2, accounts.size());
        assertEquals(4, accounts.getJSONObject(1).getJSONArray("children").size());
        // The type combo mixes the connection type number sap_rfc with MQ server types such as
        // ExternalMqs.
        assertTrue(open.getJSONObject("controlData").getJSONObject("type").containsKey("sap_rfc"));
        assertTrue(open.getJSONObject("controlData").getJSONObject("type").containsKey("ExternalMqs"));
        // opened on account 2, MQ_SERVER: the Kafka server only; root: all five; search: "MQ" in name or number
        assertEquals(1, open.getJSONObject("controlData").getJSONArray("entryentity").size());
        // The root lists all three links and both MQ servers, the account-less internal one
        // included.
        assertEquals(5, lines.get(1).getJSONObject("controlData").getJSONArray("entryentity").size());
        assertEquals(1, lines.get(2).getJSONObject("controlData").getJSONArray("entryentity").size());
        // After account node 1 the rows are crm, erp and then mq_in, which fits newest createtime
        // first, with the account-less internal server listed too.
        JSONArray rows = lines.get(4).getJSONObject("data").getJSONArray("entryentity");
        assertEquals("crm", rows.getJSONObject(0).get("number"));
        assertEquals("mq_in", rows.getJSONObject(2).get("number"));
        for (Object row : rows) {
            assertEquals("no", ((JSONObject) row).get("license_status"));
        }
        // Unlicensed rows are drawn in red.
        assertEquals("rgb(255,0,0)", lines.get(3).getJSONObject("controlData").getJSONArray("entryentity").getJSONObject(0).get("foreColor"));
        // Account 2's groups are MQ_SERVER and BIZ_DEDICATED, matching its Kafka server and its
        // sap_rfc link.
        assertEquals("[MQ_SERVER, BIZ_DEDICATED]", IscLicenseUtil.getTenantLicenseInfo().getAccount("2").getGroups().keySet().toString());
    }
}
