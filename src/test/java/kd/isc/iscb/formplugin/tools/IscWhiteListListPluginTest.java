/*
 * Tests the white-list list form. It checks that the export menu follows the ISC_WHITE_LIST_ROLE
 * property, and that the license_group column shows the part of the hash after the slash. It also
 * checks sync_state and update_white_list, which fetches the list from the stubbed cloud endpoint
 * as a background job. After the job the stored rows are inspected, along with the fact that the
 * tenant licence is still expired.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;

class IscWhiteListListPluginTest {

    @Test
    void syncStateAndCloudUpdateStoreTheWhiteList() throws Exception {
        // A matching hash is the lowercase hex SHA-256 of the sign, then a slash and the licence
        // group.
        String crm = sha256("crm;BIZ_WEBAPI");
        // Row 1 claims state "1" but its hash does not match its sign. The cloud returns crm with
        // the correct hash and a new sign, sap, whose hash does not have that form.
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'properties': {'ISC_WHITE_LIST_ROLE': 'admin'},"
                + "'data': {'isc_white_list': [{'id': 1, 'sign': 'crm;BIZ_WEBAPI', 'hash': '0000/BIZ_WEBAPI', 'state': '1'},"
                + " {'id': 2, 'sign': 'erp', 'hash': 'abcd/BIZ_OTHER', 'state': '0'}]},"
                + "'cloud': {'kapi/v2/kdec/kdec_eip_resource/kdec_isc_white_list/query_isc_white_list': ["
                + " {'sign': 'crm;BIZ_WEBAPI', 'hash': '" + crm + "/BIZ_WEBAPI'}, {'sign': 'sap;BIZ_DEDICATED', 'hash': 'ffff'}]},"
                + "'form': 'isc_white_list', 'steps': [{'package': {'column': 'license_group', 'row': 0}},"
                + " {'package': {'column': 'license_group', 'row': 1}}, {'select': [1, 2]}, {'operation': 'sync_state'},"
                + " {'operation': 'sync_state'}, {'operation': 'update_white_list'}]}"));
        assertEquals(Boolean.TRUE, lines.get(0).getJSONObject("visible").get("menu_export"));
        // Each column text is keyed by column name and row, joined by "#".
        assertEquals("BIZ_WEBAPI", lines.get(1).getJSONObject("texts").get("license_group#0"));
        assertEquals("BIZ_OTHER", lines.get(2).getJSONObject("texts").get("license_group#1"));
        // row 1 claims "1" with a wrong hash: changed, so the list reloads; the second sync changes nothing
        assertEquals("[\"*\"]", lines.get(4).getString("updated"));
        assertNull(lines.get(5).get("updated"));
        JSONObject progress = lines.get(6).getJSONArray("shown").getJSONObject(0);
        assertEquals("isc_job_progress", progress.get("formId"));
        // update_white_list opens a progress form for a job, which is awaited for up to 5000 ms.
        assertTrue(JobEngine.await(progress.getJSONObject("params").getLongValue("jobId"), 5000));
        assertEquals("1", Store.get("isc_white_list", 1L).get("state"));
        // The stored hash is replaced by the one from the cloud.
        assertEquals(crm + "/BIZ_WEBAPI", Store.get("isc_white_list", 1L).get("hash"));
        // The sap sign is created as a new row with state "0".
        assertEquals("0", Store.find("isc_white_list", new QFilter[]{new QFilter("sign", "=", "sap;BIZ_DEDICATED")}).get(0).get("state"));
        // a white list grants no licence
        assertTrue(IscLicenseUtil.getTenantLicenseInfo().isExpired());
    }

    @Test
    void exportMenuOnlyForAdmin() {
        // With any role other than admin, the export menu is hidden.
        JSONObject open = FormRunner.play(JSON.parseObject("{'properties': {'ISC_WHITE_LIST_ROLE': 'user'}, 'form': 'isc_white_list'}")).get(0);
        assertEquals(Boolean.FALSE, open.getJSONObject("visible").get("menu_export"));
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the 32 bytes of SHA-256 give a
     * 64-character string.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
