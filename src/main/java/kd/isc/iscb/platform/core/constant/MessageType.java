/*
 * Each constant keeps an ordered map from notice type key to its localized caption, built once
 * when the enum loads. ERP accepts three keys and CLOUD accepts two.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Target systems of message integration with the notice types each accepts (value -> caption).
 */
public enum MessageType {
    ERP(new String[]{"message", "todo", "warning"}),
    CLOUD(new String[]{"message", "todo"});

    private final Map<String, MultiLangEnumBridge> types;

    MessageType(String[] keys) {
        // LinkedHashMap keeps the keys in the order given, so callers see them as declared.
        Map<String, MultiLangEnumBridge> map = new LinkedHashMap<>();
        for (String key : keys) {
            map.put(key, caption(key));
        }
        this.types = map;
    }

    private static MultiLangEnumBridge caption(String key) {
        if ("todo".equals(key)) {
            return new MultiLangEnumBridge("待办", "MessageType_1", "isc-iscb-platform-core");
        } else if ("warning".equals(key)) {
            return new MultiLangEnumBridge("预警", "MessageType_2", "isc-iscb-platform-core");
        }
        return new MultiLangEnumBridge("消息", "MessageType_0", "isc-iscb-platform-core");
    }

    public Map<String, MultiLangEnumBridge> getTypes() {
        return types;
    }
}
