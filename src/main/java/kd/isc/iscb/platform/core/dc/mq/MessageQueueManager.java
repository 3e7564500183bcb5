/*
 * Keeps one MessageQueueServer per isc_mq_server id in a static concurrent map. get builds a
 * missing entry by loading the record, resolving its type through FactoryManager and calling the
 * factory's create. remove drops the entry, so the next get for that id reads the record again.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按服务id创建并缓存消息队列服务。
 */
public class MessageQueueManager {

    private static final Map<Long, MessageQueueServer> SERVERS = new ConcurrentHashMap<Long, MessageQueueServer>();

    static {
        // The map is handed to CacheableObjectManager.register.
        CacheableObjectManager.register(SERVERS);
    }

    public static MessageQueueServer get(long id) {
        MessageQueueServer server = SERVERS.get(id);
        if (server == null) {
            // Id 0 is treated as an unsaved record and fails without a database read.
            DynamicObject record = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_mq_server");
            if (record == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("消息队列服务(%s)不存在，请先保存。", "MessageQueueManager_0", "isc-iscb-platform-core"), id));
            }
            String type = D.s(record.get("type"));
            Object factory = FactoryManager.get(type);
            // A type whose factory is not a MessageQueueServerFactory is refused; so is an empty
            // type, whose factory is null.
            if (!(factory instanceof MessageQueueServerFactory)) {
                throw new IscBizException(String.format(ResManager.loadKDString("连接类型(%s)不是消息队列服务。", "MessageQueueManager_1", "isc-iscb-platform-core"), type));
            }
            server = ((MessageQueueServerFactory) factory).create(record);
            SERVERS.put(id, server);
        }
        return server;
    }

    public static void remove(long id) {
        SERVERS.remove(id);
    }
}
