// Stand-in for the host platform: the developer (ISV) service; the current ISV id is the setting ISV_ID.
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        String id = System.getProperty("ISV_ID");
        return new ISVInfo(id == null || id.trim().isEmpty() ? null : id.trim());
    }
}
