package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoding the script editor control uses to send scripts: the UTF-8 bytes in Base64 with the
 * URL-safe letters ('-' and '_') and no padding.
 */
public class PseudoBase64 {

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
