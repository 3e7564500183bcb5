package kd.isc.iscb.platform.core.imp;

import kd.bos.entity.EntityMetadataCache;

/**
 * Resource files: the title under which a resource type is recorded in the import records.
 */
public class FileResourceUtil {

	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
	}
}
