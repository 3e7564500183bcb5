package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;

/**
 * 由服务记录创建的消息队列服务：类型、地址、用户和连接参数。
 */
public class MessageQueueServer {

    private final long id;
    private final String type;
    private final String address;
    private final String user;
    private final Map<String, Object> config;

    public MessageQueueServer(long id, String type, String address, String user, Map<String, Object> config) {
        this.id = id;
        this.type = type;
        this.address = address;
        this.user = user;
        this.config = config;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
