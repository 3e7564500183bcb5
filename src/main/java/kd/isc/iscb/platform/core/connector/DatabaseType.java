/*
 * Names the built-in message queue types and maps a type name to the form that maintains it. find
 * matches a constant's exact name; getForm asks FactoryManager for the type's factory and picks
 * the message queue server form when it is a MessageQueueServerFactory, which holds for every
 * constant here.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.factory.FactoryManager;

/**
 * 系统自带的消息队列服务类型；其余连接类型由连接类型（isc_connection_type）的工厂类提供。
 */
public enum DatabaseType {
    InternalRabbit("内部RabbitMQ", "DatabaseType_0"), ExternalRabbit("外部RabbitMQ", "DatabaseType_1"),
    ExternalKafka("外部Kafka", "DatabaseType_2"), ExternalRocket("外部RocketMQ", "DatabaseType_3"), ExternalMqs("外部MQS", "DatabaseType_4");

    private final String caption;
    private final String key;

    DatabaseType(String caption, String key) {
        this.caption = caption;
        this.key = key;
    }

    public String getCaption() {
        return ResManager.loadKDString(caption, key, "isc-iscb-platform-core");
    }

    /**
     * Case-sensitive match on the constant name; any other name, including connection types kept
     * as records, gives null.
     */
    public static DatabaseType find(String type) {
        for (DatabaseType t : values()) {
            if (t.name().equals(type)) {
                return t;
            }
        }
        return null;
    }

    /**
     * 维护该类型连接的表单；工厂类找不到时抛出异常。
     */
    public static String getForm(String type) {
        // An empty type yields no factory, so it falls through to isc_database_link.
        Object factory = FactoryManager.get(type);
        return factory instanceof MessageQueueServerFactory ? "isc_mq_server" : "isc_database_link";
    }
}
