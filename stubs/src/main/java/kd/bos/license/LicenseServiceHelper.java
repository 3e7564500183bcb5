// Stand-in for the host platform: the licence service. It refuses every request.
package kd.bos.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {

    /**
     * Answers {"licensed": false, "message": ...}: no group is licensed here.
     */
    public static Map<String, Object> getGroupLicense(String groupNumber) {
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("licensed", Boolean.FALSE);
        answer.put("message", "No licence is granted for group " + groupNumber + ".");
        return answer;
    }
}
