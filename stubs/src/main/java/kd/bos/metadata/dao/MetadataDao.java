// Stand-in for the host platform: the metadata store, here in memory (form and entity metadata by id).
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, EntityMetadata> ENTITIES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        return category == MetaCategory.Form ? FORMS.get(id) : ENTITIES.get(id);
    }

    public static String getIdByNumber(String number) {
        for (EntityMetadata meta : ENTITIES.values()) {
            if (meta.getKey() != null && meta.getKey().equals(number)) {
                return meta.getId();
            }
        }
        return null;
    }

    /** Stores the form and its entity under one id, a new one when the form has none; returns the id. */
    public static String save(FormMetadata form, EntityMetadata entity) {
        String id = form.getId();
        if (id == null) {
            id = Long.toString(IDS.incrementAndGet(), 36);
            form.setId(id);
        }
        entity.setId(id);
        FORMS.put(id, form);
        ENTITIES.put(id, entity);
        return id;
    }
}
