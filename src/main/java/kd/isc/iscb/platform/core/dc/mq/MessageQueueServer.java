/*
 * Holds the address and connection settings that a MessageQueueServerFactory built from a server
 * record.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;

/**
 * 由服务记录创建的消息队列服务：地址和连接参数。
 */
public class MessageQueueServer {

    private final String address;
    private final Map<String, Object> config;

    public MessageQueueServer(String address, Map<String, Object> config) {
        this.address = address;
        this.config = config;
    }
}
