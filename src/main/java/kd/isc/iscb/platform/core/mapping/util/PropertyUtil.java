package kd.isc.iscb.platform.core.mapping.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;

/**
 * Reads the properties of isc_metadata_schema records.
 */
public class PropertyUtil {

    /**
     * The properties of a schema in their row order, keyed by full number ("entry.qty"), prefix and
     * namePrefix being the parent's full number and name ("" for none). An ENTRIES property gets the
     * properties of its entry schema (same data source, number = data_schema) as children.
     */
    public static Map<String, PropertyModel> initPropertyMap(long schemaId, String prefix, String namePrefix) {
        DynamicObject schema = MetaDataSchema.get(schemaId);
        Map<String, PropertyModel> props = new LinkedHashMap<>();
        for (DynamicObject row : schema.getDynamicObjectCollection("prop_entryentity")) {
            String name = row.getString("prop_name");
            String label = row.getString("prop_label");
            if (label == null || label.isEmpty()) {
                label = name;
            }
            String fullNumber = prefix.isEmpty() ? name : prefix + "." + name;
            String fullName = namePrefix.isEmpty() ? label : namePrefix + "." + label;
            String dataType = row.getString("data_type");
            PropertyModel prop = new PropertyModel(name, fullName, dataType, row.getString("data_schema"));
            if ("ENTRIES".equals(dataType)) {
                long entryId = getEntrySchemaId(schema.getLong("group_id"), row.getString("data_schema"));
                if (entryId > 0) {
                    prop.getChildProps().putAll(initPropertyMap(entryId, fullNumber, fullName));
                }
            }
            props.put(fullNumber, prop);
        }
        return props;
    }

    private static long getEntrySchemaId(long dataSourceId, String number) {
        QFilter filter = new QFilter("group", "=", dataSourceId).and("number", "=", number);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[]{filter});
        return obj == null ? 0 : obj.getLong("id");
    }
}
