// Stand-in for the host platform: password check. The stand-in's store keeps passwords in clear text.
package kd.bos.util;

public class PasswordEncryptUtil {

    public static boolean checkPasswordWithSalt(String salt, String password, String stored) {
        return password != null && password.equals(stored);
    }
}
