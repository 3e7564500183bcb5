/*
 * Switches off the message subscriptions (isc_mq_subscriber) bound to one queue server.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息订阅（isc_mq_subscriber）的启停。
 */
public class MessageQueueInitiator {

    /**
     * 禁用订阅该服务的全部已启用监听。
     */
    public static void disableAllListeners(long serverId) {
        // Only the enabled rows of this server are loaded, with just the fields the update needs.
        DynamicObject[] listeners = BusinessDataServiceHelper.load("isc_mq_subscriber", "id,enable,mq_server",
                new QFilter[]{new QFilter("mq_server.id", "=", serverId), new QFilter("enable", "=", "1")});
        for (DynamicObject listener : listeners) {
            listener.set("enable", "0");
        }
        // A single save covers all the rows, and it is skipped when none matched.
        if (listeners.length > 0) {
            SaveServiceHelper.save(listeners);
        }
    }
}
