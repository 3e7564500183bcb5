// Stand-in for the host platform: entity metadata, its items in one flat list.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata {

    private String id;
    private String key;
    private LocaleString name;
    private String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** Settings of the host that the stand-in does not use. */
    public void setBizappId(String bizappId) {
    }

    public void setBizunitId(String bizunitId) {
    }

    public void setDbRoute(String dbRoute) {
    }
}
