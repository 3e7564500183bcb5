// Stand-in for the host platform: a setting from the system properties, else the environment.
package kd.bos.util;

public class SystemProperties {

    public static String getWithEnv(String key) {
        String v = System.getProperty(key);
        return v != null ? v : System.getenv(key);
    }
}
