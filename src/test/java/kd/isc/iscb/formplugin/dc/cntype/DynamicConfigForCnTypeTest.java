/*
 * Checks how DynamicConfigForCnType turns the parameter entries of connection type 11 into form
 * fields. Preset entries get no field, and each other entry becomes a config_-keyed text, combo,
 * checkbox or basedata field according to its params_type. The test follows the order a caller
 * uses: build the panel, call initFieldPropMap, add the props to the entity type, call
 * setDefaultFiledInfo, then collectConfigData when saving and setDynamicFieldValues when
 * reopening.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.FormRunner;

/** A connection form (outside this repo) builds its parameter fields from its connection type. */
class DynamicConfigForCnTypeTest {

    /**
     * Six entries, two of them preset; the other four map to one field each, in entry order, and
     * owner points at the bos_user row with id 7.
     */
    static final String SESSION = "{'form': 'isc_cntype_caller', 'data': {'bos_user': [{'id': 7, 'number': 'u7', 'name': '张三'}],"
            + " 'isc_connection_type': [{'id': 11, 'entryentity': ["
            + " {'params_number': 'server_ip', 'params_preset': true, 'default_value': '127.0.0.1'},"
            + " {'params_number': 'http_protocal', 'params_preset': true, 'default_value': 'HTTPS'},"
            + " {'params_number': 'Path', 'params_name': '路径', 'params_type': 'string', 'param_length': 100, 'desc': '服务路径'},"
            + " {'params_number': 'mode', 'params_name': '模式', 'params_type': 'combo', 'enum_values': '{\"a\":\"甲\",\"b\":\"乙\"}'},"
            + " {'params_number': 'ssl', 'params_name': 'SSL', 'params_type': 'checkbox', 'default_value': 'true'},"
            + " {'params_number': 'owner', 'params_name': '负责人', 'params_type': 'ref', 'entity_type': 'bos_user'}]}]}}";

    @Test
    void buildsFieldsSetsDefaultsAndKeepsValues() {
        FormRunner r = new FormRunner(JSON.parseObject(SESSION));
        r.open();
        // The connection type is looked up by its id given as a string.
        DynamicConfigForCnType config = new DynamicConfigForCnType("11");
        FlexPanelAp panel = config.getFlexPanelAP();
        // Four items, because the two params_preset entries are left out of the panel.
        assertEquals(4, panel.getItems().size());
        FieldAp path = (FieldAp) panel.getItems().get(0);
        // Path becomes config_path, so keys are prefixed and lower-cased; param_length 100 sets
        // the maximum length and desc becomes the tooltip.
        assertEquals("config_path", path.getKey());
        assertEquals(100, ((TextField) path.getField()).getMaxLength());
        assertEquals("服务路径", path.getCtlTips().getContent().toString());
        // With no default_value, the combo's default here is its first enum key, 'a'.
        assertEquals("a", ((ComboField) ((FieldAp) panel.getItems().get(1)).getField()).getDefValue());
        assertTrue(((CheckBoxField) ((FieldAp) panel.getItems().get(2)).getField()).getDefValue());
        assertEquals("bos_user", ((BasedataField) ((FieldAp) panel.getItems().get(3)).getField()).getBaseEntityNumber());
        // Field edits are found only under the prefixed key; the bare entry number gives null.
        assertTrue(config.getFieldEditByKey("config_mode") instanceof ComboEdit);
        assertNull(config.getFieldEditByKey("mode"));

        // the caller adds the dynamic properties to its entity type, then fills the fixed fields
        config.initFieldPropMap();
        // getFieldProp is called after initFieldPropMap, and the reference needs two props, owner
        // and owner_id.
        DynamicObjectType type = r.getModel().getDataEntity().getDataEntityType();
        for (String key : new String[]{"Path", "mode", "ssl", "owner", "owner_id"}) {
            type.addProperty(config.getFieldProp(key));
        }
        // Preset entries go straight into fixed fields on the model, and the default HTTPS is
        // stored lower-cased as https.
        config.setDefaultFiledInfo(r.getView(), r.getModel());
        assertEquals("127.0.0.1", r.getModel().getValue("server_ip"));
        assertEquals("https", r.getModel().getValue("http_protocal"));
        r.getModel().setValue("config_path", "/api");
        // The reference is set by primary key 7, the bos_user row in SESSION.
        r.getModel().setValue("config_owner", 7L);
        // The result is keyed by entry number, not by field key, and a reference is written as
        // entityPk plus entityType instead of the loaded row.
        Map<String, Object> data = config.collectConfigData(r.getModel());
        assertEquals("/api", data.get("Path"));
        // The JSON is pretty-printed, so whitespace is stripped before comparing.
        assertEquals("{\"entityPk\":7,\"entityType\":\"bos_user\"}", JSON.toJSONString(data.get("owner"), true).replaceAll("\\s", ""));

        // reopened: the stored values go back, the reference reloaded by its entity type
        FormRunner again = new FormRunner(JSON.parseObject(SESSION));
        // A second runner on the same SESSION stands for reopening, and the same config object
        // writes the collected map back.
        again.open();
        config.setDynamicFieldValues(again.getModel(), data);
        assertEquals("/api", again.getModel().getValue("config_path"));
        // The reference comes back as a loaded bos_user row, so its name field can be read.
        assertEquals("张三", ((DynamicObject) again.getModel().getValue("config_owner")).getString("name"));
    }
}
