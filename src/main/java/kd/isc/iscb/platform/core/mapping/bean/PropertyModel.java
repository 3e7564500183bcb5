package kd.isc.iscb.platform.core.mapping.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One property of a metadata schema (an isc_metadata_schema prop_entryentity row). An entry
 * property holds the properties of its entry schema as children, keyed by their full numbers.
 */
public class PropertyModel {
    private final String name;
    private final String fullName;
    private final String dataType;
    private final String dataSchema;
    private final Map<String, PropertyModel> childProps = new LinkedHashMap<>();

    public PropertyModel(String name, String fullName, String dataType, String dataSchema) {
        this.name = name;
        this.fullName = fullName;
        this.dataType = dataType;
        this.dataSchema = dataSchema;
    }

    public String getName() {
        return name;
    }

    public Map<String, PropertyModel> getChildProps() {
        return childProps;
    }

    /**
     * Full label, data type and, when set, the schema the property refers to, e.g.
     * "分录.数量(DECIMAL)" or "物料(BASEDATA:bd_material)".
     */
    public String getDetailedDesc() {
        StringBuilder sb = new StringBuilder(fullName).append('(').append(dataType);
        if (dataSchema != null && !dataSchema.isEmpty()) {
            sb.append(':').append(dataSchema);
        }
        return sb.append(')').toString();
    }
}
