/*
 * Holds one account's connections grouped by license category. TenantInfo creates each account and
 * fills it through getGroup while it loads, and readers walk getGroups.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.EnumMap;
import java.util.Map;

/**
 * 一个账套（数据中心）的连接，按许可类别分组。
 */
public class AccountInfo {

    private final String accountId;
    private final String accountName;
    /**
     * EnumMap iterates groups in GroupCategory declaration order and holds only the categories
     * that received at least one connection.
     */
    private final Map<GroupCategory, GroupInfo> groups = new EnumMap<GroupCategory, GroupInfo>(GroupCategory.class);

    AccountInfo(String accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public Map<GroupCategory, GroupInfo> getGroups() {
        return groups;
    }

    /**
     * Creates and registers the group on first request so callers can add connections straight
     * away; later calls return the same instance.
     */
    GroupInfo getGroup(GroupCategory category) {
        GroupInfo group = groups.get(category);
        if (group == null) {
            group = new GroupInfo(category);
            groups.put(category, group);
        }
        return group;
    }
}
