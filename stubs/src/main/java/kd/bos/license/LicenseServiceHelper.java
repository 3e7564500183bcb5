// Stand-in for the host platform: the licence service. It refuses every request.
package kd.bos.license;

import java.util.Collections;
import java.util.Map;

public class LicenseServiceHelper {

    /** Answers {"licensed": false} for every group: no expiry date, no count. */
    public static Map<String, Object> getGroupLicense(String groupNumber) {
        return Collections.<String, Object>singletonMap("licensed", Boolean.FALSE);
    }
}
