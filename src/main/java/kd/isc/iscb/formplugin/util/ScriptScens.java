package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Scenes a script help item applies to (isc_help_item.target_scens holds their names, comma
 * separated). ALL marks items that apply everywhere.
 */
public enum ScriptScens {
    ALL("通用", "ScriptScens_0"), DATA_COPY("数据集成", "ScriptScens_1"), SERVICE_FLOW("服务流程", "ScriptScens_2"),
    API("API", "ScriptScens_3"), MQ("消息队列", "ScriptScens_4");

    private final String name;
    private final String key;

    ScriptScens(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return ResManager.loadKDString(name, key, "isc-iscb-platform-formplugin");
    }

    /**
     * The scene of a name; an unknown name counts as ALL.
     */
    public static ScriptScens getScens(String name) {
        for (ScriptScens s : values()) {
            if (s.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return s;
            }
        }
        return ALL;
    }
}
