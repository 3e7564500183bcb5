/*
 * Copies the fields picked in a batch field selector back into an entry collection of the current
 * form. The returned map carries a "resultList" of chosen fields and the "$row" index of the
 * focused row. A single choice fills that row in place, while several choices append new rows. In
 * both paths, hasField keeps field numbers unique within the entry, and any choice whose data type
 * contains "ENTRIES" is skipped. The entry is then refreshed on screen.
 */
package kd.isc.iscb.formplugin.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class BatchSelectorsUtil {
    private static final String PROPROW = "$row";
    private static final String FULL_NUMBER = "full_number";
    private static final String NAME = "name";
    private static final String FIELD = "field";
    private static final String DESCRIPTION = "description";
    private static final String DATA_TYPE = "data_type";

    /**
     * Scans each row and compares the field number with the given column; an empty collection
     * yields false.
     */
    private static boolean hasField(DynamicObjectCollection entries, String field, String fieldColumn) {
        for (DynamicObject item : entries) {
            if (field.equals(item.getString(fieldColumn))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通用批量选择列表返回值处理
     * @param view
     * @param returnData
     * @param entryName 实体名称
     * @param name 名称字段
     * @param desc 描述字段
     * @param type 数据类型字段
     */
    @SuppressWarnings("unchecked")
    public static void setReturnListValues(IFormView view, Map<String, Object> returnData, String entryName, String name, String desc, String type){
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)returnData.get("resultList");
        DynamicObjectCollection fields = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        // Index of the row the selector was opened from. The single-choice branch reads it
        // directly, so it must be a valid position in the collection.
        int index = D.i(returnData.get(PROPROW));
        //如果只选了一个字段
        if (resultList.size() == 1) {
            Map<String, Object> map = resultList.get(0);
            String field = D.s(map.get(FULL_NUMBER));
            String dataType = D.s(map.get(DATA_TYPE));
            //如果选的字段包含子分录，或当字段已存在时，不执行任何事
            if (!dataType.contains("ENTRIES") && !hasField(fields, field, name)) {
                DynamicObject entry = fields.get(index);
                entry.set(name, field);
                entry.set(desc, map.get("full_name"));
                entry.set(type, dataType);
            }
        } else {
            //如果选择了多个字段，并且当前行为空，则删除当前行
            DynamicObject sentry = view.getModel().getEntryRowEntity(entryName, index);
            if (StringUtil.isEmpty(sentry.getString(name))) {
                fields.remove(index);
            }

            //添加选中的所有的字段
            for (Map<String, Object> map : resultList) {
                String field = D.s(map.get(FULL_NUMBER));
                String dataType = D.s(map.get(DATA_TYPE));
                //如果选的字段包含子分录，或当字段已存在时，不执行任何事
                if (!dataType.contains("ENTRIES") && !hasField(fields, field, name)) {
                    DynamicObject entry = fields.addNew();
                    entry.set(name, field);
                    entry.set(desc, map.get("full_name"));
                    entry.set(type, dataType);
                }
            }
        }

        view.updateView(entryName);
    }
}
