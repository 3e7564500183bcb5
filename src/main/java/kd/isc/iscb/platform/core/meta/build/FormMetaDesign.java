/*
 * Turns a FormMetaDefine into an entity and a form and saves both together through
 * MetadataDao.save. save walks the top-level fields once. An ordinary field becomes an entity item
 * plus an appearance on the head panel, and optionally on the list and filter panels; an entries
 * field becomes an EntryEntity with its own panel holding its child fields. Default values are
 * converted per type in newField, and a bad value or an unknown type throws before the save call,
 * so nothing is written.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 由表单定义生成实体及表单元数据，并保存到元数据库
 */
public class FormMetaDesign {

    /**
     * Text length used when the definition gives no positive max length.
     */
    private static final int DEFAULT_TEXT_LENGTH = 50;

    private final FormMetaDefine define;

    public FormMetaDesign(FormMetaDefine define) {
        this.define = define;
    }

    /**
     * @param formId 已生成的表单id，为null时新建
     * @return formid 与 number
     */
    public Map<String, Object> save(String formId) {
        // Entity and form share define.number as their key and the same LocaleString name.
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(define.number);
        entity.setName(new LocaleString(define.name));
        entity.setTableName(define.tableName);
        entity.setBizappId(define.bizAppId);
        entity.setBizunitId(define.bizUnitId);
        entity.setDbRoute(define.dbRoute);
        FormMetadata form = new FormMetadata();
        form.setId(formId);
        form.setKey(define.number);
        form.setName(entity.getName());
        // 表头、各分录、列表列、查询条件各一个面板
        FlexPanelAp head = newPanel("headap", define.name);
        FlexPanelAp list = newPanel("listap", null);
        FlexPanelAp filter = newPanel("filterap", null);
        // Head is added first, entries panels follow in field order, and list and filter are
        // appended after the loop, giving the order head, entries panels, list, filter.
        form.getItems().add(head);
        for (FormMetaDefine.Field field : define.fields) {
            if ("entries".equals(field.type)) {
                EntryEntity entry = new EntryEntity();
                // The entry itself has no parent id and is added to the entity before its
                // children, whose parent id is the entry key.
                init(entry, field, null);
                entity.getItems().add(entry);
                FlexPanelAp panel = newPanel(field.key + "ap", field.name);
                form.getItems().add(panel);
                for (FormMetaDefine.Field child : field.children) {
                    panel.getItems().add(addField(entity, child, field.key));
                }
            } else {
                FieldAp ap = addField(entity, field, null);
                head.getItems().add(ap);
                // A search field is also listed even when showInList is false, and the same
                // FieldAp object can sit in up to three panels.
                if (field.showInList || field.inSearch) {
                    list.getItems().add(ap);
                }
                if (field.inSearch) {
                    filter.getItems().add(ap);
                }
            }
        }
        form.getItems().add(list);
        form.getItems().add(filter);
        // The id returned by the save, rather than the passed formId, is reported as "formid".
        String id = MetadataDao.save(form, entity);
        Map<String, Object> result = new HashMap<>(2);
        result.put("formid", id);
        result.put("number", define.number);
        return result;
    }

    /**
     * Builds the typed item, applies the common settings, adds it to the entity and returns an
     * appearance bound to it with the field key as id and key; the caller decides which panels
     * hold it.
     */
    private FieldAp addField(EntityMetadata entity, FormMetaDefine.Field field, String parentId) {
        EntityItem<?> item = newField(field);
        init(item, field, parentId);
        entity.getItems().add(item);
        FieldAp ap = new FieldAp();
        ap.setId(field.key);
        ap.setKey(field.key);
        ap.setName(item.getName());
        ap.setField(item);
        return ap;
    }

    private static void init(EntityItem<?> item, FormMetaDefine.Field field, String parentId) {
        item.setId(field.key);
        item.setKey(field.key);
        item.setName(new LocaleString(field.name));
        item.setFieldName(field.tableField);
        item.setMustInput(field.required);
        // parentId is null for header fields and for entries themselves, and is the entry key for
        // fields inside an entry.
        item.setParentId(parentId);
    }

    private static FlexPanelAp newPanel(String key, String name) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setId(key);
        panel.setKey(key);
        // The list and filter panels pass a null name, which is wrapped as it is.
        panel.setName(new LocaleString(name));
        return panel;
    }

    private static EntityItem<?> newField(FormMetaDefine.Field field) {
        String value = field.defValue;
        try {
            // field.type must be non-null here, which FormMetaDefineUtil ensures; the type strings
            // are matched exactly and case-sensitively.
            switch (field.type) {
                case "varchar":
                    TextField text = new TextField();
                    // For example, maxLength 0 gives 50 and maxLength 200 gives 200.
                    text.setMaxLength(field.maxLength > 0 ? field.maxLength : DEFAULT_TEXT_LENGTH);
                    text.setDefValue(value);
                    return text;
                case "time":
                    DateTimeField time = new DateTimeField();
                    // Unlike the numeric cases, there is no null check; the conversion of the
                    // default string is left to D.t.
                    time.setDefValue(D.t(value));
                    return time;
                case "decimal":
                    DecimalField decimal = new DecimalField();
                    // "1.5" gives 1.5, while "abc" throws NumberFormatException, which the catch
                    // below handles.
                    decimal.setDefValue(value == null ? null : new BigDecimal(value));
                    return decimal;
                case "int":
                    IntegerField integer = new IntegerField();
                    // "12" gives 12, while "12.0" or a value outside the int range throws
                    // NumberFormatException.
                    integer.setDefValue(value == null ? null : Integer.valueOf(value));
                    return integer;
                case "long":
                    BigIntField bigInt = new BigIntField();
                    bigInt.setDefValue(value == null ? null : Long.valueOf(value));
                    return bigInt;
                case "combo":
                    return newComboField(field);
                case "checkbox":
                    CheckBoxField checkBox = new CheckBoxField();
                    checkBox.setDefValue(D.x(value));
                    return checkBox;
                default:
                    throw new IscBizException(String.format(ResManager.loadKDString("字段【%1$s】的类型%2$s不支持。", "FormMetaDesign_0", "isc-iscb-platform-core"), field.key, field.type));
            }
        } catch (IllegalArgumentException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("字段【%1$s】的默认值%2$s不合法。", "FormMetaDesign_1", "isc-iscb-platform-core"), field.key, value), e);
        }
    }

    /**
     * Options are added in definition order. A null default is accepted, but any other default
     * must equal an option value exactly; for example, default "B" with options A and C is
     * rejected.
     */
    private static ComboField newComboField(FormMetaDefine.Field field) {
        ComboField combo = new ComboField();
        for (Map.Entry<String, String> option : field.comboItems.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(option.getKey());
            item.setCaption(new LocaleString(option.getValue()));
            combo.getItems().add(item);
        }
        if (field.defValue != null && !field.comboItems.containsKey(field.defValue)) {
            throw new IscBizException(String.format(ResManager.loadKDString("字段【%1$s】的默认值%2$s不是下拉选项。", "FormMetaDesign_2", "isc-iscb-platform-core"), field.key, field.defValue));
        }
        combo.setDefValue(field.defValue);
        return combo;
    }
}
