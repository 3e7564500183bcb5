/*
 * Builds the tenant's integration license view. load asks the platform license service for the
 * "ISC" group, then loadConnections reads every database link and MQ server, sorts them by
 * creation time and hands out serial numbers in that order until the licensed count runs out. Each
 * connection is filed under its account and category. The accounts map and usedCount are filled
 * only during loading, and isExpired, which combines the licensed flag with the expiry date,
 * decides both the per-connection states and the unused count.
 */
package kd.isc.iscb.platform.core.license.n;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 租户的集成许可：由平台许可服务的应答和本系统的连接（isc_database_link、isc_mq_server）组成。
 */
public class TenantInfo {

    public static final String GROUP_NUMBER = "ISC";

    private final String groupName;
    private final boolean licensed;
    private final String expiredDate;
    private final int licenseCount;
    /**
     * Keyed by account id in first-seen order; connections without an account fall under the
     * current request's account.
     */
    private final Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();
    /**
     * Grows only in loadConnections, and after each grant it equals the serial number just given
     * out.
     */
    private int usedCount;

    private TenantInfo(String groupName, boolean licensed, String expiredDate, int licenseCount) {
        this.groupName = groupName;
        this.licensed = licensed;
        this.expiredDate = expiredDate;
        this.licenseCount = licenseCount;
    }

    /**
     * 向平台许可服务查询许可分组；被拒绝时租户无许可，许可在应答时刻即已到期，连接数为0。
     */
    static TenantInfo load() {
        Map<String, Object> answer = LicenseServiceHelper.getGroupLicense(GROUP_NUMBER);
        String expired = D.s(answer.get("expireDate"));
        if (StringUtil.isEmpty(expired)) {
            expired = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        // An empty group name falls back to GROUP_NUMBER.
        String name = D.s(answer.get("groupName"));
        // loadConnections runs after the constructor because it reads licensed and licenseCount
        // and, through isExpired, expiredDate.
        TenantInfo tenant = new TenantInfo(StringUtil.isEmpty(name) ? GROUP_NUMBER : name,
                D.x(answer.get("licensed")), expired, D.i(answer.get("count")));
        tenant.loadConnections();
        return tenant;
    }

    private void loadConnections() {
        List<Object[]> list = new ArrayList<Object[]>();
        // A database link's category comes from its database type, which can cost one
        // isc_connection_type lookup per link.
        for (DynamicObject link : BusinessDataServiceHelper.load("isc_database_link", "id,number,name,database_type,createtime,account", null)) {
            String type = D.s(link.get("database_type"));
            list.add(new Object[]{link, type, getCategory(type)});
        }
        // Every MQ server is filed under MQ_SERVER, whatever its type.
        for (DynamicObject mq : BusinessDataServiceHelper.load("isc_mq_server", "id,number,name,type,createtime,account", null)) {
            list.add(new Object[]{mq, D.s(mq.get("type")), GroupCategory.MQ_SERVER});
        }
        // 许可按创建时间先后占用
        Object[][] rows = list.toArray(new Object[0][]);
        // Rows without a creation time sort as 0, ahead of all others, so they take licenses
        // first; for example, times null, 5 and 3 sort as null, 3, 5.
        Arrays.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return Long.compare(time(o1), time(o2));
            }
        });
        for (Object[] row : rows) {
            DynamicObject cn = (DynamicObject) row[0];
            String state = "no";
            int sn = 0;
            // A licensed but expired tenant marks every connection "expired" with serial 0. An
            // unlicensed tenant never enters either branch, so every connection stays "no".
            if (licensed && isExpired()) {
                state = "expired";
            } else if (licensed && usedCount < licenseCount) {
                sn = ++usedCount;
                state = "yes";
            }
            ConnectionInfo info = new ConnectionInfo(D.l(cn.get("id")), (String) row[1], D.s(cn.get("name")), D.s(cn.get("number")),
                    D.t(cn.get("createtime")), sn, state);
            // Connections are keyed by id, so a later row with the same id in the same account and
            // category replaces the earlier one.
            account(D.s(cn.get("account"))).getGroup((GroupCategory) row[2]).getConnections().put(info.getId(), info);
        }
        // Makes sure the current request's account appears in accounts even when it owns no
        // connection.
        account(null);
    }

    private AccountInfo account(String accountId) {
        // A null or empty account id maps to the current request's account id, and the id doubles
        // as the account name.
        String id = StringUtil.isEmpty(accountId) ? RequestContext.get().getAccountId() : accountId;
        AccountInfo account = accounts.get(id);
        if (account == null) {
            account = new AccountInfo(id, id);
            accounts.put(id, account);
        }
        return account;
    }

    private static long time(Object[] row) {
        Date t = D.t(((DynamicObject) row[0]).get("createtime"));
        return t == null ? 0 : t.getTime();
    }

    /**
     * WebAPI, matched in any case, is checked first; otherwise a type that equals an
     * isc_connection_type number is BIZ_DEDICATED, and null or unmatched types are BIZ_OTHER.
     */
    private static GroupCategory getCategory(String type) {
        if ("WebAPI".equalsIgnoreCase(type)) {
            return GroupCategory.BIZ_WEBAPI;
        }
        if (type != null && QueryServiceHelper.exists("isc_connection_type", new QFilter[]{new QFilter("number", "=", type)})) {
            return GroupCategory.BIZ_DEDICATED;
        }
        return GroupCategory.BIZ_OTHER;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd
     */
    public String getExpiredDate() {
        return expiredDate;
    }

    public boolean isExpired() {
        // An unlicensed tenant counts as expired whatever the date; otherwise the stored date is
        // parsed on each call and compared with the current time.
        return !licensed || D.t(expiredDate).getTime() < System.currentTimeMillis();
    }

    public int getUnusedLicenseCount() {
        // Zero whenever expired; otherwise licenseCount minus usedCount, for example 10 licensed
        // with 7 used gives 3.
        return isExpired() ? 0 : licenseCount - usedCount;
    }

    public Map<String, AccountInfo> getAccounts() {
        return accounts;
    }

    /**
     * 没有连接的账套得到一个空的账套信息。
     */
    public AccountInfo getAccount(String accountId) {
        AccountInfo account = accounts.get(accountId);
        // The fallback is not put into accounts, so each call for an unknown id builds a fresh
        // empty object.
        return account == null ? new AccountInfo(accountId, accountId) : account;
    }

    /**
     * Returns the match from the first account, in accounts order, whose group of that category
     * holds the id; returns null when no account has it.
     */
    public ConnectionInfo getConnection(GroupCategory category, long id) {
        for (AccountInfo account : accounts.values()) {
            GroupInfo group = account.getGroups().get(category);
            if (group != null && group.getConnections().containsKey(id)) {
                return group.getConnections().get(id);
            }
        }
        return null;
    }
}
