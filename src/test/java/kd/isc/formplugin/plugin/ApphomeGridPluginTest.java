package kd.isc.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormRunner;

class ApphomeGridPluginTest {

    /**
     * Key of the stubbed cloud query for new features; the tests answer it with a one-item list,
     * leave it out, or pair it with an English session.
     */
    private static final String FEATURES = "'kapi/v2/kdec/kdec_eip_resource/kdec_isc_new_feature/query_isc_new_feature'";

    @Test
    void openShowsCardsAndBannerThenMenuAndTabsOpenTheirTargets() {
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'appParams': {'dev_portal_url': 'http://127.0.0.1:8899/portal'},"
                + "'cloud': {" + FEATURES + ": [{'id': 1}]}, 'form': 'isc_apphome',"
                + "'steps': [{'menu': {'navigationbar': '1660736548527688704'}}, {'tab': {'tabap': 'tabpageap'}},"
                + " {'tab': {'tabap': 'tabpageap'}}, {'tab': {'tabap': 'tabpageap1'}}, {'item': 'refresh'}]}"));
        JSONObject open = lines.get(0);
        // With a one-item answer to the features query in a Chinese session, the new-feature card
        // shows.
        assertEquals(Boolean.TRUE, open.getJSONObject("visible").get("flex_new_feature"));
        // the licence service refuses: the licence has ended, so the banner shows
        assertEquals(Boolean.TRUE, open.getJSONObject("visible").get("license_flex"));
        assertTrue(open.getJSONObject("texts").getString("tip_label").startsWith("ISC许可在（"));
        // The menu click opens the dev_portal_url app parameter.
        assertEquals("http://127.0.0.1:8899/portal", lines.get(1).getJSONArray("urls").get(0));
        assertEquals("isc_monitortab_card", lines.get(2).getJSONArray("shown").getJSONObject(0).get("formId"));
        // Clicking the tab that is already chosen shows no card.
        assertNull(lines.get(3).get("shown"));
        assertEquals("isc_devopstab_card", lines.get(4).getJSONArray("shown").getJSONObject(0).get("formId"));
        // The refresh shows the monitor card again although the devops tab was chosen last.
        assertEquals("isc_monitortab_card", lines.get(5).getJSONArray("shown").getJSONObject(0).get("formId"));
    }

    @Test
    void failingQueryHidesTheCardAndMissingPortalUrlCancels() {
        // No cloud answers at all and no dev_portal_url app parameter.
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'cloud': {}, 'form': 'isc_apphome',"
                + "'steps': [{'menu': {'navigationbar': '1660736548527688704'}}]}"));
        // Without an answer to the features query the card stays hidden.
        assertEquals(Boolean.FALSE, lines.get(0).getJSONObject("visible").get("flex_new_feature"));
        // The menu click without a portal URL is cancelled and a tip is shown.
        assertEquals(Boolean.TRUE, lines.get(1).get("cancelled"));
        assertEquals("tip", lines.get(1).getJSONArray("notifications").getJSONObject(0).get("kind"));
    }

    @Test
    void newFeatureCardNeedsChinese() {
        // The same one-item answer as the first test, but in an en_US session.
        JSONObject open = FormRunner.play(JSON.parseObject("{'lang': 'en_US', 'cloud': {" + FEATURES + ": [{'id': 1}]},"
                + " 'form': 'isc_apphome'}")).get(0);
        assertEquals(Boolean.FALSE, open.getJSONObject("visible").get("flex_new_feature"));
        // The solution card is hidden in this session too.
        assertEquals(Boolean.FALSE, open.getJSONObject("visible").get("flex_card_solution"));
    }
}
