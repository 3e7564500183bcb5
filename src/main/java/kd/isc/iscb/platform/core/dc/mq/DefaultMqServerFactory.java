/*
 * Builds a MessageQueueServer from an isc_mq_server record for one built-in type. create works out
 * the address from the record's fields according to the type. It starts the settings from
 * getDefaultConfig and, unless the type is InternalRabbit, lays the JSON in custom_config over
 * them.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 系统自带消息队列类型的工厂。内部RabbitMQ由平台维护，不能配置地址和自定义参数。
 */
public class DefaultMqServerFactory implements MessageQueueServerFactory {

    private final DatabaseType type;

    public DefaultMqServerFactory(DatabaseType type) {
        this.type = type;
    }

    @Override
    public boolean supportCustomParam() {
        // Only the internal RabbitMQ refuses custom parameters.
        return type != DatabaseType.InternalRabbit;
    }

    @Override
    public Map<String, Object> getDefaultConfig() {
        // A new map is built on each call, so create can merge custom values into it without
        // touching other servers' settings; InternalRabbit gets an empty map.
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        switch (type) {
            case ExternalRabbit:
                config.put("connectionTimeout", "60000");
                config.put("requestedHeartbeat", "60");
                break;
            case ExternalKafka:
                config.put("acks", "all");
                config.put("retries", "3");
                break;
            case ExternalRocket:
            case ExternalMqs:
                config.put("sendMsgTimeout", "3000");
                break;
            default:
                break;
        }
        return config;
    }

    @Override
    public MessageQueueServer create(DynamicObject server) {
        String address;
        if (type == DatabaseType.InternalRabbit) {
            // The internal server takes no address from the record.
            address = "";
        } else if (type == DatabaseType.ExternalRabbit) {
            String ip = D.s(server.get("server_ip"));
            long port = D.l(server.get("server_port"));
            if (StringUtil.isEmpty(ip) || port <= 0) {
                throw new IscBizException(ResManager.loadKDString("服务器IP、端口不能为空!", "DefaultMqServerFactory_0", "isc-iscb-platform-core"));
            }
            String vhost = D.s(server.get("vhost"));
            // The port is read as a long and must be above zero; an empty vhost becomes "/", so
            // host mq1 on port 5672 with no vhost gives "mq1:5672/".
            address = ip + ':' + port + (StringUtil.isEmpty(vhost) ? "/" : vhost);
        } else {
            // Kafka, RocketMQ and MQS all read the same bootstrap_servers field.
            address = D.s(server.get("bootstrap_servers"));
            if (StringUtil.isEmpty(address)) {
                throw new IscBizException(ResManager.loadKDString("连接地址不能为空!", "DefaultMqServerFactory_1", "isc-iscb-platform-core"));
            }
        }
        Map<String, Object> config = getDefaultConfig();
        String custom = D.s(server.get("custom_config"));
        if (supportCustomParam() && !StringUtil.isEmpty(custom)) {
            // putAll lets a custom key replace the default of the same name, e.g. retries "5" over
            // "3" for Kafka.
            config.putAll((Map<String, Object>) Json.toObject(custom));
        }
        return new MessageQueueServer(address, config);
    }
}
