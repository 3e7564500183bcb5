/*
 * Immutable record of one connection's license result, built by TenantInfo while it hands out
 * licenses in creation-time order. The serial number and the state string are fixed at that
 * moment, and hasLicense is the test the health check uses.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Date;

/**
 * 一个连接（数据库连接或消息队列服务）的许可状态：yes 已许可，expired 许可已过期，no 无许可。
 */
public class ConnectionInfo {

    private final long id;
    private final String type;
    private final String name;
    private final String number;
    private final Date createTime;
    private final int licenseSN;
    /**
     * Holds one of "yes", "expired" or "no", as chosen in TenantInfo.loadConnections.
     */
    private final String state;

    ConnectionInfo(long id, String type, String name, String number, Date createTime, int licenseSN, String state) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.number = number;
        this.createTime = createTime;
        this.licenseSN = licenseSN;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * 许可序号，从1开始；未占用许可时为0。
     */
    public int getLicenseSN() {
        return licenseSN;
    }

    public String getStateString() {
        return state;
    }

    /**
     * Only "yes" counts, so both "expired" and "no" give false.
     */
    public boolean hasLicense() {
        return "yes".equals(state);
    }
}
