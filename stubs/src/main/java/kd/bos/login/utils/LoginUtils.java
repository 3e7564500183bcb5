// Stand-in for the host platform: sign-in helpers (the password salt of a user is its id).
package kd.bos.login.utils;

public class LoginUtils {

    public static String getCorrectUserIDSalt(String userId) {
        return userId;
    }
}
