package kd.isc.iscb.platform.core.solution;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.isc.iscb.util.dt.D;

/**
 * Resources of a solution (package): keyed by entity and primary key, dated by their time field.
 */
public class SolutionUtil {

	private static final String[] TIME_FIELDS = { "modifytime", "modify_time", "createtime", "create_time" };

	public static String getFullKey(String entity, Object pk) {
		return entity + "/" + D.s(pk);
	}

	/**
	 * The first time field the entity declares, modifytime when it declares none.
	 */
	public static String getTimeField(String entity) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		for (String field : TIME_FIELDS) {
			if (type.getProperty(field) != null) {
				return field;
			}
		}
		return TIME_FIELDS[0];
	}
}
