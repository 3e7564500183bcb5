/*
 * Helpers for entry filter fields: choosing which property selector to open for a metadata schema,
 * and reading the filter column name from a returned map.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;

/**
 * 为entryentityfilterField公用的方法做处理
 * 
 */
public class EntryFilterUtil {

    /**
     * 根据数据源的连接类型，调用属性选择器
     * 
     * @param form
     *            调用的表单插件
     * @param srcId
     *            元数据id
     * @param param
     *            传递的参数
     * @param callback
     *            返回的callback
     */
    public static void showFormByConnType(AbstractFormPlugin form, long srcId, Map<String, Object> param, String callback) {
        // Two cache lookups: the schema's group_id names the data source, and that source's
        // configuration holds the connection type.
        long group_id  = MetaDataSchema.get(srcId).getLong("group_id");//根据元数据id获取数据源id
        DynamicObject dataSource = DataSource.get(group_id).getConfig();
        String type = dataSource.getString("connection_type");
        // 类型为 ierp 或者 self 时使用属性树选择界面
        if ("self".equals(type) || "ierp".equals(type)) {
            param.put("$type", "src");
            FormOpener.showForm(form, "isc_meta_property_tree",
                    ResManager.loadKDString("选择元数据属性", "EntryFilterUtil_1", "isc-iscb-platform-formplugin"), param, callback);
        } else {
            FormOpener.showForm(form, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "EntryFilterUtil_1", "isc-iscb-platform-formplugin"),
                    param, callback);
        }
    }

    /**
     * 返回带过滤器的参数中的过滤的字段的名称，没有full_number时取number
     * @param data
     */
    public static Object getFilterColumn(Map<?, ?> data) {
        // This uses containsKey rather than a null check, so a present but null full_number is
        // returned as null instead of falling back to number.
        if (data.containsKey("full_number")) {
            return data.get("full_number");
        } else {
            return data.get("number");
        }
    }
}
