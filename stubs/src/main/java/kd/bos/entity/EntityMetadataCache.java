// Stand-in for the host platform: entity types read from the form definitions forms/<formId>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * The type of entity (or form) name: named by the form's "entity" (default the form id), display name from
     * "name", a ComboProp per "combos" field and a property per "fields" entry ("text", "boolean", "combo",
     * "basedata:<entity>"). With no form file the type only carries the name.
     */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::build);
    }

    /** The form definition forms/<formId>.json from the classpath, or null. */
    public static JSONObject readForm(String formId) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms/" + formId + ".json");
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return JSON.parseObject(is, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("form " + formId + ": " + e.getMessage(), e);
        }
    }

    private static MainEntityType build(String name) {
        JSONObject form = readForm(name);
        if (form == null) {
            return new MainEntityType(name);
        }
        String entity = form.getString("entity");
        MainEntityType type = new MainEntityType(entity == null || entity.isEmpty() ? name : entity);
        type.setDisplayName(new LocaleString(form.getString("name")));
        JSONObject fields = form.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                String kind = fields.getString(field);
                if (kind.startsWith("basedata:")) {
                    type.addProperty(new BasedataProp(field, kind.substring(9)));
                } else if ("boolean".equals(kind)) {
                    type.addProperty(new BooleanProp(field));
                } else if ("combo".equals(kind)) {
                    type.addProperty(new ComboProp(field));
                } else {
                    type.addProperty(new TextProp(field));
                }
            }
        }
        JSONObject combos = form.getJSONObject("combos");
        if (combos != null) {
            for (String field : combos.keySet()) {
                ComboProp prop = new ComboProp(field);
                JSONObject items = combos.getJSONObject(field);
                for (String value : items.keySet()) {
                    prop.getComboItems().add(new ValueMapItem(null, value, new LocaleString(items.getString(value))));
                }
                type.addProperty(prop);
            }
        }
        return type;
    }
}
