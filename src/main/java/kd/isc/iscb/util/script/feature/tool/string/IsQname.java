/*
 * Accepts a name only when it is non-null, non-empty and each dot-separated part is a non-empty
 * Java identifier.
 */
package kd.isc.iscb.util.script.feature.tool.string;

/**
 * Checks a qualified name: identifiers joined by dots, e.g. "data.bill_no" or "$ctx".
 */
public class IsQname {

    public static boolean valid(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "a.", ".a" and "a..b" all fail the
        // empty-part check.
        for (String part : name.split("\\.", -1)) {
            // Java identifier rules apply, so "$ctx" and "_x" pass and "1a" fails.
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
