/*
 * Tests the metadata builder's editor, list, field-setting and combo-setting forms. It does this
 * by replaying sessions that session builds over a stub bizapp and a stored builder record. The
 * editor checks rows, applies settings returned from its dialogs, and derives the number, table
 * name and table fields from the ISV id. Build turns the record into runtime entity metadata and
 * sets its status to success. A later save compares field types with that metadata. In a
 * production environment, or when the ISV id is empty, build and save are refused.
 */
package kd.isc.iscb.formplugin.tools.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.mvc.FormRunner;
import kd.bos.stub.Store;

class BuildMetaDataTest {

    /**
     * The app's two function packets feed the bizunit combo. Its dbroute, isc, is copied into a
     * record once the app is chosen.
     */
    static final String APP = "'bos_devportal_bizapp': [{'id': 'app1', 'name': '应用一', 'isv': 'abc', 'dbroute': 'isc',"
            + " 'functionpackets': [{'id': 'u1', 'name': '单元一'}, {'id': 'u2', 'name': '单元二'}]}]";

    /** A builder record: a combo, a text with its length, an empty row, an entry with a decimal child. */
    static final String RECORD = "{'id': 100, 'number': 'abc_order', 'name': '订单', 'table_name': 'tk_abc_order', 'status': 'new',"
            + " 'bizapp': {'id': 'app1'}, 'treeentryentity': ["
            + " {'id': 1, 'pid': 0, 'field_number': 'cust', 'field_desc': '客户', 'field_type': 'combo', 'table_field': 'fk_cust',"
            + "  'field_info_tag': '{\"comb_setting\":\"{\\\\\"a\\\\\":\\\\\"甲\\\\\",\\\\\"b\\\\\":\\\\\"乙\\\\\"}\"}'},"
            + " {'id': 5, 'pid': 0, 'field_number': 'remark', 'field_desc': '备注', 'field_type': 'varchar', 'field_info_tag': '{\"max_length\":200}'},"
            + " {'id': 4, 'pid': 0},"
            + " {'id': 2, 'pid': 0, 'field_number': 'lines', 'field_desc': '明细', 'field_type': 'entries', 'table_field': 'tk_abc_lines_e'},"
            + " {'id': 3, 'pid': 2, 'field_number': 'qty', 'field_desc': '数量', 'field_type': 'decimal', 'field_defvalue': '1.5'}]}";

    /**
     * Sets ISV_ID to ABC and marks the environment as non-production. more is raw text added after
     * the form key, such as status, pk or params.
     */
    static JSONObject session(String form, String data, String more, String steps) {
        JSONObject s = JSON.parseObject("{'properties': {'ISV_ID': 'ABC', 'ISC_PROC_ENV': 'false'}, 'data': {" + data + "},"
                + " 'form': '" + form + "'" + more + "}");
        s.put("steps", JSON.parseArray(steps));
        return s;
    }

    /**
     * Returns the text of the line's first notification.
     */
    static String tip(JSONObject line) {
        return line.getJSONArray("notifications").getJSONObject(0).getString("text");
    }

    @Test
    void builderFormChecksRowsTakesSettingsAndSaves() {
        // The record's rows are 0 cust, 1 remark, 2 empty, 3 lines and 4 qty. Row 4 is decimal, so
        // a sub-row is refused. Row 3 was entries and is refused the varchar type. The isedit link
        // on combo row 0 opens the combo dialog. The dialog's return sets row 1's max length to
        // 80. Row 1's number "Remark" is refused on save, while "memo" saves.
        List<JSONObject> lines = FormRunner.play(session("isc_buildmeta", APP + ", 'isc_buildmeta': [" + RECORD + "]",
                ", 'status': 'EDIT', 'pk': 100", "[{'row': {'treeentryentity': 4}}, {'operation': 'insertsubentry'},"
                        + "{'postback': {'field': 'field_type', 'row': 3, 'value': 'varchar'}},"
                        + "{'hyperlink': {'field': 'isedit', 'row': 0}},"
                        + "{'closed': {'action': 'field_setting', 'data': {'row_index': '1', 'field_info_tag': '{\"max_length\":80}'}}},"
                        + "{'value': {'field': 'field_number', 'row': 1, 'value': 'Remark'}}, {'operation': 'save'},"
                        + "{'value': {'field': 'field_number', 'row': 1, 'value': 'memo'}}, {'operation': 'save'}]"));
        assertEquals("{\"u1\":\"单元一\",\"u2\":\"单元二\"}", lines.get(0).getJSONObject("controlData").getString("bizunit"));
        assertEquals("当前选中行：字段数据类型非【分录】,不能添加子节点。", tip(lines.get(2)));
        assertTrue(tip(lines.get(3)).startsWith("当前节点原数据类型为分录"));
        assertEquals("isc_buildmeta_combo_help", lines.get(4).getJSONArray("shown").getJSONObject(0).getString("formId"));
        assertTrue(tip(lines.get(7)).endsWith("不合法内容:Remark"));
        assertNull(lines.get(9).get("cancelled"));
        DynamicObject saved = Store.get("isc_buildmeta", 100L);
        // The empty row is dropped on save, so five rows become four.
        assertEquals(4, saved.getDynamicObjectCollection("treeentryentity").size());
        DynamicObject memo = saved.getDynamicObjectCollection("treeentryentity").get(1);
        // The table field is derived from the field number: memo gives fk_memo.
        assertEquals("fk_memo", memo.getString("table_field"));
        assertEquals("{\"max_length\":80}", memo.getString("field_info_tag"));
    }

