// Stand-in for the host platform: the AI privacy agreement service.
package kd.bos.stub;

/**
 * The user has agreed to the AI privacy agreement when the setting GAI_USER_AGREE is "true".
 */
public class GaiPrivacyService {
    public Boolean isUserAgree() {
        return Boolean.valueOf(System.getProperty("GAI_USER_AGREE"));
    }
}
