/*
 * Checks white list rows by hashing. getState compares the hex SHA-256 of a row's sign with its
 * hash. refreshState applies this to rows by id and saves only those whose state changed.
 */
package kd.isc.iscb.platform.core.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 白名单（isc_white_list）：hash 为 sign 的 SHA-256（十六进制），可带 "/分组" 后缀；两者相符时状态为 "1"，否则为 "0"。
 * 白名单只登记云端发布的签名，不授予任何许可。
 */
public class IscWhiteListUtil {

    /**
     * 重新校验这些行的状态，有变化的写回；返回是否有变化。
     */
    public static boolean refreshState(Object[] ids) {
        // Ids that match no row are simply absent from the result.
        DynamicObject[] rows = BusinessDataServiceHelper.load("isc_white_list", "id,sign,hash,state", new QFilter[]{new QFilter("id", "in", ids)});
        int changed = 0;
        for (DynamicObject row : rows) {
            String state = getState(row.getString("sign"), row.getString("hash"));
            if (!state.equals(D.s(row.get("state")))) {
                row.set("state", state);
                // Changed rows are packed to the front of the same array; the write index never
                // passes the read index, so no unchecked row is overwritten.
                rows[changed++] = row;
            }
        }
        if (changed > 0) {
            DynamicObject[] save = new DynamicObject[changed];
            // Only the leading changed entries are saved: 2 changes among 5 rows saves rows[0] and
            // rows[1].
            System.arraycopy(rows, 0, save, 0, changed);
            SaveServiceHelper.save(save);
        }
        return changed > 0;
    }

    public static String getState(String sign, String hash) {
        if (sign == null || hash == null) {
            return "0";
        }
        // A "/group" suffix is cut off before comparing, so "ab12.../g1" is compared as "ab12...".
        int slash = hash.indexOf('/');
        String digest = slash < 0 ? hash : hash.substring(0, slash);
        // Case is ignored, so an upper-case hex hash also matches.
        return digest.equalsIgnoreCase(sha256(sign)) ? "1" : "0";
    }

    private static String sha256(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder(64);
            for (byte b : bytes) {
                // "%02x" keeps the leading zero, so byte 0x0a gives "0a" and the 32-byte digest
                // gives 64 characters.
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