    @Test
    void listBuildsMetadataAndLaterSaveComparesTypes() {
        // Before build, view_form is refused. After build it opens the bill form named by the
        // record number.
        List<JSONObject> lines = FormRunner.play(session("isc_buildmeta_list", APP + ", 'isc_buildmeta': [" + RECORD + "]", "",
                "[{'select': [100]}, {'operation': 'view_form'}, {'operation': 'build'}, {'operation': 'view_form'}]"));
        assertEquals("当前元数据还未生成。", tip(lines.get(2)));
        assertEquals("操作成功。", lines.get(3).getJSONArray("notifications").getJSONObject(0).getString("text"));
        assertEquals("abc_order", lines.get(4).getJSONArray("shown").getJSONObject(0).getString("billFormId"));
        DynamicObject built = Store.get("isc_buildmeta", 100L);
        assertEquals("success", built.getString("status"));
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(built.getString("entityid"), MetaCategory.Entity);
        assertEquals("tk_abc_order", meta.getTableName());
        List<EntityItem<?>> items = meta.getItems();
        // The items follow the tree order, with the empty row left out.
        assertEquals("[cust, remark, lines, qty]", items.stream().map(EntityItem::getKey).collect(java.util.stream.Collectors.toList()).toString());
        // The combo items come from comb_setting in order, so item 1 is 乙.
        assertEquals("乙", ((ComboField) items.get(0)).getItems().get(1).getCaption().toString());
        assertEquals(200, ((TextField) items.get(1)).getMaxLength());
        assertSame(EntryEntity.class, items.get(2).getClass());
        // The child's parent id is the number of its entries row.
        assertEquals("lines", items.get(3).getParentId());
        assertEquals("1.5", ((DecimalField) items.get(3)).getDefValue().toString());

        // The stored record from after the build is reloaded into a new editor session. Saving it
        // as it is moves the status from success to update.
        String record = Store.toJson(built).toJSONString();
        lines = FormRunner.play(session("isc_buildmeta", APP + ", 'isc_buildmeta': [" + record + "]", ", 'status': 'EDIT', 'pk': 100",
                "[{'operation': 'save'}, {'value': {'field': 'field_type', 'row': 3, 'value': 'int'}}, {'operation': 'save'}]"));
        assertNull(lines.get(1).get("cancelled"));
        assertEquals("update", Store.get("isc_buildmeta", 100L).getString("status"));
        // Changing the built decimal field qty to int makes the save fail, because the type
        // differs from the existing metadata.
        assertEquals("字段标识【qty】当前配置的字段类型与元数据上已有字段类型不一致。", tip(lines.get(3)));
    }

    @Test
    void newRecordNumberNameAndTableRules() {
        // The number order becomes abc_order and the table tk_abc_order, using the ISV id
        // lowercased. Saving without a name fails. tk_x_order is refused because it lacks the
        // tk_abc prefix. Choosing the app copies its dbroute. The save then passes. Clearing the
        // number clears the table name to null, and the next save fails on the null number.
        List<JSONObject> lines = FormRunner.play(session("isc_buildmeta", APP, ", 'status': 'ADDNEW'",
                "[{'value': {'number': 'order'}}, {'operation': 'save'}, {'value': {'name': '订单'}},"
                        + "{'value': {'table_name': 'tk_x_order'}}, {'operation': 'save'}, {'value': {'table_name': 'tk_abc_order'}},"
                        + "{'f7': {'field': 'bizapp', 'value': 'app1'}}, {'operation': 'save'}, {'value': {'number': null}}, {'operation': 'save'}]"));
        assertEquals("tk_abc_order", lines.get(1).getJSONObject("values").getString("table_name"));
        assertEquals("abc_order", lines.get(1).getJSONObject("values").getString("number"));
        assertEquals("名称不能为空。", tip(lines.get(2)));
        assertEquals("数据表名必须以tk_abc开头", tip(lines.get(5)));
        assertEquals("isc", lines.get(7).getJSONObject("values").getString("dbroute"));
        assertNull(lines.get(8).get("cancelled"));
        assertTrue(lines.get(9).getJSONObject("values").containsKey("table_name"));
        assertNull(lines.get(9).getJSONObject("values").get("table_name"));
        assertTrue(tip(lines.get(10)).endsWith("不合法内容:null"));
    }

