/*
 * Categories under which TenantInfo files connections; database links use the three BIZ kinds.
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * 许可分组的类别：连接按类别计入许可。
 */
public enum GroupCategory {
    MQ_SERVER, BIZ_WEBAPI, BIZ_DEDICATED, BIZ_OTHER
}
