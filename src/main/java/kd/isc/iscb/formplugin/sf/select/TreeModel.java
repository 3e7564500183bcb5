/*
 * Builds a tree of metadata-schema nodes for a selection tree, with getters whose names shape the
 * fastjson output. The schema constructor loads a schema by id from the "isc_metadata_schema"
 * entity. At level 0 it turns each ENTRIES property that is not an attachment into a sub-table
 * node, and it finds that node's schema id by schema number within the same group. Each sub-table
 * node is built at level 1 and lists its own non-entry properties as leaf nodes, so the tree stops
 * at root, sub-tables and their fields. The three-argument constructor makes those leaves.
 */
package kd.isc.iscb.formplugin.sf.select;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Triple;

public class TreeModel {
    private String id;    // 节点Id
    private String text;     //显示名称
    private String longText;    //完整显示名称
    private String parentid;    //父节点id
    /**
     * isOpened and isExpend_i are set to true only by the schema constructor; leaf nodes keep
     * false.
     */
    private boolean isOpened;
    private boolean isExpend_i;
    private List<TreeModel> childrens;

    /**
     * Leaf node: for label "Amount" and id "amount" the text is "Amount(amount)"; longText and
     * children stay null.
     */
    public TreeModel(String id, String parentid, String text) {
        this.id = id;
        this.text = text + "(" + id + ")";
        this.parentid = parentid;
    }

    /**
     * 加载树型结构
     *
     * @param id       子节点名, Entry Key
     * @param metaId   元数据Id
     * @param parentid 父节点id
     * @param level    0, 一级子表; 1, 二级子表
     */
    public TreeModel(final String id, final long metaId, final String parentid, int level) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(metaId, "isc_metadata_schema");
        String full_name = meta.getString("full_name");
        this.id = id;
        // The localized schema name is followed by the node id in parentheses, the same format
        // leaf nodes use.
        this.text = meta.getLocaleString("name").getLocaleValue() + "(" + this.id + ")";
        this.longText = full_name;
        this.parentid = parentid;
        this.isOpened = true;
        this.isExpend_i = true;

        // Returns an empty list for any level above 0, which stops the recursion after one step.
        List<Triple<String, String, Long>> entryIds = loadChildren(meta, level);
        List<TreeModel> childrens = new ArrayList<TreeModel>(entryIds.size() + 1);

        // 一级 Children
        if (level == 1) {
            // 添加属性值.
            DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
            // Only runs at level 1, so a level-0 root gets sub-table children but none of its own
            // plain properties.
            for (DynamicObject prop : collection) {//加入非分录属性
                if (!isEntry(prop.getString("data_type"))) {
                    childrens.add(new TreeModel(prop.getString("prop_name"), this.id, prop.getString("prop_label")));
                }
            }
        }

        // 下级子表
        level++;
        // level has already been raised, so a root built at 0 creates its sub-tables at 1. For
        // example, an ENTRIES property "items" becomes TreeModel("items", itemsSchemaId, "", 1),
        // and that node lists the fields of "items".
        for (Triple<String, String, Long> entryId : entryIds) {
            String id_a = entryId.getA();
            Long metaId_c = entryId.getC();
            // Sub-table nodes get an empty parentid, while property leaves get this.id.
            childrens.add(new TreeModel(id_a, metaId_c, "", level));
        }

        // When no children were found, the field stays null instead of holding an empty list.
        if (childrens.size() > 0) {//添加若子节点不为空
            this.childrens = childrens;
        }
    }

    private List<Triple<String, String, Long>> loadChildren(DynamicObject meta, int level) {

        if (level > 0) {
            return Collections.emptyList();
        }

        DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
        List<Triple<String, String, Long>> data_schemas = new ArrayList<>();

        // group_id scopes the lookup, so a schema number is matched only within this schema's own
        // group.
        long dataSourceId = meta.getLong("group_id");

        for (DynamicObject object : collection) {
            String data_type = object.getString("data_type");
            String schema = object.getString("data_schema");
            // Plain properties and attachment tables are skipped; only other ENTRIES properties
            // become sub-tables.
            if (!isEntry(data_type) || isAttachmentField(schema)) {
                continue;
            }
            //使用元数据名称，在元数据实体中加载实体元数据Id。
            QFilter qFilter = new QFilter("group", "=", dataSourceId)
                    .and("number", "=", schema);

            // Only the id field is loaded, because the triple needs nothing else from the matched
            // schema.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_metadata_schema",
                    "id", new QFilter[]{qFilter});

            String entriesName = object.getString("prop_name");

            // A holds the property name used as the child node id, B the schema number and C the
            // child schema id; the constructor reads only A and C.
            Triple<String, String, Long> triple = new Triple<String, String, Long>(entriesName, schema, obj.getLong("id"));
            data_schemas.add(triple);

        }
        return data_schemas;
    }

    public boolean isAttachmentField(String schema) {
        // Both attachment schema numbers are compared exactly and case-sensitively.
        return "bd_attachment".equals(schema) || "bos_attachment".equals(schema);
    }

    private boolean isEntry(String data_type) {
        // The check is exact and case-sensitive on the data_type value.
        if ("ENTRIES".equals(data_type)) {
            return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    /**
     * getChildren and getChildrens read and write the same field.
     */
    public List<TreeModel> getChildren() {
        return childrens;
    }

    public void setChildren(List<TreeModel> childrens) {
        this.childrens = childrens;
    }

    /**
     * The explicit name keeps the "is" prefix on the serialized key, as with isExpend_i below.
     */
    @JSONField(name = "isOpened")
    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public List<TreeModel> getChildrens() {
        return childrens;
    }

    public void setChildrens(List<TreeModel> childrens) {
        this.childrens = childrens;
    }

    @JSONField(name = "isExpend_i")
    public boolean isExpend_i() {
        return isExpend_i;
    }

    public void setExpend_i(boolean expend_i) {
        isExpend_i = expend_i;
    }
}
