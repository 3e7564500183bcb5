/*
 * Builds message queue servers from isc_mq_server records; FactoryManager supplies the
 * implementation for each type.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息队列服务工厂：由消息队列服务记录（isc_mq_server）创建服务。
 */
public interface MessageQueueServerFactory {

    /**
     * 是否允许配置自定义参数（custom_config）。
     */
    boolean supportCustomParam();

    /**
     * The settings that create starts from, before custom values are merged in.
     */
    Map<String, Object> getDefaultConfig();

    MessageQueueServer create(DynamicObject server);
}
