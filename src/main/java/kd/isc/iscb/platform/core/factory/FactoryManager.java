/*
 * Resolves a connection type name to its factory object. Each built-in DatabaseType gets one
 * DefaultMqServerFactory, made when the class loads and shared by all callers. Any other name is
 * looked up by number in isc_connection_type, and its registered factory class is instantiated
 * anew on each call.
 */
package kd.isc.iscb.platform.core.factory;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.mq.DefaultMqServerFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 按连接类型取工厂：系统自带的消息队列类型由本程序创建工厂，其余类型实例化连接类型上登记的工厂类。
 */
public class FactoryManager {

    private static final Map<DatabaseType, Object> FACTORIES = new EnumMap<DatabaseType, Object>(DatabaseType.class);

    static {
        for (DatabaseType type : DatabaseType.values()) {
            FACTORIES.put(type, new DefaultMqServerFactory(type));
        }
    }

    /**
     * 未选类型时没有工厂，返回null；类型不存在或工厂类加载失败时抛出异常。
     */
    public static Object get(String type) {
        if (StringUtil.isEmpty(type)) {
            return null;
        }
        // Built-in names are checked first, so a connection type record with the same number is
        // never read.
        DatabaseType t = DatabaseType.find(type);
        if (t != null) {
            return FACTORIES.get(t);
        }
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "number,factory",
                new QFilter[]{new QFilter("number", "=", type)});
        if (cnType == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接类型(%s)不存在。", "FactoryManager_0", "isc-iscb-platform-core"), type));
        }
        String className = D.s(cnType.get("factory"));
        try {
            // The class needs a public no-argument constructor; any failure loading or creating it
            // is rethrown with the class name as the message.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IscBizException(className, e);
        }
    }
}
