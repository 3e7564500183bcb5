/*
 * Builds combo items for connection type pickers. getDefaultMq lists every DatabaseType constant,
 * with its caption shown and its enum name as the value. getComboItems keeps only the given type
 * records whose factory, looked up by number in FactoryManager, is an instance of the requested
 * class; each kept record shows its name and uses its number as the value.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.factory.FactoryManager;

/**
 * 连接类型下拉框的选项。
 */
public class InitBindDataUtil {

    private static final Log logger = LogFactory.getLog(InitBindDataUtil.class);

    public static List<ComboItem> getDefaultMq() {
        List<ComboItem> items = new ArrayList<ComboItem>();
        for (DatabaseType type : DatabaseType.values()) {
            items.add(new ComboItem(new LocaleString(type.getCaption()), type.name()));
        }
        return items;
    }

    /**
     * 工厂为factoryClass的连接类型；工厂类加载失败的类型不列出。
     */
    public static List<ComboItem> getComboItems(DynamicObject[] types, Class<?> factoryClass) {
        List<ComboItem> items = new ArrayList<ComboItem>(types.length);
        for (DynamicObject type : types) {
            String number = type.getString("number");
            try {
                // A factory that is not an instance of the class, including a null one, leaves the
                // type out. A type whose lookup throws is logged as a warning and skipped, so one
                // broken factory does not empty the whole list.
                if (factoryClass.isInstance(FactoryManager.get(number))) {
                    items.add(new ComboItem(new LocaleString(type.getString("name")), number));
                }
            } catch (Exception e) {
                logger.warn("连接类型" + number + "的工厂类加载失败", e);
            }
        }
        return items;
    }
}
