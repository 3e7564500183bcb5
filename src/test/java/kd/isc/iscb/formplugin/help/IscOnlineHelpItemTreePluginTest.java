/*
 * Covers the online help viewer: a category tree beside a list of help items, first filtered by
 * the scene of the calling plugin. A search term steps through matching categories and, once none
 * is left, searches the items. Clicking an item renders its content as markdown with its scenes.
 * The rebuild operation runs an import job that fills categories and items from a shipped resource
 * path.
 */
package kd.isc.iscb.formplugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormRunner;
import kd.bos.stub.Store;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;

class IscOnlineHelpItemTreePluginTest {

    /**
     * Categories 2 and 3 sit under 1, and a longnumber is the parent's longnumber plus the id;
     * items carry comma-separated scenes, and only 101 and 102 have content.
     */
    private static final String DATA = "'data': {'isc_help_category': ["
            + "{'id': 1, 'name': '脚本函数', 'parent': 0, 'longnumber': '1'}, {'id': 2, 'name': '日期函数', 'parent': 1, 'longnumber': '1.2'},"
            + "{'id': 3, 'name': '字符串', 'parent': 1, 'longnumber': '1.3'}, {'id': 4, 'name': '场景脚本', 'parent': 0, 'longnumber': '4'}],"
            + "'isc_help_item': [{'id': 101, 'number': 'date_now', 'name': 'now', 'group': 2, 'target_scens': 'ALL', 'help_content_tag': '# now\\n## 基本用法\\nnow()'},"
            + "{'id': 102, 'number': 'is_qname', 'name': 'isQname', 'group': 3, 'target_scens': 'ALL,API', 'help_content_tag': '# isQname(s)'},"
            + "{'id': 103, 'number': 'mq_return', 'name': 'mq return', 'group': 4, 'target_scens': 'MQ'},"
            + "{'id': 104, 'number': 'date_fmt', 'name': 'format', 'group': 2, 'target_scens': 'API'}]}";

    /**
     * The bill list's control data, read as a string of item ids.
     */
    private static String list(JSONObject line) {
        return line.getJSONObject("controlData").getString("billlistap");
    }

    @Test
    void listFollowsSceneAndSearchStepsThroughCategoriesThenItems() {
        // The same term is sent three times to show how repeated searches move on.
        String search = "{'search': {'searchap': '函数'}}";
        // plugin_name isc_mq_subscriber_reader opens the viewer in the MQ scene.
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_online_helper_view',"
                + "'params': {'plugin_name': 'isc_mq_subscriber_reader'}," + DATA + ", 'steps': [" + search + "," + search + ","
                + search + ", {'search': {'searchap': 'isqname'}}, {'search': {'searchap': 'zzz'}},"
                + "{'node': {'treeviewap': '1'}}, {'row': {'billlistap': 101}}, {'row': {'billlistap': 102}}, {'click': 'btndel'}]}"));
        // The MQ scene lists items whose scenes hold ALL or MQ: 101, 102 and 103, but not the
        // API-only 104.
        assertEquals("[101,102,103]", list(lines.get(0)));
        // The first search lands on category 1 and lists every item under categories 2 and 3, 104
        // included.
        assertEquals("[101,102,104]", list(lines.get(1)));
        // The second search moves on to category 2, which holds 101 and 104.
        assertEquals("[101,104]", list(lines.get(2)));
        // no further category: the items are searched, none matches, and no tip follows the stepping
        assertNull(lines.get(3).get("notifications"));
        // No category matches 'isqname', so the items are searched, and isQname matches regardless
        // of case.
        assertEquals("[102]", list(lines.get(4)));
        // A term matching nothing at all gives a tip.
        assertEquals("tip", lines.get(5).getJSONArray("notifications").getJSONObject(0).get("kind"));
        // Selecting category 1 lists its subtree in the MQ scene: 101 and 102, without 104.
        assertEquals("[101,102]", list(lines.get(6)));
        // For item 101 the first content line stays first, the scenes block (ALL shown as 通用)
        // follows it, and the ## heading below is lowered to ####.
        assertEquals("# now\n##  适用场景：\n- 通用\n#### 基本用法\nnow()", lines.get(7).getJSONObject("texts").get("markdownap"));
        // one line of content: the scenes follow it
        assertTrue(lines.get(8).getJSONObject("texts").getString("markdownap").startsWith("# isQname(s)\n####  适用场景："));
        // category 1 has children: not deleted
        assertEquals("tip", lines.get(9).getJSONArray("notifications").getJSONObject(0).get("kind"));
    }

    @Test
    void rebuildImportsTheShippedHelpItemsOnce() throws Exception {
        // rebuild opens a progress form whose params carry the import job's id.
        List<JSONObject> lines = FormRunner.play(JSON.parseObject("{'form': 'isc_online_helper_view', 'steps': [{'operation': 'rebuild'}]}"));
        JSONObject progress = lines.get(1).getJSONArray("shown").getJSONObject(0);
        assertEquals("重建脚本帮助", progress.get("caption"));
        assertTrue(JobEngine.await(progress.getJSONObject("params").getLongValue("jobId"), 10000));
        // A second import of the same resource path still leaves four items and six categories, so
        // importing again adds no duplicates.
        assertTrue(JobEngine.await(JobEngine.start(new JarResourceImportJob("again", "isc/iscb/help/item")).getId(), 10000));
        assertEquals(4, Store.list("isc_help_item").size());
        assertEquals(6, Store.list("isc_help_category").size());
        // The date_now item's group is found again by name through its stored group and parent
        // ids.
        DynamicObject item = Store.find("isc_help_item", null).stream()
                .filter(o -> "date_now".equals(o.getString("number"))).findFirst().get();
        DynamicObject group = Store.get("isc_help_category", item.get("group"));
        assertEquals("日期函数", group.getString("name"));
        DynamicObject parent = Store.get("isc_help_category", group.get("parent"));
        assertEquals("脚本函数", parent.getString("name"));
        // A child's longnumber is its parent's longnumber, a dot, and the child's own id.
        assertEquals(parent.getString("longnumber") + "." + group.getPkValue(), group.getString("longnumber"));
        assertTrue(item.getString("help_content_tag").startsWith("# now"));
    }
}
