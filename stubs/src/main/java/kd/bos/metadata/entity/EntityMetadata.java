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
    private String bizappId;
    private String bizunitId;
    private String dbRoute;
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

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public void setBizunitId(String bizunitId) {
        this.bizunitId = bizunitId;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