    @Test
    void entryOperationsAddRowsWithIdsAndASubRowUnderItsEntriesRow() {
        // With no rows, insertsubentry is refused. newentry adds row 0, which is set to entries,
        // and insertsubentry then adds row 1 under it.
        List<JSONObject> lines = FormRunner.play(session("isc_buildmeta", APP, ", 'status': 'ADDNEW'",
                "[{'operation': 'insertsubentry'}, {'operation': 'newentry'}, {'postback': {'field': 'field_type', 'row': 0, 'value': 'entries'}},"
                        + "{'operation': 'insertsubentry'}, {'postback': {'field': 'field_type', 'row': 1, 'value': 'decimal'}}]"));
        assertEquals("当前选中行：字段数据类型非【分录】,不能添加子节点。", tip(lines.get(1)));
        // The line after the last step carries the form's data.
        List<JSONObject> rows = lines.get(6).getJSONObject("data").getJSONArray("treeentryentity").toJavaList(JSONObject.class);
        assertEquals(rows.get(0).get("id"), rows.get(1).get("pid"));
        assertEquals("decimal", rows.get(1).get("field_type"));
    }

    @Test
    void productionOrNoIsvRefuses() {
        // In a production environment the list hides build.
        JSONObject s = session("isc_buildmeta_list", APP, "", "[]");
        s.getJSONObject("properties").put("ISC_PROC_ENV", "true");
        JSONObject open = FormRunner.play(s).get(0);
        assertFalse(open.getJSONObject("visible").getBooleanValue("build"));
        s = session("isc_buildmeta", APP, "", "[{'value': {'number': 'order'}}, {'f7': {'field': 'bizapp', 'value': 'app1'}}, {'operation': 'save'}]");
        // With an empty ISV id, the number change, the app choice and the save each raise their
        // own refusal.
        s.getJSONObject("properties").put("ISV_ID", "");
        List<JSONObject> lines = FormRunner.play(s);
        assertEquals("当前开发商标识为空。", tip(lines.get(1)));
        assertEquals("当前开发商标识为空,不允许生成元数据。", tip(lines.get(2)));
        assertEquals("当前开发商标识为空,不允许保存。", tip(lines.get(3)));
    }

    @Test
    void fieldAndComboSettingsReturnToTheRow() {
        // A max length of 3000 is refused with nothing returned. 100 is accepted and returned as
        // field_info_tag JSON.
        List<JSONObject> lines = FormRunner.play(session("isc_buildmeta_field_help", "", ", 'params': {'field_type': 'varchar',"
                + " 'row_index': 2, 'field_info_tag': {'max_length': 200}}", "[{'value': {'max_length': 3000}}, {'operation': 'ok'},"
                + "{'value': {'max_length': 100}}, {'operation': 'ok'}]"));
        assertEquals(200, lines.get(0).getJSONObject("values").getIntValue("max_length"));
        assertNull(lines.get(2).get("returned"));
        assertEquals("{\"max_length\":100}", lines.get(4).getJSONObject("returned").getString("field_info_tag"));
        // The dialog starts with rows a and b, and newentry adds row 2. Key a repeats an existing
        // key and is refused. Key c is accepted, so c maps to 丙.
        lines = FormRunner.play(session("isc_buildmeta_combo_help", "", ", 'params': {'field_type': 'combo', 'row_index': 1,"
                + " 'field_info_tag': {'comb_setting': '{\"a\":\"甲\",\"b\":\"乙\"}'}}", "[{'operation': 'newentry'},"
                + "{'value': {'field': 'key', 'row': 2, 'value': 'a'}}, {'value': {'field': 'value', 'row': 2, 'value': '丙'}},"
                + "{'operation': 'ok'}, {'value': {'field': 'key', 'row': 2, 'value': 'c'}}, {'operation': 'ok'}]"));
        assertEquals("下拉值不允许重复。", tip(lines.get(4)));
        JSONObject back = lines.get(6).getJSONObject("returned");
        // row_index comes back as the string "1" and field_info_tag holds comb_setting as nested
        // JSON text.
        assertEquals("1", back.getString("row_index"));
        assertEquals("{\"comb_setting\":\"{\\\"a\\\":\\\"甲\\\",\\\"b\\\":\\\"乙\\\",\\\"c\\\":\\\"丙\\\"}\"}", back.getString("field_info_tag"));
    }
}
