package kd.isc.iscb.formplugin.util;

import java.util.regex.Pattern;

/**
 * Rules of open API data.
 */
public class OpenApiServiceUtil {

	private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9_]+");

	/** A number may hold only letters, digits and underscores, at least one of them. */
	public static boolean isValid(String number) {
		return number != null && NUMBER.matcher(number).matches();
	}
}
