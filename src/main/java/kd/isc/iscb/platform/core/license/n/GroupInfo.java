/*
 * One category's connections within one account, filled by TenantInfo through
 * AccountInfo.getGroup.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个账套下某类别的连接，按连接id索引。
 */
public class GroupInfo {

    private final GroupCategory category;
    /**
     * Insertion order equals creation-time order, because TenantInfo adds connections after
     * sorting them.
     */
    private final Map<Long, ConnectionInfo> connections = new LinkedHashMap<Long, ConnectionInfo>();

    GroupInfo(GroupCategory category) {
        this.category = category;
    }

    public GroupCategory getCategory() {
        return category;
    }

    public Map<Long, ConnectionInfo> getConnections() {
        return connections;
    }
}
