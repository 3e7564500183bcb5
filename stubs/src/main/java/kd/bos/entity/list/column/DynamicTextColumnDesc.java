// Stand-in for the host platform: a list column whose text the plug-in formats.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc {
    private final String key;

    public DynamicTextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
