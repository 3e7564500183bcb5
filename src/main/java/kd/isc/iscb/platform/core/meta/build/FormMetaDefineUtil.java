/*
 * Turns an isc_buildmeta record into a FormMetaDefine. Header values are copied first. One pass
 * over the tree entry rows then builds the top-level fields and sets the child rows aside, and a
 * second pass attaches each child to its entries field, so a child may appear before its parent in
 * the collection. newField reads a single row, including the JSON in field_info_tag that gives the
 * length and combo options. Every rule breach is raised as an IscBizException with a localized
 * message.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isv.ISVService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 由元数据构建记录（isc_buildmeta）得到表单定义
 */
public final class FormMetaDefineUtil {

    private FormMetaDefineUtil() {
    }

    /**
     * 生成元数据需要当前开发商标识
     */
    public static boolean hasPermission() {
        return ISVService.getISVInfo().getId() != null;
    }

    public static FormMetaDefine newFormMetaDefine(DynamicObject meta) {
        FormMetaDefine define = new FormMetaDefine();
        define.number = D.s(meta.get("number"));
        // Only the number is mandatory; name, table and the other header values may stay null.
        if (define.number == null) {
            throw new IscBizException(ResManager.loadKDString("表单编码不能为空。", "FormMetaDefineUtil_0", "isc-iscb-platform-core"));
        }
        define.name = D.s(meta.get("name"));
        define.tableName = D.s(meta.get("table_name"));
        DynamicObject app = (DynamicObject) meta.get("bizapp");
        // The business app is a reference object, and its id is taken as a string, or null when no
        // app is set.
        define.bizAppId = app == null ? null : D.s(app.get("id"));
        define.bizUnitId = D.s(meta.get("bizunit"));
        define.dbRoute = D.s(meta.get("dbroute"));
        // 一级行（pid为0）按顺序成为字段，其下级行归入所属分录
        Map<Long, FormMetaDefine.Field> entries = new HashMap<>();
        List<DynamicObject> children = new ArrayList<>();
        for (DynamicObject row : meta.getDynamicObjectCollection("treeentryentity")) {
            // 无字段标识的空行不生成字段
            if (D.s(row.get("field_number")) == null) {
                continue;
            }
            // Rows with a non-zero pid are held back for the second pass, where pid is matched
            // against the parent row's primary key.
            if (D.l(row.get("pid")) != 0) {
                children.add(row);
                continue;
            }
            FormMetaDefine.Field field = newField(row);
            define.fields.add(field);
            // Entries fields are indexed by their row's primary key so that children can find them
            // through their pid.
            if ("entries".equals(field.type)) {
                entries.put(D.l(row.getPkValue()), field);
            }
        }
        for (DynamicObject row : children) {
            FormMetaDefine.Field parent = entries.get(D.l(row.get("pid")));
            FormMetaDefine.Field field = newField(row);
            // A child is rejected when its pid names no top-level entries row, including a parent
            // row skipped for lacking a field number, or when the child is itself entries.
            // newField runs first, so a child with no type reports the type error instead.
            if (parent == null || "entries".equals(field.type)) {
                throw new IscBizException(String.format(ResManager.loadKDString("字段【%s】：只支持一级分录下的字段。", "FormMetaDefineUtil_1", "isc-iscb-platform-core"), field.key));
            }
            // Children keep their order from the collection.
            parent.children.add(field);
        }
        return define;
    }

    @SuppressWarnings("unchecked")
    private static FormMetaDefine.Field newField(DynamicObject row) {
        FormMetaDefine.Field field = new FormMetaDefine.Field();
        field.key = D.s(row.get("field_number"));
        field.name = D.s(row.get("field_desc"));
        field.type = D.s(row.get("field_type"));
        // The type is mandatory because FormMetaDesign switches on it to pick the field class.
        if (field.type == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("字段【%s】的类型不能为空。", "FormMetaDefineUtil_2", "isc-iscb-platform-core"), field.key));
        }
        field.tableField = D.s(row.get("table_field"));
        field.defValue = D.s(row.get("field_defvalue"));
        field.required = D.x(row.get("isrequired"));
        field.showInList = D.x(row.get("show_inlist"));
        field.inSearch = D.x(row.get("insearch"));
        // field_info_tag: {"max_length": n} 或 {"comb_setting": "{value: caption}"}
        Map<String, Object> info = (Map<String, Object>) Json.toObject(D.s(row.get("field_info_tag")));
        // With no tag, maxLength stays 0 and there are no combo items; FormMetaDesign later turns
        // a zero length into its default text length.
        if (info != null) {
            field.maxLength = D.i(info.get("max_length"));
            // comb_setting is itself a JSON string inside the tag, hence the second parse; for
            // example {"comb_setting":"{\"A\":\"Yes\"}"} gives option A with caption Yes.
            Map<String, Object> combo = (Map<String, Object>) Json.toObject(D.s(info.get("comb_setting")));
            if (combo != null) {
                for (Map.Entry<String, Object> item : combo.entrySet()) {
                    field.comboItems.put(item.getKey(), D.s(item.getValue()));
                }
            }
        }
        return field;
    }
}
